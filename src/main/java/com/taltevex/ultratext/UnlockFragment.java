/*
 * Shows the unlock offer screen: a two-coloured heading, a buy button labelled from the cached
 * unlock SKU details, and a cancel button. Buying goes through the application's purchaseSku and
 * closes the screen with back navigation once the purchase is confirmed; cancel closes it
 * directly. It also logs a screen view when created and hides the keyboard on each resume.
 */
package com.taltevex.ultratext;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.taltevex.ultratext.billing.SkuDetails;
import com.taltevex.ultratext.misc.Utils;

import java.util.Locale;

public class UnlockFragment extends Fragment
{
    public final static String TAG = "UnlockFragment";

    private MainActivity _activity;
    private View _rootView;

    private Button _buyButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = inflater.inflate(R.layout.unlock_fragment, container, false);

        _activity = (MainActivity)getActivity();

        // Style heading
        TextView heading = (TextView)_rootView.findViewById(R.id.MainUnlockHeadingTextView);
        String blackPart = _activity.getString(R.string.unlock_heading_black);
        String pinkPart = _activity.getString(R.string.unlock_heading_pink);
        // The heading is the black part, one space, then the pink part. For example, "Get" and
        // "Pro" give "Get Pro", with black over indices 0 to 3, pink over 4 to 7, and the space
        // uncoloured.
        Spannable spanHeading = new SpannableString(blackPart + " " + pinkPart);
        spanHeading.setSpan(new ForegroundColorSpan(_activity.getResources().getColor(R.color.black)), 0, blackPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanHeading.setSpan(new ForegroundColorSpan(_activity.getResources().getColor(R.color.pink)), blackPart.length()+1, blackPart.length() + 1 + pinkPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        heading.setText(spanHeading);


        _buyButton = (Button)_rootView.findViewById(R.id.MainUnlockBuyButton);
        _buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener runs only for a confirmed or already-owned unlock, so a failed or
                // cancelled purchase leaves this screen open.
                _activity.getApp().purchaseSku(_activity, UltratextApplication.SKU_UNLOCK, new UltratextApplication.onPurchasedListener()
                {
                    @Override
                    public void onPurchased()
                    {
                        _activity.onBackPressed();
                    }
                });
            }
        });

        // The fallback label stays when details were never loaded, for example after a failed
        // inventory query.
        String unlockButtonText = getString(R.string.button_buy_fallback);
        SkuDetails skuDetails = _activity.getApp().getSKUunlockDetails();
        if(skuDetails != null)
        {
            unlockButtonText = skuDetails.getTitle();
            if(unlockButtonText != null)
            {
                // Keeps only the title's first word, uppercases it in the device locale, then
                // appends the price. For example, title "Unlock all" and price "$1.99" give
                // "UNLOCK $1.99".
                int pos = unlockButtonText.indexOf(' ');
                if (pos > -1)
                    unlockButtonText = unlockButtonText.substring(0, pos);
                unlockButtonText = unlockButtonText.toUpperCase(Locale.getDefault());
            }
            String costText = skuDetails.getPrice();
            unlockButtonText += " " + costText;
        }
        _buyButton.setText(unlockButtonText);

        Button hideButton = (Button)_rootView.findViewById(R.id.MainUnlockCancelButton);
        hideButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _activity.onBackPressed();
            }
        });

        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Send a screenview.
        Tracker t = _activity.getApp().getTracker();
        t.setScreenName(UltratextApplication.GA_SCREEN_UNLOCK);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the keyboard is dismissed each time this screen returns to the
        // foreground.
        Utils.hideKeyboard(_activity, _rootView, _activity.getWindow());
    }
}

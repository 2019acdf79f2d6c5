/*
 * Builds two rows of color swatch radio buttons, one for text color and one for background color,
 * from the palette picked by the index given to newInstance. onCreateView reads that index, tags
 * each RadioGroup with it and a kind number, and paints every RadioButton child with the
 * ColorTable color at that child's own position, so child order must match palette order. Checks
 * made by the user go through one shared listener to MainActivity.onCheckedChanged. The set and
 * clear methods change the checked button with that listener detached, so the activity is not told
 * about changes it made itself.
 */
package com.taltevex.ultratext;

import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taltevex.ultratext.misc.ColorTable;
import com.taltevex.ultratext.ui.CustomFont;

public class ColorFragment extends Fragment
{
    /**
     * The same key is used both in the arguments bundle and in the saved instance state.
     */
    private static final String KEY_PALETTE_INDEX = "PaletteIndex";
	private static final String TAG = "ColorFragment";

    private View _rootView;
    private MainActivity _activity;

    private int _paletteIndex;

    private RadioGroup _textColorRadioGroup;
    private RadioGroup _backgroundColorRadioGroup;

    /**
     * One listener serves both groups; it forwards only while the fragment is added and _activity
     * is set, and _activity stays null until onCreateView runs.
     */
    private RadioGroup.OnCheckedChangeListener _onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged (RadioGroup group, int checkedId) {
            if (isAdded() && null != _activity) {
                _activity.onCheckedChanged(group, checkedId);
            }
        }
    };

    public ColorFragment () {
    }

    /**
     * Passing the index through arguments rather than a field lets the framework hand it back when
     * it recreates the fragment.
     */
    public static ColorFragment newInstance(int paletteIndex) {
        ColorFragment fragment = new ColorFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_PALETTE_INDEX, paletteIndex);
		
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        _rootView = inflater.inflate(R.layout.color_fragment, container, false);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        _activity = (MainActivity) getActivity();

        // get color palette index
        Bundle args = getArguments();
        if (null != args) {
            // A missing key gives 0, and with no arguments at all the field keeps its default of
            // 0, so palette 0 is the fallback.
            _paletteIndex = args.getInt(KEY_PALETTE_INDEX, 0);
        }

        // set color palettes
        _textColorRadioGroup = (RadioGroup) _rootView.findViewById(R.id.MainTextColorRadioGroup);
        // The group carries the palette index and kind 1 (text; the background group uses 2) into
        // MainActivity.onCheckedChanged.
        _textColorRadioGroup.setTag(R.id.TAG_PALETTE_INDEX, _paletteIndex);
        _textColorRadioGroup.setTag(R.id.TAG_COLOR_KIND, 1);
        _textColorRadioGroup.setOnCheckedChangeListener(_onCheckedChangeListener);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dp values are converted to pixels and truncated; at density 2.0, 5dp becomes 10px
        // and 13dp becomes 26px, while at 1.5, 5dp gives 7.5, cut to 7.
        int defaultInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        int largeInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, dm);

        int childCount = _textColorRadioGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = _textColorRadioGroup.getChildAt(i);
            if (view instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) view;
                radioButton.setTypeface(CustomFont.TypefaceCache.getTypeface(_activity, "GothamRounded-Bold.otf"));
                // Child position i picks palette color i, so a non-RadioButton child would still
                // use up a palette slot.
                int color = getPresentationColor(ColorTable.getColor(_paletteIndex, i));

                ShapeDrawable ovalDrawable = new ShapeDrawable(new OvalShape());
                ovalDrawable.getPaint().setColor(color);
                InsetDrawable shapeDrawable = new InsetDrawable(ovalDrawable, defaultInset);

                // StateListDrawable uses the first state that matches, so pressed and checked must
                // come before the empty catch-all set.
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[] {android.R.attr.state_pressed}, shapeDrawable);
                states.addState(new int[] {android.R.attr.state_checked}, shapeDrawable);
                // Unchecked text buttons sit on plain black, which is why getPresentationColor
                // swaps out a Color.BLACK entry.
                states.addState(new int[] { }, new ColorDrawable(Color.BLACK));
                radioButton.setBackgroundDrawable(states);

                // Parallel to the colors array below: pressed or checked gives black text over the
                // colored circle, any other state shows the text in the swatch color.
                int[][] state =
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_checked},
                                new int[]{}
                        };

                int[] colors =
                        new int[]{
                                Color.BLACK,
                                Color.BLACK,
                                color
                        };

                ColorStateList textColors = new ColorStateList(state, colors);

                radioButton.setTextColor(textColors);
            }
        }

        _backgroundColorRadioGroup = (RadioGroup) _rootView.findViewById(R.id.MainBackgroundColorRadioGroup);
        _backgroundColorRadioGroup.setTag(R.id.TAG_PALETTE_INDEX, _paletteIndex);
        _backgroundColorRadioGroup.setTag(R.id.TAG_COLOR_KIND, 2);
        _backgroundColorRadioGroup.setOnCheckedChangeListener(_onCheckedChangeListener);

        childCount = _backgroundColorRadioGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = _backgroundColorRadioGroup.getChildAt(i);
            if (view instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) view;

                // Background swatches get no typeface or text colors, only the drawable states
                // below.
                int color = getPresentationColor(ColorTable.getColor(_paletteIndex, i));

                ShapeDrawable smallOval = new ShapeDrawable(new OvalShape());
                smallOval.getPaint().setColor(color);

                ShapeDrawable largeOval = new ShapeDrawable(new OvalShape());
                largeOval.getPaint().setColor(color);

                InsetDrawable smallDrawable = new InsetDrawable(smallOval, defaultInset);
                InsetDrawable largeDrawable = new InsetDrawable(largeOval, largeInset);

                // Pressed or checked shows the oval with the 5dp inset, so it looks larger, while
                // the 13dp WILD_CARD fallback draws a smaller oval for unchecked buttons.
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[] {android.R.attr.state_pressed}, smallDrawable);
                states.addState(new int[] {android.R.attr.state_checked}, smallDrawable);
                states.addState(StateSet.WILD_CARD, largeDrawable);
                radioButton.setBackgroundDrawable(states);
            }
        }

        return _rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the index so onActivityCreated can put it back after recreation.
        savedInstanceState.putInt(KEY_PALETTE_INDEX, _paletteIndex);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (null != savedInstanceState) {
        	// getInt without a default gives 0 when the key is absent; this runs after
        	// onCreateView, so views built there already used the index from the arguments.
        	_paletteIndex = savedInstanceState.getInt(KEY_PALETTE_INDEX);
        }
    }

    /**
     * Any of the three listed colors, including Color.BLACK, is drawn as 0xff333333 so the swatch
     * stays visible on the black unchecked background; other colors pass through unchanged. Only
     * the on-screen color changes, not the palette value.
     */
    protected int getPresentationColor (int color) {
        int presColor = color;
        if (color == 0xff141414 || color == Color.BLACK || color == 0xff020605) {
            presColor = 0xff333333;
        }

        return presColor;
    }

    /**
     * Detaching the listener while clearing keeps the activity from getting a checked-change event
     * for this programmatic reset; the listener is put back afterward.
     */
    public void clearBackgroundColor () {
        _backgroundColorRadioGroup.setOnCheckedChangeListener(null);
        _backgroundColorRadioGroup.clearCheck();
        _backgroundColorRadioGroup.setOnCheckedChangeListener(_onCheckedChangeListener);
    }

    public void clearTextColor() {
        _textColorRadioGroup.setOnCheckedChangeListener(null);
        _textColorRadioGroup.clearCheck();
        _textColorRadioGroup.setOnCheckedChangeListener(_onCheckedChangeListener);
    }

    /**
     * Checks the swatch whose palette position matches the color, with the listener detached; a
     * negative index means the color is not in this palette, and the current check is left as it
     * was. The cast assumes the child at that position is a RadioButton.
     */
    public void setBackgroundColor (int color) {

        _backgroundColorRadioGroup.setOnCheckedChangeListener(null);
        int colorIndex = ColorTable.getColorIndex(_paletteIndex, color);
        if (colorIndex >= 0) {
            RadioButton button = (RadioButton) _backgroundColorRadioGroup.getChildAt(colorIndex);
            if (!button.isChecked()) {
                button.setChecked(true);
            }
        }
        _backgroundColorRadioGroup.setOnCheckedChangeListener(_onCheckedChangeListener);
    }

    /**
     * Same as setBackgroundColor but for the text color group.
     */
    public void setTextColor (int color) {
        _textColorRadioGroup.setOnCheckedChangeListener(null);
        int colorIndex = ColorTable.getColorIndex(_paletteIndex, color);
        if (colorIndex >= 0) {
            RadioButton button = (RadioButton) _textColorRadioGroup.getChildAt(colorIndex);
            if (!button.isChecked()) {
                button.setChecked(true);
            }
        }
        _textColorRadioGroup.setOnCheckedChangeListener(_onCheckedChangeListener);
    }
}

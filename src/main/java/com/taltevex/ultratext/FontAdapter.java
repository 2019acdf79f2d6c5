/*
 * Supplies a fixed list of fonts to a list widget and shows each font's display name drawn in that
 * same font. The constructor builds the Font array once. getView looks up each typeface by the
 * font's file name through CustomFont.TypefaceCache and reuses recycled rows when the list offers
 * them. getDefaultFont and getDefaultFontIndex describe one entry separately from the array, so
 * they must stay in step with its order.
 */
package com.taltevex.ultratext;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevex.ultratext.misc.Font;
import com.taltevex.ultratext.ui.CustomFont;

public class FontAdapter extends BaseAdapter
{
	private Context _context;
	private LayoutInflater _inflater;
	
	private Font[] _fonts;
	
	public FontAdapter (Context c) {
		_context = c;
		_inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	/**
	 * Array order sets the positions that getItem and getView use and that getDefaultFontIndex
	 * refers to.
	 */
	private void init () {
		_fonts = new Font[] {          
				new Font("AmaticSCBold.ttf", "Amatic Bold", 1.3f),
				new Font("AmericanTypewriter.ttf", "American Typewriter", 1.1f),
				new Font("AsapBold.ttf", "Asap Bold", 1.1f),
	            new Font("BebasNeueRegular.otf", "Bebas Skinny", 0.85f, -0.35f),
	            new Font("BebasNeueBold.otf", "Bebas Bold", 0.85f, -0.35f),
                new Font("BlackoutMidnight.ttf", "Blackout Midnight", 1.0f),
                new Font("BlackoutSunrise.ttf", "Blackout Sunrise", 1.0f),
                new Font("BlackoutTwoAM.ttf", "Blackout Two AM", 1.0f),
                new Font("GothamRounded-Bold.otf", "Gotham Rounded Bold", 1.0f),
                new Font("Knewave.ttf", "Knewave", 1.0f),
                new Font("KomikaAxis.ttf", "Komika Axis", 1.75f),
                new Font("Mate-Regular.ttf", "Mate Regular", 1.2f),
                new Font("MavenProLight-300.ttf", "Maven Pro Light", 1.0f),
                new Font("Satisfy-Regular.ttf", "Satisfy Regular", 1.3f),
                new Font("SeasideResortNF.ttf", "Seaside Resort", 1.3f)
};
	}

	public static Font getDefaultFont () {
		return new Font("BebasNeueBold.otf", "Bebas Bold", 0.85f, -0.35f);
	}
	
	/**
	 * Index 4 is the fifth entry, BebasNeueBold.otf, built with the same arguments as
	 * getDefaultFont; reordering the array breaks this match.
	 */
	public static int getDefaultFontIndex () {
		return 4;
	}

	@Override
	public int getCount() {
		return _fonts.length;
	}

	@Override
	public Object getItem(int position) {
		return _fonts[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell fonts apart; use the position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		TextView titleView = null;
		
		// The 30dip size is set only on fresh inflation; recycled rows came from this method
		// earlier, so they already have it.
		if (convertView == null) {
			view = _inflater.inflate(R.layout.font_list_item, null);
			titleView = (TextView) view.findViewById(android.R.id.text1);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else {
			view = convertView;
		}
				
		// A recycled row needs its TextView looked up again, since only a freshly inflated row
		// found it above.
		if (titleView == null) {
			titleView = (TextView) view.findViewById(android.R.id.text1);
		}

		titleView.setText(_fonts[position].getDisplayName());
		titleView.setTypeface(CustomFont.TypefaceCache.getTypeface(_context, _fonts[position].getFileName()));
		
		return view;
	}				

}

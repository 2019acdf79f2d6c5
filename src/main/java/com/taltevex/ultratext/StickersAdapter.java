/*
 * Fills a grid with one square ImageView per sticker, reading count, item and picture from
 * misc.Stickers by index.
 */
package com.taltevex.ultratext;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.taltevex.ultratext.misc.Stickers;

/**
 * One grid cell a sticker, in the order of misc.Stickers, so a cell's position is the sticker's
 * index.
 */
public class StickersAdapter extends BaseAdapter
{
	private Context _context;

	public StickersAdapter(Context c) {
		_context = c;
	}

	@Override
	public int getCount() {
		return Stickers.getCount();
	}

	@Override
	public Object getItem(int position) {
		return Stickers.getStickerByIndex(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids follow the Stickers order and change if that order does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is a cell this method made earlier, so the cast holds; only a new
		// cell needs its size and scale type set.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// 48dp in pixels for this screen, truncated; at density 1.5 it is 72.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, _context.getResources().getDisplayMetrics());
			imageView = new ImageView(_context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		imageView.setImageResource(Stickers.getStickerByIndex(position).getResourceId());
		return imageView;
	}
}

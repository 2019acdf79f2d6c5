/*
 * Serves a four-page pager of color fragments and keeps a reference to each page's fragment as it
 * is instantiated, so that color selections can be pushed to the pages that exist. A selection
 * marks the chosen color on one page and clears the same kind of selection on every other page.
 */
package com.taltevex.ultratext.misc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.taltevex.ultratext.ColorFragment;

public class ColorPagerAdapter extends FragmentPagerAdapter
{
	/**
	 * A slot stays null until its page is created, and the select methods skip null slots.
	 */
	private ColorFragment[] _colorFragments;

	public ColorPagerAdapter(FragmentManager fm)
	{
		super(fm);
		_colorFragments = new ColorFragment[4];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ColorFragment cf = (ColorFragment)super.instantiateItem(container, position);
		_colorFragments[position] = cf;
		return cf;
	}

	/**
	 * The pager passes the page position, so page n gets a fragment built for palette n.
	 */
	@Override
	public Fragment getItem(int paletteHint)
	{
		return ColorFragment.newInstance(paletteHint);
	}

	@Override
	public int getCount()
	{
		return _colorFragments.length;
	}

	/**
	 * A paletteHint outside 0–3 matches no page, so every created page is cleared.
	 */
	public void selectBackgroundColor(int paletteHint, int selection)
	{
		for (int i = 0; i < _colorFragments.length; i++)
		{
			ColorFragment colorFragment = _colorFragments[i];

			if (colorFragment != null)
			{
				if (i == paletteHint)
				{
					colorFragment.setBackgroundColor(selection);
				}
				else
				{
					colorFragment.clearBackgroundColor();
				}
			}
		}
	}

	public void selectTextColor(int paletteHint, int selection)
	{
		for (int i = 0; i < _colorFragments.length; i++)
		{
			ColorFragment colorFragment = _colorFragments[i];

			if (colorFragment != null)
			{
				if (i == paletteHint)
				{
					colorFragment.setTextColor(selection);
				}
				else
				{
					colorFragment.clearTextColor();
				}
			}
		}
	}
}

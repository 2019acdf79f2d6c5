/*
 * Holds fixed color palettes of nine ARGB colors each, plus one static selected palette shared by
 * the whole process. Lookups by palette and slot, reverse lookups and random picks from the
 * selected palette all read the same table.
 */
package com.taltevex.ultratext.misc;

import android.util.Log;

import java.util.Random;

public class ColorTable {
	/**
	 * Each row is one palette. Per the comment in getRandomColor, slots 0 and 1 hold the black and
	 * white options and slots 2 to 8 hold the other colors.
	 */
	private static final int[][] _palettes = { 
		{ 0xfff5f5f5, 0xff141414, 0xff765cf7, 0xff3fb6fb, 0xff40f29c, 0xfffdea42, 0xfff8794c, 0xfff84747, 0xfffd4895 },
		{ 0xffffffff, 0xff000000, 0xffe0c9f3, 0xffafb6eb, 0xff4747ed, 0xffcae3f7, 0xff46ceed, 0xfff5b8df, 0xffed4b84 },
		{ 0xffffffff, 0xff020605, 0xff9a979d, 0xff155486, 0xff1ef6e0, 0xff1e7b81, 0xffc1fa09, 0xff09f946, 0xff0faa6a },
		{ 0xfffff8ef, 0xff020605, 0xff856b45, 0xfff298bb, 0xfffe9459, 0xfffbd352, 0xff90b86f, 0xff70a8ff, 0xff8c58a2 }
	};
	
	private static int _currentPaletteIndex;
	private static final int _paletteColorCount = 9;
	private static Random _random = new Random();
	private static final String TAG = "ColorTable";
	
	static {
		_currentPaletteIndex = 0;
	}
	
	public static int getActivePalette() {
		return _currentPaletteIndex;
	}
	
	public static void setActivePalette(int paletteIndex) {
		_currentPaletteIndex = paletteIndex;
		Log.d(TAG, "setActivePalette = " + paletteIndex);
	}
	
	public static int getColor(int paletteIndex, int index) {
		// A slot of 9 or more yields 0 instead of reading past the row.
		return (index < _paletteColorCount ? _palettes[paletteIndex][index] : 0);
	}
	
	/**
	 * Returns the first slot whose value equals color exactly, or -1 when the palette lacks it.
	 */
	public static int getColorIndex(int paletteIndex, int color) {
		for (int index = 0;index < _paletteColorCount;index++) {
			if (_palettes[paletteIndex][index] == color)
				return index;
		}
		return -1;
	}
	
	public static int getRandomBlackOrWhite() {
		// nextInt(2) picks slot 0 or 1 of the selected palette.
		int choice = _random.nextInt(2);
		return _palettes[_currentPaletteIndex][choice];
	}
	
	public static int getRandomColor() {
		// nextInt(7) gives 0 to 6, so the slot read is 2 to 8; a draw of 0 reads slot 2 and a draw
		// of 6 reads slot 8.
		int choice = _random.nextInt(7);
		// skip black & white options
		return _palettes[_currentPaletteIndex][choice + 2];
	}
}

/*
 * Shared color ints for the wheel view, each parsed once at class load from a hex string by
 * Color.parseColor, where eight-digit strings such as shadowColor also carry an alpha byte.
 */
package com.veldeno.wheelview.common;

import android.graphics.Color;

public class ThemeColors {

	/** The shadow color. */
	public static final int shadowColor = Color.parseColor("#f0cfcfcf");

	/** The text color. */
	public static final int textColor = Color.parseColor("#666666");

	/** The highlight color. */
	public static final int highlightColor = Color.parseColor("#83cde6");

	public static final int dividerColor = Color.parseColor("#dddddd");

	/**
	 * highlightColor is already set here, because static fields initialize in declaration order
	 * and it is declared earlier.
	 */
	public static final int defaultHighlightColor = highlightColor;

	public static final int selectedTextColor = Color.parseColor("#1592F1");

	public static final int unselectedTextColor = Color.parseColor("#b5b5b5");



}

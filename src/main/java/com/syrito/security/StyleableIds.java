/*
 * Six public arrays of R.attr theme attribute ids, one for each UI group: buttons, price text,
 * keycodes, text colors, menu and theme.
 */
package com.syrito.security;

public final class StyleableIds
{
	public static final int[] pthButtonAttrs = new int[] {
		R.attr.pth_button_dark,
		R.attr.pth_button_none,
		R.attr.pth_button_light,
	};
	/**
	 * Seven entries: six text colors followed by one text size, textSizePriceFull, last.
	 */
	public static final int[] priceTextAttrs = new int[] {
		R.attr.textColorPrice,
		R.attr.textColorBrading,
		R.attr.textColorPromo,
		R.attr.textColorTitle,
		R.attr.textColorDuration,
		R.attr.textColorAfterpay,
		R.attr.textSizePriceFull,
	};
	/**
	 * Fourteen keycode attributes in non-numeric order, so an entry's position does not match its
	 * digit.
	 */
	public static final int[] keycodeAttrs = new int[] {
		R.attr.keycodeFive,
		R.attr.keycodeFour,
		R.attr.keycodePeriod,
		R.attr.keycodeSeven,
		R.attr.keycodeSix,
		R.attr.keycodeStar,
		R.attr.keycodeThree,
		R.attr.keycodeTwo,
		R.attr.keycodeZero,
		R.attr.keycodeOne,
		R.attr.keycodeNine,
		R.attr.keycodeEight,
		R.attr.keycodePound,
		R.attr.keycodeSpace,
	};
	public static final int[] textColorAttrs = new int[] {
		R.attr.textColorWhite,
		R.attr.textColorLink,
		R.attr.textColorGrey,
		R.attr.textColorPrice2,
		R.attr.textColorFeatured,
		R.attr.textColorPrice2Only,
		R.attr.textColorWhiteSmall,
		R.attr.textColorWhiteLarge,
	};
	public static final int[] pthMenuAttrs = new int[] {
		R.attr.pth_menu_background,
		R.attr.pth_menu_over,
		R.attr.pth_menu_active,
		R.attr.pth_menu_icon,
	};
	public static final int[] pthThemeAttrs = new int[] {
		R.attr.pth_bg,
		R.attr.pth_background_clip,
		R.attr.pth_footer,
		R.attr.pth_header_background,
		R.attr.pth_logo,
		R.attr.pth_text,
		R.attr.pth_text_grey,
		R.attr.pth_text_green,
		R.attr.pth_text_red,
		R.attr.pth_heading,
		R.attr.pth_link,
	};
}

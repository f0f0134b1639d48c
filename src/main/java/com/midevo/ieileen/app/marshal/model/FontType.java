/*
 * Maps font sizes to int codes (Small 0, Middle 1, Big 2) and to names. getFontType reverses a
 * code and falls back to Middle for any other value, so 5 gives Middle.
 */
package com.midevo.ieileen.app.marshal.model;

public enum FontType {

	Big(2, "big"), Middle(1, "middle"), Small(0, "small");
	private int value = 0;
	private String description = "";

	private FontType(int value, String des) {
		this.value = value;
		description = des;
	}

	@Override
	public String toString() {
		return String.valueOf(this.description);
	}

	public int getValue() {
		return value;
	}

	public static FontType getFontType(int fontType) {
		if (fontType == Big.value) {
			return Big;
		} else if (fontType == Middle.value) {
			return Middle;
		} else if (fontType == Small.value) {
			return Small;
		}
		return Middle;
	}

	public String getDescription() {
		return description;
	}

}

package com.lannotix.wcmapp3.Tool;

import android.graphics.Rect;

public class ScaleTool {
	/**
	 * The largest rectangle of the frame's aspect that fits the view, centred in it; a 16:9 frame
	 * in a 400x400 view gives (0, 87, 400, 312).
	 */
	public static Rect getScaledPosition(int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
		int width = viewWidth;
		// Fit the width first, with integer division rounding down: 720x400 in a 400 wide view
		// gives 222 high. A frame size of 0 makes the division throw.
		int height = viewWidth * frameHeight / frameWidth;
		if (height > viewHeight) {
			height = viewHeight;
			width = viewHeight * frameWidth / frameHeight;
		}
		// Any slack is split evenly, and an odd remainder goes below or right.
		int left = (viewWidth - width) / 2;
		int top = (viewHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}
}

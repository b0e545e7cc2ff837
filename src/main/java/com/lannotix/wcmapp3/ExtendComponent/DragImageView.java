package com.lannotix.wcmapp3.ExtendComponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lannotix.wcmapp3.Tool.ScaleTool;

public class DragImageView extends ImageView {

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the bitmap scaled to the largest size of its aspect that fits width x height; a size
	 * of 0 (not laid out yet) shows it as it is.
	 */
	public void setImageBitmap(Bitmap bitmap, int width, int height) {
		if (width > 0 && height > 0) {
			Rect rect = ScaleTool.getScaledPosition(bitmap.getWidth(), bitmap.getHeight(), width, height);
			// createScaledBitmap throws on a width or height of 0, which integer rounding in
			// ScaleTool can give for a very thin frame in a small view.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, rect.width()), Math.max(1, rect.height()), true);
		}
		setImageBitmap(bitmap);
	}
}

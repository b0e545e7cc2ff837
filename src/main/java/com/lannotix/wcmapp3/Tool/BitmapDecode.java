package com.lannotix.wcmapp3.Tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecode {
	/**
	 * Decodes the bytes at the largest power-of-two reduction that still covers the requested size;
	 * a size of 0 (a view not laid out yet) decodes at full size. Null when the bytes are no image.
	 */
	public Bitmap decodeSampledBitmapFromByteArray(byte[] data, int offset, int length, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds only: no bitmap is returned, just outWidth and outHeight.
		BitmapFactory.decodeByteArray(data, offset, length, options);
		int sampleSize = 1;
		// A 4000x3000 photo for a 900x600 view: halving to 2000x1500 and then 1000x750 still
		// covers it, and 500x375 would not. So sampleSize ends at 4.
		while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, offset, length, options);
	}
}

// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): a video stream's format.
package com.lannotix.wificam.customer.type;

public class ICatchVideoFormat {
	private final int width;
	private final int height;
	private final String mimeType;

	public ICatchVideoFormat(int width, int height, String mimeType) {
		this.width = width;
		this.height = height;
		this.mimeType = mimeType;
	}

	public int getVideoW() {
		return width;
	}

	public int getVideoH() {
		return height;
	}

	public String getMineType() {
		return mimeType;
	}
}

// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the MJPEG preview's size,
// bit rate and quality.
package com.lannotix.wificam.customer.type;

public class ICatchMJPGStreamParam {
	private final int width;
	private final int height;

	public ICatchMJPGStreamParam(int width, int height, int bitRate, int quality) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

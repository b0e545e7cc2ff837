// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): a frame or file buffer
// that the camera fills, with the filled size and the frame's presentation time in seconds.
package com.lannotix.wificam.customer.type;

public class ICatchFrameBuffer {
	private byte[] buffer;
	private int frameSize;
	private double presentationTime;

	public ICatchFrameBuffer() {
		this(0);
	}

	public ICatchFrameBuffer(int size) {
		buffer = new byte[size];
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}

	public double getPresentationTime() {
		return presentationTime;
	}

	public void setPresentationTime(double presentationTime) {
		this.presentationTime = presentationTime;
	}
}

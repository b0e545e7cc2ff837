// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): an audio stream's format.
// The stand-in camera sends no audio, so nothing implements it.
package com.lannotix.wificam.customer.type;

public interface ICatchAudioFormat {
	int getFrequency();

	int getNChannels();

	int getSampleBits();
}

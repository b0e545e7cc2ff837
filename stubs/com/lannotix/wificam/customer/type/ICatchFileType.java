// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the kinds of card files.
package com.lannotix.wificam.customer.type;

public enum ICatchFileType {
	ICH_TYPE_ALL,
	ICH_TYPE_IMAGE,
	ICH_TYPE_VIDEO
}

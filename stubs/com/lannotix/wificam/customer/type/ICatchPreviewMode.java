// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): the camera's preview modes.
package com.lannotix.wificam.customer.type;

public enum ICatchPreviewMode {
	ICH_VIDEO_PREVIEW_MODE
}

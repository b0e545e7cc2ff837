// Stand-in for the camera vendor's Wi-Fi camera SDK (served by no registry): a file on the camera's card.
package com.lannotix.wificam.customer.type;

public class ICatchFile {
	private final int handle;
	private final ICatchFileType type;
	private final String path;
	private final String name;

	public ICatchFile(int handle, ICatchFileType type, String path, String name) {
		this.handle = handle;
		this.type = type;
		this.path = path;
		this.name = name;
	}

	public int getFileHandle() {
		return handle;
	}

	public ICatchFileType getFileType() {
		return type;
	}

	public String getFilePath() {
		return path;
	}

	public String getFileName() {
		return name;
	}
}

package com.taptap.sdk.cloudsave;

/** Stand-in for a stored TapTap cloud-save archive. */
public class ArchiveData {
	private final String uuid;
	private final String fileId;
	private final ArchiveMetadata metadata;
	private final long modifiedTime;
	/** The archive file's bytes, as the service keeps them. */
	final byte[] data;

	ArchiveData(String uuid, String fileId, ArchiveMetadata metadata, long modifiedTime, byte[] data) {
		this.uuid = uuid;
		this.fileId = fileId;
		this.metadata = metadata;
		this.modifiedTime = modifiedTime;
		this.data = data;
	}

	public String getUuid() {
		return uuid;
	}

	public String getFileId() {
		return fileId;
	}

	public String getName() {
		return metadata.name;
	}

	public String getExtra() {
		return metadata.extra;
	}

	public String getSummary() {
		return metadata.summary;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}
}

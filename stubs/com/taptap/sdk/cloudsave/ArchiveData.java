package com.taptap.sdk.cloudsave;

/** Stand-in for a stored TapTap cloud-save archive. */
public class ArchiveData {
	private final String uuid;
	private final String fileId;
	private final ArchiveMetadata metadata;
	private final long modifiedTime;

	ArchiveData(String uuid, String fileId, ArchiveMetadata metadata, long modifiedTime) {
		this.uuid = uuid;
		this.fileId = fileId;
		this.metadata = metadata;
		this.modifiedTime = modifiedTime;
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

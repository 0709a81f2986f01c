package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

/** Stand-in for the TapTap cloud-save answer callback. */
public interface TapCloudSaveRequestCallback {
	void onArchiveCreated(ArchiveData data);

	void onArchiveUpdated(ArchiveData data);

	void onArchiveDeleted(ArchiveData data);

	void onArchiveListResult(List<ArchiveData> archives);

	void onArchiveDataResult(byte[] data);

	void onArchiveCoverResult(byte[] cover);

	void onRequestError(int code, String message);
}

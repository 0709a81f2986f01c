/*
 * Cover file paths passed to create and update are never read in this stub, unlike the TapTap
 * service, which uploads the cover image along with the archive.
 */
package com.taptap.sdk.cloudsave;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TapTap cloud-save service: archives live in memory for the life of the
 * process. The archive file is read at the call; the answer comes later on the main thread, an
 * unknown archive or file as error 404.
 */
public final class TapTapCloudSave {
	private static final Map<String, ArchiveData> archives = new LinkedHashMap<>();

	private TapTapCloudSave() {}

	public static synchronized void createArchive(
		ArchiveMetadata metadata, String archiveFilePath, String coverFilePath, TapCloudSaveRequestCallback callback) {
		ArchiveData archive = store(UUID.randomUUID().toString(), metadata, archiveFilePath);
		answer(() -> callback.onArchiveCreated(archive));
	}

	public static synchronized void updateArchive(String uuid, ArchiveMetadata metadata, String archiveFilePath,
		String coverFilePath, TapCloudSaveRequestCallback callback) {
		if (!archives.containsKey(uuid)) {
			notFound(uuid, callback);
			return;
		}
		ArchiveData archive = store(uuid, metadata, archiveFilePath);
		answer(() -> callback.onArchiveUpdated(archive));
	}

	public static synchronized void getArchiveList(TapCloudSaveRequestCallback callback) {
		ArrayList<ArchiveData> list = new ArrayList<>(archives.values());
		answer(() -> callback.onArchiveListResult(list));
	}

	public static synchronized void getArchiveData(String uuid, String fileId, TapCloudSaveRequestCallback callback) {
		ArchiveData archive = archives.get(uuid);
		if (archive == null || !archive.getFileId().equals(fileId)) {
			notFound(uuid, callback);
			return;
		}
		answer(() -> callback.onArchiveDataResult(archive.data));
	}

	public static synchronized void deleteArchive(String uuid, TapCloudSaveRequestCallback callback) {
		ArchiveData archive = archives.remove(uuid);
		if (archive == null) {
			notFound(uuid, callback);
			return;
		}
		answer(() -> callback.onArchiveDeleted(archive));
	}

	private static ArchiveData store(String uuid, ArchiveMetadata metadata, String archiveFilePath) {
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(archiveFilePath));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ArchiveData archive = new ArchiveData(uuid, UUID.randomUUID().toString(), metadata, System.currentTimeMillis(), data);
		archives.put(uuid, archive);
		return archive;
	}

	private static void notFound(String uuid, TapCloudSaveRequestCallback callback) {
		answer(() -> callback.onRequestError(404, "archive not found: " + uuid));
	}

	private static void answer(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}

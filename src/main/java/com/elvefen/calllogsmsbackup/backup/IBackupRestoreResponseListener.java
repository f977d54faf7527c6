package com.elvefen.calllogsmsbackup.backup;

/*
 * Interface for listening Backup/Restore result
 */
public interface IBackupRestoreResponseListener {
	/**
	 * Receives the request that was run together with its response when the backup or restore
	 * finishes.
	 */
	void onOperationFinish(final RequestOpBackup request, final ResponseOpBackup response);
}

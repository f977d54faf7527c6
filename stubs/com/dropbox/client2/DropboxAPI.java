// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The "server" is the local folder named by the system property "dropbox.server.dir" (default
 * java.io.tmpdir/dropbox-server). Each app gets a sub-folder named after its app key, and all
 * paths are relative to it ("/" is the app folder). Only the latest version of a file is kept.
 */
public class DropboxAPI<SESS_T extends Session> {

	public static final String SERVER_DIR_PROPERTY = "dropbox.server.dir";

	public static class Entry {
		/** Path from the app folder, starting with "/". */
		public String path;
		public boolean isDir;
		public boolean isDeleted;
		public long bytes;
		/** Last change, in the format RESTUtility.parseDate reads. */
		public String modified;
		/** Children of a folder when listed, else null. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class Account {
		public String displayName;
	}

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	public Account accountInfo() throws DropboxException {
		appFolder();
		Account account = new Account();
		account.displayName = System.getProperty("user.name");
		return account;
	}

	/** length is not checked: the whole stream is written. */
	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
		File f = new File(appFolder(), path);
		try {
			Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(IOException e) {
			throw new DropboxIOException(e);
		}
		return entryOf(f, path, false);
	}

	/** rev is ignored: only the latest version exists. */
	public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = new File(appFolder(), path);
		if(!f.isFile())
			throw notFound(path);
		try {
			Files.copy(f.toPath(), os);
		} catch(IOException e) {
			throw new DropboxIOException(e);
		}
		return entryOf(f, path, false);
	}

	/** fileLimit, hash and rev are ignored, so the full entry is always returned. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = new File(appFolder(), path);
		if(!f.exists())
			throw notFound(path);
		return entryOf(f, path, list);
	}

	public void delete(String path) throws DropboxException {
		File f = new File(appFolder(), path);
		if(!f.exists())
			throw notFound(path);
		if(!f.delete())
			throw new DropboxIOException(new IOException("Can't delete " + f));
	}

	private static Entry entryOf(File f, String path, boolean list) {
		Entry e = new Entry();
		e.path = path;
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.modified = RESTUtility.formatDate(new Date(f.lastModified()));
		if(e.isDir && list) {
			e.contents = new ArrayList<Entry>();
			for(File c : f.listFiles())
				e.contents.add(entryOf(c, "/" + c.getName(), false));
		}
		return e;
	}

	private static DropboxServerException notFound(String path) {
		return new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' not found");
	}

	/** Checks the session is linked and returns the app folder, creating it when missing. */
	private File appFolder() throws DropboxException {
		if(!mSession.isLinked())
			throw new DropboxUnlinkedException();
		String dir = System.getProperty(SERVER_DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "dropbox-server").getPath());
		File folder = new File(dir, mSession.getAppKeyPair().key);
		if(!folder.isDirectory() && !folder.mkdirs())
			throw new DropboxIOException(new IOException("Can't create app folder " + folder));
		return folder;
	}
}

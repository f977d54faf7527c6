// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The "server" is the local folder named by the system property "dropbox.server.dir" (default
 * java.io.tmpdir/dropbox-server). Each app gets a sub-folder named after its app key, and all
 * paths are relative to it ("/" is the app folder). Only the latest version of a file is kept.
 */
public class DropboxAPI<SESS_T extends Session> {

	public static final String SERVER_DIR_PROPERTY = "dropbox.server.dir";
	public static final long MAX_UPLOAD_SIZE = 150L * 1024 * 1024;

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
		if(session == null)
			throw new IllegalArgumentException("session must not be null");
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

	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
		File root = appFolder();
		String p = normalize(path);
		if(p.equals("/"))
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Can't write over the app folder", null);
		if(length < 0)
			throw new IllegalArgumentException("length must not be negative");
		if(length > MAX_UPLOAD_SIZE)
			throw new DropboxFileSizeException("File is larger than " + MAX_UPLOAD_SIZE + " bytes");
		File target = fileOf(root, p);
		Path tmp = null;
		try {
			File parent = target.getParentFile();
			if(!parent.isDirectory() && !parent.mkdirs())
				throw new IOException("Can't create folder " + parent);
			if(target.isDirectory())
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A folder exists at " + p, null);
			// Written to a temporary file first, so a failed upload leaves the old file in place.
			tmp = Files.createTempFile(serverDir().toPath(), ".upload-", ".tmp");
			OutputStream out = Files.newOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				while(done < length) {
					int n = is.read(buf, 0, (int)Math.min(buf.length, length - done));
					if(n < 0)
						throw new IOException("Stream ended after " + done + " of " + length + " bytes");
					out.write(buf, 0, n);
					done += n;
					if(listener != null)
						listener.onProgress(done, length);
				}
			} finally {
				out.close();
			}
			try {
				Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch(AtomicMoveNotSupportedException e) {
				Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			tmp = null;
		} catch(IOException e) {
			throw new DropboxIOException(e);
		} finally {
			if(tmp != null)
				tmp.toFile().delete();
		}
		return entryOf(target, p, false, 0);
	}

	/** rev is ignored: only the latest version exists. */
	public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File root = appFolder();
		String p = normalize(path);
		File f = fileOf(root, p);
		if(!f.isFile())
			throw notFound(p);
		Entry entry = entryOf(f, p, false, 0);
		try {
			InputStream in = new FileInputStream(f);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while((n = in.read(buf)) >= 0) {
					os.write(buf, 0, n);
					done += n;
					if(listener != null)
						listener.onProgress(done, entry.bytes);
				}
			} finally {
				in.close();
			}
		} catch(IOException e) {
			throw new DropboxIOException(e);
		}
		return entry;
	}

	/**
	 * fileLimit <= 0 means no limit; a listing over the limit fails with 406. hash and rev are
	 * ignored, so the full entry is always returned.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File root = appFolder();
		String p = normalize(path);
		File f = fileOf(root, p);
		if(!f.exists())
			throw notFound(p);
		return entryOf(f, p, list, fileLimit);
	}

	/** Deletes a file, or a folder with everything in it. */
	public void delete(String path) throws DropboxException {
		File root = appFolder();
		String p = normalize(path);
		if(p.equals("/"))
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Can't delete the app folder", null);
		File f = fileOf(root, p);
		if(!f.exists())
			throw notFound(p);
		deleteTree(f);
	}

	private static void deleteTree(File f) throws DropboxIOException {
		File[] children = f.listFiles();
		if(children != null)
			for(File c : children)
				deleteTree(c);
		if(!f.delete())
			throw new DropboxIOException(new IOException("Can't delete " + f));
	}

	private Entry entryOf(File f, String path, boolean list, int fileLimit) throws DropboxException {
		Entry e = new Entry();
		e.path = path;
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.modified = RESTUtility.formatDate(new Date(f.lastModified()));
		if(e.isDir && list) {
			File[] files = f.listFiles();
			if(files == null)
				throw new DropboxIOException(new IOException("Can't list " + f));
			if(fileLimit > 0 && files.length > fileLimit)
				throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many files in " + path, null);
			Arrays.sort(files);
			e.contents = new ArrayList<Entry>();
			for(File c : files)
				e.contents.add(entryOf(c, (path.equals("/") ? "" : path) + "/" + c.getName(), false, 0));
		}
		return e;
	}

	private static DropboxServerException notFound(String path) {
		return new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path '" + path + "' not found", null);
	}

	/** Gives "/" or "/a/b"; empty parts and "." are dropped, ".." is refused. */
	private static String normalize(String path) throws DropboxServerException {
		StringBuilder sb = new StringBuilder();
		if(path != null) {
			for(String part : path.split("/")) {
				if(part.isEmpty() || part.equals("."))
					continue;
				if(part.equals(".."))
					throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Path '" + path + "' leaves the app folder", null);
				sb.append('/').append(part);
			}
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static File fileOf(File root, String normalizedPath) {
		return normalizedPath.equals("/") ? root : new File(root, normalizedPath.substring(1));
	}

	/** Checks the session is linked and returns the app folder, creating it when missing. */
	private File appFolder() throws DropboxException {
		if(!mSession.isLinked())
			throw new DropboxUnlinkedException();
		File dir = new File(serverDir(), mSession.getAppKeyPair().key.replaceAll("[^A-Za-z0-9_-]", "_"));
		if(!dir.isDirectory() && !dir.mkdirs())
			throw new DropboxIOException(new IOException("Can't create app folder " + dir));
		return dir;
	}

	private static File serverDir() {
		String dir = System.getProperty(SERVER_DIR_PROPERTY);
		return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "dropbox-server");
	}
}

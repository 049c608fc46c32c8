/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's API client.
 * It is a server stand-in: a folder on this machine is served as the Dropbox root. The folder
 * is the Java system property "dropbox.standin.root", else the environment variable
 * DROPBOX_STANDIN_ROOT, else "dropbox" under java.io.tmpdir (made if missing).
 * Only what this app's callers use.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DropboxAPI<S extends Session> {
	private static final String ROOT_PROPERTY = "dropbox.standin.root";
	private static final String ROOT_ENV = "DROPBOX_STANDIN_ROOT";

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("m4a", "audio/mp4");
		MIME_TYPES.put("ogg", "audio/ogg");
		MIME_TYPES.put("wav", "audio/x-wav");
		MIME_TYPES.put("flac", "audio/flac");
		MIME_TYPES.put("aac", "audio/aac");
	}

	private final S session;

	public DropboxAPI(S session) {
		this.session = session;
	}

	/** The session. */
	public S a() {
		return session;
	}

	/**
	 * The entry at path; with list true, a folder's entry also holds its children, sorted by
	 * name. limit, hash and rev are not used.
	 */
	public Entry metadata(String path, int limit, String hash, boolean list, String rev)
			throws DropboxException {
		File root = root();
		File file = resolve(root, path);
		// A missing path throws a plain DropboxException here, while the Dropbox SDK throws its
		// DropboxServerException subclass with a 404 error.
		if (!file.exists())
			throw new DropboxException("Not found: " + path);
		// Everything is read from the local served folder, not from Dropbox's servers, so limit
		// and hash change nothing; in the SDK, limit caps the number of listed children and a
		// matching hash gives a not-modified error.
		Entry entry = new Entry(root, file);
		if (list && entry.d) {
			String[] names = file.list();
			if (names == null)
				throw new DropboxException("Cannot list: " + path);
			Arrays.sort(names);
			entry.o = new ArrayList<Entry>();
			for (String name : names)
				entry.o.add(new Entry(root, new File(file, name)));
		}
		return entry;
	}

	/** A link to stream the file at path: a file: URL. ssl is not used. */
	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		File file = resolve(root(), path);
		if (!file.isFile())
			throw new DropboxException("Not a file: " + path);
		// The Dropbox SDK returns a URL on Dropbox's servers together with an expiry time; this
		// stub gives a local file: URL and no expiry.
		return new DropboxLink("file://" + file.toURI().getRawPath());
	}

	/**
	 * Copies the file at path into out (left open). The listener, if any, hears the bytes copied
	 * no more often than its progressInterval, and once at the end. rev is not used.
	 */
	public void getFile(String path, String rev, OutputStream out, ProgressListener listener)
			throws DropboxException {
		File file = resolve(root(), path);
		if (!file.isFile())
			throw new DropboxException("Not a file: " + path);
		long total = file.length();
		long copied = 0;
		long lastReport = System.currentTimeMillis();
		byte[] buffer = new byte[8192];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				copied += n;
				if (listener != null) {
					long now = System.currentTimeMillis();
					if (now - lastReport >= listener.progressInterval() && copied < total) {
						lastReport = now;
						listener.onProgress(copied, total);
					}
				}
			}
			out.flush();
		} catch (IOException e) {
			throw new DropboxException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (listener != null)
			listener.onProgress(copied, total);
	}

	/** The served folder, made if missing. */
	private static File root() throws DropboxException {
		String dir = System.getProperty(ROOT_PROPERTY);
		if (dir == null || dir.isEmpty())
			dir = System.getenv(ROOT_ENV);
		File root = (dir == null || dir.isEmpty())
				? new File(System.getProperty("java.io.tmpdir"), "dropbox") : new File(dir);
		if (!root.isDirectory() && !root.mkdirs())
			throw new DropboxException("Cannot make the Dropbox root " + root);
		return root.toPath().toAbsolutePath().normalize().toFile();
	}

	/** The local file for a Dropbox path. */
	private static File resolve(File root, String path) {
		return new File(root, path == null ? "/" : path).toPath().normalize().toFile();
	}

	/** Dropbox form of a local file's path: "/" for root, else "/a/b" with no trailing slash. */
	private static String dropboxPath(File root, File file) {
		if (file.equals(root))
			return "/";
		String relative = file.getPath().substring(root.getPath().length());
		return relative.replace(File.separatorChar, '/');
	}

	private static String mimeType(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		String type = MIME_TYPES.get(ext);
		return type != null ? type : "application/octet-stream";
	}

	/** One file or folder. */
	public static class Entry {
		/** Children, when listed and a folder. */
		public List<Entry> o;
		/** Mime type; null for a folder. */
		public String k;
		/** Path, starting with "/", no trailing slash except the root "/". */
		public String g;
		/** Whether a folder. */
		public boolean d;

		Entry(File root, File file) {
			g = dropboxPath(root, file);
			d = file.isDirectory();
			k = d ? null : mimeType(file.getName());
		}

		/** File name: the last path segment ("" for the root). */
		public String a() {
			return g.substring(g.lastIndexOf('/') + 1);
		}

		/** Parent path, ending with "/": "/" for "/a.mp3", "/Music/" for "/Music/a.mp3". */
		public String b() {
			return g.substring(0, g.lastIndexOf('/') + 1);
		}
	}

	/** A link to a file. */
	public static class DropboxLink {
		/** The URL. */
		public final String a;

		DropboxLink(String url) {
			a = url;
		}
	}
}

/*
 * Helpers for files under external storage. SDPATH is the root of the app's folders. The size and
 * delete helpers walk a tree depth first, and copyFile and copyStream move bytes through the same
 * 8 KB read loop.
 */
package com.brirenor.zerogaoxiao.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/** The external storage folder, ending in "/". */
	public static final String SDPATH = Environment
			.getExternalStorageDirectory().getPath() + "/";

	/**
	 * The total size of the files under dir in megabytes, to two decimals; 0 for a missing
	 * folder.
	 */
	public static double getDirSizeMG(File dir) {
		// Takes bytes times 100 over 1048576, rounds, then divides by 100: 1572864 bytes gives 150
		// and so 1.5.
		return Math.round(getDirSize(dir) * 100.0 / (1024 * 1024)) / 100.0;
	}

	private static long getDirSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			// listFiles gives null for a plain file or a missing path. That tells them apart from
			// folders: a file counts its length and a missing path counts 0.
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += getDirSize(child);
		}
		return size;
	}

	public static void deleteDirectory(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Children are deleted first because File.delete cannot remove a folder that still has
		// entries; the results are not checked.
		file.delete();
	}

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Copies everything that in holds into out; neither is closed. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}

/*
 * Writes streams and strings under the external storage root and reads files back as UTF-8 text.
 * write2SDFromString and readFilesFromSDCard both funnel into the stream methods, and NetWork
 * reads reply bodies through readString. Failures come back as null rather than as exceptions,
 * except from readString itself.
 */
package com.taldaro.newmedia.util;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files on the SD card: paths given to the instance methods are relative to its root.
 */
public class FileUtils {

	/**
	 * Taken once per instance and ending in "/", so relative names append directly.
	 */
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";

	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	/** Writes the stream to dir/fileName, creating the folder; null when it fails. */
	public File write2SDFromInput(String dir, String fileName, InputStream input) {
		File folder = new File(SDPATH + dir);
		// mkdirs answers false when the folder already exists; its result is ignored, and a real
		// failure shows up when the file is opened.
		folder.mkdirs();
		File file = new File(folder, fileName);
		try {
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			output.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// Deleting on failure leaves no partly written file behind.
			file.delete();
			return null;
		}
	}

	/** Replaces the text of dir/fileName. */
	public File write2SDFromString(String dir, String fileName, String data) {
		try {
			return write2SDFromInput(dir, fileName, new ByteArrayInputStream(data.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/** The whole text of a file by its absolute path, or null when it can't be read. */
	public static String readFilesFromSDCard(String path) {
		try {
			return readString(new FileInputStream(path));
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads a stream to its end as UTF-8 text and closes it. */
	static String readString(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = input.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		input.close();
		// Decoding once at the end keeps multi-byte characters whole when they straddle two reads.
		return bytes.toString("UTF-8");
	}
}

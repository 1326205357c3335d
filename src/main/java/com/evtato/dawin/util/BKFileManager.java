/*
 * Static helpers that write a string to a text file, replacing any earlier contents, and read a
 * whole text file back into a string.
 */
package com.evtato.dawin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File manager for Brand kit SDK.
 */
public final class BKFileManager {
	/**
	 * Save data to text file.
	 * 
	 * If file is already exist, current file will be deleted.
	 */
	public static boolean saveToTextFile(String folderPath, String fileName, String data) {
		boolean ret = false;
		// Null or empty folder path, empty file name or empty data returns false without touching
		// the disk.
		if (folderPath != null && !folderPath.equals("") && !fileName.equals("") && data != null && !data.equals("")) {
			/******************************************************************************/
			File folder = new File(folderPath);
			if (!folder.exists()) {
				BKLog.w("directory is not exists. make directory.");
				folder.mkdirs();
			}
			// Also covers a failed mkdirs or a path that names a regular file; ret stays false.
			if (!folder.isDirectory()) {
				BKLog.w("given path is not directory.");
			} else {
				// if file exist, delete past data
				File f = new File(folderPath + fileName);
				if (f.isFile() && f.exists()) {
					f.delete();
				}

				try {
					FileOutputStream fos = null;
					fos = new FileOutputStream(folderPath + fileName);
					try {
						fos.write(data.toString().getBytes());
					} finally {
						// The finally block closes the stream even when the write throws.
						fos.close();
					}

					ret = true;
				} catch (IOException e1) {
					e1.printStackTrace();
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				BKLog.i("saveSuccess");
			}
			/******************************************************************************/
		}

		return ret;
	}

	/**
	 * Read data from text file.
	 *
	 */
	public static String readTextFileToString(String filePath) {
		String result = null;

		// Returns null when the file is missing, and also after a read error, because result is
		// still null then.
		File file = new File(filePath);
		if (!file.exists()) {
			BKLog.w("SavedFile not found..");
			return null;
		} else {
			try {
				FileInputStream fis = new FileInputStream(file);
				// available() is taken as the file length and the file is read in one call.
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				result = new String(buffer);
				fis.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				BKLog.w("SavedFile not found..");
			}
		}

		return result;
	}

}

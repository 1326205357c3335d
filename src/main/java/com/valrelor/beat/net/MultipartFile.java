/*
 * Pairs a file on disk with the name to send it under.
 */
package com.valrelor.beat.net;

import java.io.File;

public final class MultipartFile {
	final File file;
	final String name;
	
	public MultipartFile(File file, String name) {
		this.file = file;
		this.name = name;
	}
}

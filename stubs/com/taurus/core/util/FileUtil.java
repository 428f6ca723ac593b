// Stand-in for the host framework's file helpers (com.taurus), which cannot be had.
package com.taurus.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {

	private FileUtil() {
	}

	/** The whole file as UTF-8 text, line breaks kept. */
	public static String readTxt(String path) throws IOException {
		return Files.readString(Path.of(path), StandardCharsets.UTF_8);
	}
}

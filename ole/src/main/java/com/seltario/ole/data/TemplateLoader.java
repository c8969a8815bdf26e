package com.seltario.ole.data;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Loads the library's resources (OLE templates, icons) from the class path.
 */
public class TemplateLoader {

	/** @return the resource's bytes */
	public static byte[] load(String path) throws IOException {
		InputStream is = openResource(path);
		if (is == null) {
			throw new FileNotFoundException(path);
		}
		try {
			return IOUtils.toByteArray(is);
		} finally {
			// Closed even when the read fails.
			is.close();
		}
	}

	/** @return a stream on the resource, or null when there is none */
	public static InputStream openResource(String path) {
		// A class-loader lookup, so the path counts from the class path root and takes no leading
		// slash.
		return TemplateLoader.class.getClassLoader().getResourceAsStream(path);
	}
}

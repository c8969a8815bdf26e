package com.seltario.ole.odf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbeddingManager;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OdfOleStorage {

	private static final String[] ENTRY_NAMES;

	static {
		// Entry names are stored XOR-encoded as length-prefixed entries
		String block = "uK\u0003VtO'Ti\u0005U\u000buK\u0003VtO'Ti\u0005U";
		int[] key = { 48, 38, 97, 51, 16, 43, 66 };
		String[] decoded = new String[2];
		int count = 0;
		int pos = 0;
		int length = '\u000b';
		while (true) {
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ key[j % 7]);
			}
			decoded[count++] = new String(chars).intern();
			pos += length;
			if (pos >= block.length()) {
				break;
			}
			length = block.charAt(pos);
			pos++;
		}
		ENTRY_NAMES = decoded;
	}

	public static void embedData(OleObjectBinaryPart bPart,
			byte[] frameData, boolean compressed) throws OLEException {

		try {
			POIFSFileSystem fs = getFileSystem(bPart);

			try {
				getFileSystem(bPart).getRoot().getEntry(ENTRY_NAMES[0]).delete();
			} catch (FileNotFoundException e) {
				// IGNORE
			}

			getFileSystem(bPart).getRoot().createDocument(ENTRY_NAMES[1],
					new ByteArrayInputStream(frameData));

			OleEmbeddingManager.updateObjectStreamIn(fs, compressed);

			// Write the file system back to the part
			bPart.writePOIFSFileSystem();

		} catch (Exception e) {
			throw new OLEException(e.getMessage(), e);
		}

	}

	/**
	 * Copies the stored object data to the OutputStream,
	 * then closes both streams.
	 *
	 * @param os
	 */
	public static void extractData(
			OleObjectBinaryPart bPart,
			OutputStream os) throws IOException {

		DocumentInputStream dis = getFileSystem(bPart).createDocumentInputStream(ENTRY_NAMES[1]);

		try {
			byte b[] = new byte[1024];
			int len;
			while ((len = dis.read(b)) > 0) {
				os.write(b, 0, len);
			}
		} finally {
			os.close();
			dis.close();
		}

	}

	private static POIFSFileSystem getFileSystem(OleObjectBinaryPart bPart) throws IOException {

		POIFSFileSystem fs = bPart.getFs();

		if (fs != null) {
			return fs;
		} else {

			// Not initialised yet; initialise it
			bPart.initPOIFSFileSystem();

			return bPart.getFs();
		}

	}
}

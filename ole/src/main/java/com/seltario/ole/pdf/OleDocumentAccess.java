package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbeddingManager;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OleDocumentAccess {

	private static final String[] entryNames;

	static {
		// entry names are stored XOR-masked and length-prefixed
		String[] names = new String[2];
		int count = 0;
		String packed = "/\u0006+Y\r\u001f8?\u0008/\u0006+Y\r\u001f8?";
		int packedLength = "/\u0006+Y\r\u001f8?\u0008/\u0006+Y\r\u001f8?".length();
		char segmentLength = '\b';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 108;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 101;
						break;
					case 3:
						mask = 13;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 81;
						break;
					default:
						mask = 108;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			} while (i < chars.length);
			names[count++] = new String(chars).intern();
			if ((pos += segmentLength) >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(pos);
		}
		entryNames = names;
	}

	public static void replaceDocument(OleObjectBinaryPart oleObjectBinaryPart, byte[] pdfBytes, boolean enhance)  throws OLEException {

		try {
			POIFSFileSystem fs = getFileSystem(oleObjectBinaryPart);

			try {
				// delete old Stream
				fs.getRoot().getEntry(entryNames[0]).delete();
			} catch (FileNotFoundException ifnfe) {
				// not critical ..
			}

			// now recreate it
			getFileSystem(oleObjectBinaryPart).getRoot().createDocument(entryNames[0],
					new ByteArrayInputStream(pdfBytes) );

			OleEmbeddingManager.updateObjectStreamIn(fs, enhance);

			// save
			oleObjectBinaryPart.writePOIFSFileSystem();

		} catch (Exception e) {
			throw new OLEException(e.getMessage(), e);
		}
	}

	public static void writeDocumentTo(OleObjectBinaryPart part, OutputStream retVal) throws IOException {
		DocumentInputStream dis = getFileSystem(part).
				createDocumentInputStream(entryNames[1]);


		// copy to OutputStream
		try {
			byte[] buf = new byte[1024];
			int bytesread = 0;
			while( (bytesread = dis.read( buf )) > 0 ) {
			   retVal.write( buf, 0, bytesread );
			}
		} finally {
			retVal.close();
			dis.close();
		}
	}

	private static POIFSFileSystem getFileSystem(OleObjectBinaryPart part) throws IOException {
		// What POIFSFileSystem instance for this part?        

        POIFSFileSystem fs = part.getFs();

        if (fs==null) {
        	part.initPOIFSFileSystem();
        	fs = part.getFs();
		}

        return fs;

	}

}

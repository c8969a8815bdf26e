package com.seltario.ole.extract;

import com.seltario.ole.OLEException;
import com.seltario.ole.header.ByteSlice;
import com.seltario.ole.header.OleHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectExtractor implements StreamWritable {

	private static final String[] strings = new String[10];

	static {
		int count = unpack("(\u0000!>kYPj\u0015+(k\u001f[`\u0004a#c\u0013ze\u001d+/{G\u001be\u001e \u0008\u00064!!\u007f9Wm\u000em\u00168-!\u001fZ)\u0003#<k\u001fG\u001f(\u0000!>kYPj\u0015+(k\u001f[`\u0004a#c\u0013ze\u001d+/{G\u001be\u001e \tQ\u0012<?f\u0019[=W", '\u001f', 0);
		unpack("r\u0004+>!\u0012\\u%P\u0005'8f\u0018R'\u0016 lj\u000eAu\u0016-8`\u0004\u0015n\u0004n\"`\u0002\u0015t\u0002><`\u0004Ab\u0013\u0006T\u001e4)5V\u000e(\u001268}\u0017Vs\u0012*bm\u001f[\u000e(\u0012#.j\u0012Qb\u0013`(`\u0015M", '\b', count);
	}

	protected static Logger logger = LoggerFactory.getLogger(ObjectExtractor.class);

	public final static String partName = strings[3];

	private OleHeader header;

	private ByteSlice data;

	@Override
	public ByteArrayOutputStream toOutputStream() throws OLEException {

		throw new UnsupportedOperationException(strings[6]);
	}

	public static ObjectExtractor fromFileSystem(POIFSFileSystem fs ) throws  FileNotFoundException, OLEException {

		try {
			return fromDirectory(fs.getRoot() );
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public static ObjectExtractor fromDirectory(DirectoryNode dn ) throws OLEException, FileNotFoundException {

		try {
			DocumentEntry contentsProperty = null;
			contentsProperty = (DocumentEntry) dn.getEntry(strings[1]);

			byte[] bytes = new byte[contentsProperty.getSize()];
			try (DocumentInputStream dis = dn.createDocumentInputStream(contentsProperty )) {
				dis.read(bytes);
			}

			return new ObjectExtractor(bytes);

		} 
		catch (FileNotFoundException e) {
			logger.warn(e.getMessage());
			throw e;
		} 
		catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public ObjectExtractor(byte[] blob) throws OLEException  {


		header = new OleHeader(blob);
		System.out.println(strings[4] + header.getVersion());
		System.out.println(strings[7] + header.getSize());

		data = new ByteSlice(blob, 28 );
	}



	public static void main(String[] args) throws Exception {

		OleObjectBinaryPart part = (OleObjectBinaryPart)OpcPackage.load(new File( System.getProperty(strings[5]) + strings[9] )).getParts().get(new PartName(strings[0]));


		ObjectExtractor extractor = ObjectExtractor.fromFileSystem(part.getFs());

		try {
			FileUtils.writeByteArrayToFile(new File(System.getProperty(strings[2]) + strings[8]), extractor.data.getData());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Splits a packed string (each piece after the first is prefixed by its length) into decoded entries
	private static int unpack(String packed, int length, int index) {
		int pos = 0;
		while (true) {
			strings[index++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	// Strings are stored XOR-encoded with a repeating 7-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 76;
					break;
				case 4:
					key = 15;
					break;
				case 5:
					key = 118;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}

package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.docx4j.org.apache.poi.util.LittleEndianOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageHeader implements StreamWritable {

	private static final String[] strings = new String[3];

	static {
		unpack("1\u0007Jd0\t;\u0010\u000cK<,\t6\u0003\u001dG<\u0008g&Mv\t\u0002>\u000b\u0008g&Mv\t\u0002>\u000b", '\u0012');
	}

	protected static Logger logger = LoggerFactory.getLogger(PackageHeader.class);

	public final static String partName = strings[2];

	private short majorVersion;

	private short minorVersion;

	private short byteOrder;

	public static PackageHeader fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException {
		try {
			return fromDirectory(fs.getRoot());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public static PackageHeader fromDirectory(DirectoryNode dn) throws OLEException, FileNotFoundException {

		try {
			DocumentEntry contentsProperty = null;
			contentsProperty = (DocumentEntry) dn.getEntry(strings[1]);

			byte[] bytes = new byte[contentsProperty.getSize()];
			try (DocumentInputStream dis = dn.createDocumentInputStream(contentsProperty)) {
				dis.read(bytes);
			}

			return new PackageHeader(bytes);

		} catch (FileNotFoundException e) {
			logger.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public PackageHeader(byte[] blob) {

		if (blob.length != 6) {
			logger.error(strings[0] + blob.length);
		}

		int offset = 0;

		majorVersion = LittleEndian.getShort(blob, offset);
		offset += LittleEndian.SHORT_SIZE;
		minorVersion = LittleEndian.getShort(blob, offset);
		offset += LittleEndian.SHORT_SIZE;
		byteOrder = LittleEndian.getShort(blob, offset);
	}

	@Override
	public ByteArrayOutputStream toOutputStream() throws OLEException {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			LittleEndianOutputStream out = new LittleEndianOutputStream(baos);
			byte[] bytes = new byte[LittleEndian.SHORT_SIZE];

			LittleEndian.putShort(bytes, majorVersion);
			baos.write(bytes);

			LittleEndian.putShort(bytes, minorVersion);
			baos.write(bytes);

			LittleEndian.putShort(bytes, byteOrder);
			baos.write(bytes);

			return baos;

		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public void setCompressed(boolean isCompressed) {

		if (isCompressed) {
			majorVersion = 64;
			byteOrder = 0x0001;
		} else {
			majorVersion = 0;
			byteOrder = 0x000D;
		}
	}

	// Splits a packed string (each piece after the first is prefixed by its length) into decoded entries
	private static void unpack(String packed, int length) {
		int index = 0;
		int pos = 0;
		while (true) {
			strings[index++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return;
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
					key = 100;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 28;
					break;
				case 4:
					key = 64;
					break;
				case 5:
					key = 108;
					break;
				default:
					key = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}

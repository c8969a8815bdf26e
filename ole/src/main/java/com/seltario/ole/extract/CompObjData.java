package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;

/**
 * The object's CompObj stream: the 28-byte header that {@link com.seltario.ole.header.OleHeader}
 * reads (version, flags, byte order, then the size of what follows), the
 * user type, clipboard format and ProgID as length-prefixed ANSI strings,
 * then, when there is any, the length-prefixed data.
 */
public class CompObjData implements StreamWritable<CompObjData> {

	public static final String STREAM_NAME = "\u0001CompObj";

	private static final int HEADER_SIZE = 28;

	private static final Charset ANSI = Charset.forName("windows-1252");

	private final String userType;
	private final String progId;
	private final String clipFormat;
	private final byte[] data;

	public CompObjData(String userType, String progId, String clipFormat) {
		this(userType, progId, clipFormat, null);
	}

	public CompObjData(String userType, String progId, String clipFormat, byte[] data) {
		this.userType = userType;
		this.progId = progId;
		this.clipFormat = clipFormat;
		this.data = data;
	}

	@Override
	public ByteArrayOutputStream toOutputStream() throws OLEException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeString(body, userType);
		writeString(body, clipFormat);
		writeString(body, progId);
		if (data != null) {
			writeInt(body, data.length);
			body.write(data, 0, data.length);
		}
		byte[] header = new byte[HEADER_SIZE];
		LittleEndian.putShort(header, 0, (short) 1);
		LittleEndian.putInt(header, 2, 0x0A03FFFE);
		LittleEndian.putInt(header, 8, body.size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header, 0, HEADER_SIZE);
		out.write(body.toByteArray(), 0, body.size());
		return out;
	}

	/** Reads back the CompObj stream of the given file system. */
	public static CompObjData fromFileSystem(POIFSFileSystem fs) throws OLEException, IOException {
		InputStream is = fs.createDocumentInputStream(STREAM_NAME);
		byte[] bytes;
		try {
			bytes = IOUtils.toByteArray(is);
		} finally {
			is.close();
		}
		int[] pos = { HEADER_SIZE };
		String userType = readString(bytes, pos);
		String clipFormat = readString(bytes, pos);
		String progId = readString(bytes, pos);
		byte[] data = null;
		if (pos[0] + LittleEndian.INT_SIZE <= bytes.length) {
			int length = LittleEndian.getInt(bytes, pos[0]);
			data = new byte[length];
			System.arraycopy(bytes, pos[0] + LittleEndian.INT_SIZE, data, 0, length);
		}
		return new CompObjData(userType, progId, clipFormat, data);
	}

	// length (with the terminating null), the characters, a null; 0 for none
	private static void writeString(ByteArrayOutputStream out, String s) {
		if (s == null) {
			writeInt(out, 0);
			return;
		}
		byte[] chars = s.getBytes(ANSI);
		writeInt(out, chars.length + 1);
		out.write(chars, 0, chars.length);
		out.write(0);
	}

	private static String readString(byte[] bytes, int[] pos) {
		int length = LittleEndian.getInt(bytes, pos[0]);
		pos[0] += LittleEndian.INT_SIZE;
		if (length == 0) {
			return null;
		}
		String s = new String(bytes, pos[0], length - 1, ANSI);
		pos[0] += length;
		return s;
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		byte[] bytes = new byte[LittleEndian.INT_SIZE];
		LittleEndian.putInt(bytes, 0, value);
		out.write(bytes, 0, bytes.length);
	}
}

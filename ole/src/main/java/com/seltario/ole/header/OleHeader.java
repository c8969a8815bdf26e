package com.seltario.ole.header;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

public class OleHeader {
   
	private short version;
	private int   flags;
	
	private short byteOrder;
	private int   size;
	private int firstSector;
	private int fatCount;
	private int dirStart;
	private int   miniFatStart;
	
	private static final String headerError = decode("J\\ZKgt\u000caumK|y\u0002wdz\u0019/e\u0005d~?Y71\u000f|dz\u0018");
	
	public OleHeader( byte[] blob ) throws OLEException  {

		if ( blob.length < 28 ) {
			throw new OLEException( headerError);
		} 
		
		int offset = 0;

		
		version = LittleEndian.getShort(blob, offset);
		offset += LittleEndian.SHORT_SIZE;

		
		flags = LittleEndian.getInt(blob, offset);
		offset += LittleEndian.INT_SIZE;

		
		byteOrder = LittleEndian.getShort(blob, offset);
		offset += LittleEndian.SHORT_SIZE;

		size = LittleEndian.getInt(blob, offset);
		offset += LittleEndian.INT_SIZE;

		firstSector = LittleEndian.getInt(blob, offset);
		offset += LittleEndian.INT_SIZE;

		fatCount = LittleEndian.getInt(blob, offset);
		offset += LittleEndian.INT_SIZE;

		dirStart = LittleEndian.getInt(blob, offset);
		offset += LittleEndian.INT_SIZE;

		miniFatStart = LittleEndian.getInt(blob, offset);
		offset += LittleEndian.INT_SIZE;
	} 
	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	// Strings are stored XOR-encoded with a repeating 7-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 107;
					break;
				case 4:
					key = 15;
					break;
				case 5:
					key = 17;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}

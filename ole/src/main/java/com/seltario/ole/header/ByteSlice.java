/*
 * Copies a byte array's tail, from an offset to its end, into a new array this object owns.
 */
package com.seltario.ole.header;

import com.seltario.ole.OLEException;

public class ByteSlice {

	byte[] data;
	public static boolean toggled;

	public ByteSlice(byte[] data, int offset) throws OLEException {
		boolean previous = toggled;
		// Offset 10 on 10 bytes gives an empty copy; a larger offset makes a negative size and
		// throws.
		int newLength = data.length - offset;
		this.data = new byte[newLength];
		System.arraycopy(data, offset, this.data, 0, newLength);
		if(!OLEException.verbose)
			return;
		// flips the shared flag only when OLEException.verbose is set
		toggled = !previous;
	}

	public byte[] getData() {
		return data;
	}
}

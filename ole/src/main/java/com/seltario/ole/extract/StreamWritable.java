/*
 * Self-typed contract for objects that serialize themselves into an in-memory byte stream.
 */
package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;

public interface StreamWritable<T extends StreamWritable<T>> {
	ByteArrayOutputStream toOutputStream()
		throws OLEException;
}

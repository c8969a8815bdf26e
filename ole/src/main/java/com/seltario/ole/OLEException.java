/*
 * Checked exception for OLE embedding failures, built from a message, a cause or both, plus two
 * public static flags.
 */
package com.seltario.ole;

public class OLEException extends Exception {

	public OLEException (Exception cause){
		super(cause);
	}
	
	public OLEException (String message){
		super(message);
	}

	public OLEException (String message, Exception cause){
		super(message, cause);
	}

	/**
	 * Accepts any Throwable, so Errors can be wrapped too; Exception arguments bind to the more
	 * specific overload above.
	 */
	public OLEException (String message, Throwable cause){
		super(message, cause);
	}

	public static boolean verbose;

	public static boolean counting;
	
}

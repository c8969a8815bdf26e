package com.seltario.merge;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;

/**
 * Registers the content type of a part just put into a package, so that the
 * saved package is valid.
 */
public class PartRegistrar {

	/**
	 * Call only after the part has its final name, since the override is keyed by the part's URI
	 * at the time of the call.
	 */
	public static void register(WordprocessingMLPackage wmlp, Part part) {
		wmlp.getContentTypeManager().addOverrideContentType(
				part.getPartName().getURI(), part.getContentType());
	}
}

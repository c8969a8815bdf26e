package com.seltario.merge;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;

/**
 * Gives a copied part, not yet in a package, its new name.
 */
public class PartRenamer {

	/**
	 * Rename before the part joins a package, so it is registered under this name.
	 */
	public static void rename(Part part, PartName newName) {
		part.setPartName(newName);
	}
}

package com.seltario.merge;

import org.docx4j.XmlUtils;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart.AddPartBehaviour;
import org.w3c.dom.Document;

/**
 * Copies parts: a copy is a new part of the same kind, name and content type,
 * holding its own copy of the content, not yet in any package.
 */
public class PartCopier {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Part copy(JaxbXmlPart part) throws Docx4JException {
		JaxbXmlPart copy = (JaxbXmlPart) newPart(part);
		copy.setJAXBContext(part.getJAXBContext());
		// The content is deep-copied through the source's JAXB context, so edits to the copy leave
		// the source content tree untouched.
		copy.setJaxbElement(XmlUtils.deepCopy(part.getContents(), part.getJAXBContext()));
		return copy;
	}

	public static Part copy(BinaryPart part) throws Docx4JException {
		BinaryPart copy = (BinaryPart) newPart(part);
		copy.setBinaryData(part.getBytes());
		return copy;
	}

	public static Part copy(CustomXmlDataStoragePart part) throws Docx4JException {
		CustomXmlDataStoragePart copy = (CustomXmlDataStoragePart) newPart(part);
		CustomXmlDataStorage data = part.getData().factory();
		// cloneNode(true) copies the whole DOM subtree, so the copy's document is independent of
		// the source's.
		data.setDocument((Document) part.getData().getDocument().cloneNode(true));
		copy.setData(data);
		return copy;
	}

	public static Part copy(XmlPart part) throws Docx4JException {
		XmlPart copy = (XmlPart) newPart(part);
		copy.setDocument((Document) part.getDocument().cloneNode(true));
		return copy;
	}

	/**
	 * Overload resolution sends this to copy(XmlPart); copyImagePart likewise reaches
	 * copy(BinaryPart).
	 */
	public static Part copyXmlPart(DefaultXmlPart part) throws Docx4JException {
		return copy(part);
	}

	public static Part copyImagePart(BinaryPartAbstractImage part) throws Docx4JException {
		return copy(part);
	}

	/**
	 * Adds the copy to the target package as a target of targetPart,
	 * under a fresh name when its name is taken.
	 */
	public void attachPart(Part newPart, WordprocessingMLPackage targetPackage, Part targetPart)
			throws Docx4JException {
		targetPart.addTargetPart(newPart, AddPartBehaviour.RENAME_IF_NAME_EXISTS);
	}

	// A new, empty part of the same class, name, content type and relationship type
	private static Part newPart(Part part) throws Docx4JException {
		Part copy;
		try {
			try {
				// Parts are created through the PartName constructor when the class has one;
				// otherwise the no-argument constructor is used and the name is set afterwards.
				copy = part.getClass().getConstructor(PartName.class).newInstance(part.getPartName());
			} catch (NoSuchMethodException e) {
				copy = part.getClass().getConstructor().newInstance();
				copy.setPartName(part.getPartName());
			}
		} catch (ReflectiveOperationException e) {
			// Any reflective failure, including a missing no-argument constructor, surfaces as
			// Docx4JException with the original cause attached.
			throw new Docx4JException(e.getMessage(), e);
		}
		copy.setContentType(new ContentType(part.getContentType()));
		copy.setRelationshipType(part.getRelationshipType());
		return copy;
	}
}

package com.seltario.ole;

import com.seltario.ole.sheet.OleObjectBuilder;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

/**
 * Base of the .docx OLE helpers: builds the run holding an object's w:object.
 */
public class DocumentOleHelper {

	private static final ObjectFactory wmlFactory = new ObjectFactory();

	protected WordprocessingMLPackage wordprocessingMLPackage;

	protected MainDocumentPart mainDocumentPart;

	/** Set while an object run is being built; reset by the caller after each insert. */
	protected boolean dirty;

	public DocumentOleHelper(WordprocessingMLPackage wordprocessingMLPackage) {
		this.wordprocessingMLPackage = wordprocessingMLPackage;
		this.mainDocumentPart = wordprocessingMLPackage.getMainDocumentPart();
	}

	/**
	 * The run holding the w:object for an object whose OLE part (or link) is
	 * the target of oleRelationship, previewed by the image imageId.
	 */
	protected R createOleObject(EmbeddingType type, String style, boolean isLink,
			Relationship oleRelationship, String imageId, boolean showAsIcon) throws OLEException {
		// Set before the object is built, so it stays true even when building throws.
		dirty = true;
		JAXBElement<CTObject> object = OleObjectBuilder.createObject(true, type,
				oleRelationship.getId(), style, imageId, showAsIcon);
		// For a link, every o:OLEObject in the w:object is switched to the link type; the other
		// elements are left as built.
		if (isLink) {
			for (Object o : object.getValue().getAnyAndAny()) {
				Object unwrapped = XmlUtils.unwrap(o);
				if (unwrapped instanceof CTOLEObject) {
					((CTOLEObject) unwrapped).setType(STOLEType.LINK);
				}
			}
		}
		R run = wmlFactory.createR();
		run.getContent().add(object);
		return run;
	}

	/**
	 * Puts the object's run in a new paragraph at the given body index,
	 * appended when the index is negative or past the end.
	 */
	protected void createOleObject(int index, EmbeddingType type, String style, boolean isLink,
			Relationship oleRelationship, String imageId, boolean showAsIcon) throws OLEException {
		P p = wmlFactory.createP();
		p.getContent().add(createOleObject(type, style, isLink, oleRelationship, imageId, showAsIcon));
		List<Object> body = mainDocumentPart.getContent();
		// With 3 body elements, index 5 or -1 appends at position 3; index 3 goes to the same
		// place through add(index, p).
		if (index < 0 || index > body.size()) {
			body.add(p);
		} else {
			body.add(index, p);
		}
	}
}

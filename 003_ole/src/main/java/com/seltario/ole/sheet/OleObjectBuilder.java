package com.seltario.ole.sheet;

import com.seltario.ole.EmbeddingType;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.root.Xml;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.Workbook;

/**
 * Builds what a worksheet's OLE object needs: the VML shape of its preview in
 * the sheet's legacy drawing, its oleObject element and, for a link, the
 * workbook's external link.
 */
public class OleObjectBuilder {

	private static final ObjectFactory smlFactory = Context.getsmlObjectFactory();

	private static final String NAMESPACES = " xmlns:v=\"urn:schemas-microsoft-com:vml\""
			+ " xmlns:o=\"urn:schemas-microsoft-com:office:office\""
			+ " xmlns:x=\"urn:schemas-microsoft-com:office:excel\"";

	private static final String SHAPETYPE = "<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\""
			+ " o:preferrelative=\"t\" path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">"
			+ "<v:stroke joinstyle=\"miter\"/><v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>"
			+ "<o:lock v:ext=\"edit\" aspectratio=\"t\"/></v:shapetype>";

	private final long sheetId;

	private long shapeId;

	public OleObjectBuilder(long sheetId) {
		this.sheetId = sheetId;
	}

	/** Writes a new VML drawing holding the preview's shape. */
	public void setVmlPartContent(VMLPart vmlPart, String imageRelId, int[] anchor, String title)
			throws JAXBException {
		shapeId = sheetId * 1024 + 1;
		vmlPart.setJaxbElement((Xml) XmlUtils.unmarshalString("<xml" + NAMESPACES + ">"
				+ "<o:shapelayout v:ext=\"edit\"><o:idmap v:ext=\"edit\" data=\"" + sheetId + "\"/></o:shapelayout>"
				+ SHAPETYPE + shape(imageRelId, anchor, title) + "</xml>"));
	}

	/**
	 * Adds the preview's shape, with an id new to the drawing, to an existing VML drawing,
	 * and the picture shapetype it refers to where the drawing has none.
	 */
	public void appendVmlShape(VMLPart vmlPart, String imageRelId, int[] anchor, String title)
			throws JAXBException, Docx4JException {
		Xml xml = vmlPart.getContents();
		shapeId = sheetId * 1024 + 1;
		String shapetype = SHAPETYPE;
		for (Object o : xml.getAny()) {
			Object element = XmlUtils.unwrap(o);
			if (element instanceof CTShape) {
				shapeId++;
			} else if (element instanceof CTShapetype && "_x0000_t75".equals(((CTShapetype) element).getVmlId())) {
				shapetype = "";
			}
		}
		Xml shape = (Xml) XmlUtils.unmarshalString("<xml" + NAMESPACES + ">" + shapetype + shape(imageRelId, anchor, title) + "</xml>");
		xml.getAny().addAll(shape.getAny());
	}

	private String shape(String imageRelId, int[] anchor, String title) {
		StringBuilder anchorText = new StringBuilder();
		for (int i = 0; i < anchor.length; i++) {
			anchorText.append(i == 0 ? "" : ", ").append(anchor[i]);
		}
		return "<v:shape id=\"_x0000_s" + shapeId + "\" type=\"#_x0000_t75\" style=\"position:absolute;z-index:"
				+ (shapeId - sheetId * 1024) + "\" filled=\"t\" stroked=\"t\">"
				+ "<v:imagedata o:relid=\"" + imageRelId + "\" o:title=\"" + (title == null ? "" : title.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")) + "\"/>"
				+ "<x:ClientData ObjectType=\"Pict\"><x:SizeWithCells/><x:Anchor>" + anchorText
				+ "</x:Anchor><x:CF>Pict</x:CF><x:AutoPict/></x:ClientData></v:shape>";
	}

	/** The oleObject element of an embedded object, shown as an icon or as its content. */
	public CTOleObject createEmbeddedOleObject(EmbeddingType type, String relId, boolean showAsIcon) {
		CTOleObject oleObject = smlFactory.createCTOleObject();
		oleObject.setProgId(type.getProgId());
		oleObject.setDvAspect(showAsIcon ? STDvAspect.DVASPECT_ICON : STDvAspect.DVASPECT_CONTENT);
		oleObject.setShapeId(shapeId);
		oleObject.setId(relId);
		return oleObject;
	}

	/** The oleObject element of an object linked through the workbook's external link of that index. */
	public CTOleObject createLinkedOleObject(String progId, int externalLinkIndex) {
		CTOleObject oleObject = smlFactory.createCTOleObject();
		oleObject.setProgId(progId);
		oleObject.setShapeId(shapeId);
		oleObject.setLink("[" + externalLinkIndex + "]!''''");
		return oleObject;
	}

	/**
	 * Adds to the workbook an external link part whose oleLink refers, through
	 * an External relationship, to the target file.
	 *
	 * @return the 1-based index of its external reference in the workbook
	 */
	public static int addExternalLink(WorkbookPart workbookPart, String target, String progId)
			throws Docx4JException {
		ExternalLinkPart linkPart = new ExternalLinkPart();
		Relationship linkRel = workbookPart.addTargetPart(linkPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

		Relationship fileRel = new org.docx4j.relationships.ObjectFactory().createRelationship();
		fileRel.setType(Namespaces.OLE_OBJECT);
		fileRel.setTarget(target);
		fileRel.setTargetMode("External");
		linkPart.getRelationshipsPart(true).addRelationship(fileRel);

		CTOleLink oleLink = smlFactory.createCTOleLink();
		oleLink.setId(fileRel.getId());
		oleLink.setProgId(progId);
		CTExternalLink externalLink = smlFactory.createCTExternalLink();
		externalLink.setOleLink(oleLink);
		linkPart.setJaxbElement(smlFactory.createExternalLink(externalLink));

		Workbook workbook = workbookPart.getContents();
		CTExternalReferences references = workbook.getExternalReferences();
		if (references == null) {
			references = smlFactory.createCTExternalReferences();
			workbook.setExternalReferences(references);
		}
		CTExternalReference reference = smlFactory.createCTExternalReference();
		reference.setId(linkRel.getId());
		references.getExternalReference().add(reference);
		return references.getExternalReference().size();
	}
}

package com.seltario.ole.sheet;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Random;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.vml.root.Xml;
import org.docx4j.wml.CTObject;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.Workbook;

/**
 * Builds what a worksheet's OLE object needs: the VML shape of its preview in
 * the sheet's legacy drawing, its oleObject element and, for a link, the
 * workbook's external link; and the w:object of an OLE object in a .docx.
 */
public class OleObjectBuilder {

	private static final org.xlsx4j.sml.ObjectFactory smlFactory = Context.getsmlObjectFactory();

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

	// ObjectFactories
	static final ObjectFactory			vmlFactory			= new ObjectFactory();
	static final org.docx4j.vml.officedrawing.ObjectFactory	officeDrawingFactory	= new org.docx4j.vml.officedrawing.ObjectFactory();

	static final Random					random				= new Random();

	private static final String[]	strings;

	static {
		// Decode the string table: segments of encoded characters, each XORed with a repeating 7-value key;
		// the first segment is 11 characters long, every later one is preceded by its length.
		final String encoded = "\u0005(vs\u0010Miy\u00039v\u0008y\u000f>s\u0010M\u0006O\u02fe\u001a\u000140H\u001c)C\u0003w3E]!K\u001b`0\u001a\u000bd\u0004\u0002|-\u001a\u000e:N\u0012c\"SP4O\u0014|,S\u0012?RZm,MG/K\u001b,cX\u00105H\u00044,\u001d_,T\u001940C\u0015<K\u0016}nM\u0014:T\u0018},F\ttE\u0018cyO\u001b?O\u0014kyO\u001b?O\u0014ka\u0000\u0014=\u001bUQ;\u0010Mi\u0016(zt\u0015_yE\u0018a1D\u000e0\\\u00123a\u0012Lo\u0016G\"q\u0011Ki\u0016U.,\u001a\u000e)RJ,t\u0015_yIM~1E\u001b<T\u0005k/A\t0P\u00123aT_yV\u0016z+\u001d_4fCNvL=mfF?\u0003\u0019=h\u001777\u0003\u0015\u0005<\u0004Wh*L\u0011<BJ,%\u0002]*R\u0005a(E\u0019d\u0004\u0011,}\u001c\u000bcU\u0003|,K\u0018yL\u0018g-S\t J\u00123aM\u0014-C\u0005,l\u001eA/\u001c\u0011a1M\u00085G\u00040\u007fVG?\u0006\u0012\u007f-\u001d_0@Wb*N\u0018\u001dT\u0016y-\u0000\r0^\u0012b\u000fI\u0013<q\u001ej7H]i\u0004X0\u007fVG?\u0006\u0012\u007f-\u001d_*S\u001a.\u0003\u0010]h\u0006G,l\u001eA/\u001c\u0011.&Q\u0013d\u0004\u0004{.\u0000My\u0016WNr\u0002Rg\u001a\u00014%\u0000\u0018(HJ,3R\u0012=\u00067<c\u0011]k\u0004X0\u007fVG?\u0006\u0012\u007f-\u001d_)T\u0018jc`Ny\u0014F8s\u0010])O\u000fk/w\u0014=R\u001f,l\u001eA/\u001c\u0011.&Q\u0013d\u0004\u0007|,D]\u0019\u0015W<r\u0016Mi\u0006\u0007g;E\u0011\u0011C\u001ei+T_v\u0018KxyF]<W\u00193aS\u00084\u00067>c\u0010]h\u0004X0\u007fVG?\u0006\u0012\u007f-\u001d_)T\u0018jc`Ky\u0017W<a\u000fCePMhcE\u000c7\u001bU~1O\u0019yf@.q\u0011Ki\u0016W~*X\u00185q\u001ej7H_v\u0018KxyF]<W\u00193aS\u00084\u000676c\u0012Lo\u0016G.s\u0002Rg\u001a\u00014%\u0000\u0018(HJ,3R\u0012=\u000679c\u0012Lo\u0016G.3I\u0005<J?k*G\u0015-\u0004X0\u007fVG?\u0006\u0012\u007f-\u001d_*S\u001a.\u0003\u0011My\u0014F8s\u0010]i\u0004X0\u007f\u000f\u000bc@\u0018|.U\u00118UI25\u001a\r8R\u001f.,\u001a\u0018!R\u0005{0I\u00127I\u001c3aF_yA\u0005o'I\u00187R\u0004f\"P\u00186MJ,7\u0002]6\u001c\u0014a-N\u0018:R\u0003w3E@{T\u0012m7\u0002Rg\u001a\u00184/O\u001e2\u0006\u00014&X\td\u0004\u0012j*T_yG\u0004~&C\t+G\u0003g,\u001d_-\u0004X0\u007f\u000f\u000bcU\u001fo3E\t V\u00120";
		final String[] decoded = new String[3];
		int count = 0;
		int segmentLength = 11;
		int position = -1;
		while (true) {
			position++;
			final char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int key;
				switch (i % 7) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 67;
					break;
				case 4:
					key = 32;
					break;
				case 5:
					key = 125;
					break;
				default:
					key = 89;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= encoded.length()) {
				break;
			}
			segmentLength = encoded.charAt(position);
		}
		strings = decoded;
	}

	/**
	 * Create an object, an OLE object in a package part
	 * @param newObject
	 *            - if true, the shape type definition is added to the object as well
	 * @param type
	 *            - an EmbeddingType enumeration entry
	 */
	public static JAXBElement<CTObject> createObject(final boolean newObject, final EmbeddingType type, final String relId, final String style, final boolean showAsIcon) throws OLEException {
		return createObject(newObject, type, relId, style, null, showAsIcon);
	}

	public static JAXBElement<CTObject> createObject(final boolean newObject, final EmbeddingType type, final String relId, final String style, final String imageId, final boolean showAsIcon) throws OLEException {
		return createObject( newObject, type.getProgId(), relId, style, imageId, showAsIcon);
	}
	
	private static JAXBElement<CTObject> createObject(final boolean newObject, 
			final String progId, final String relId, final String style, final String imageId,  final boolean showAsIcon) throws OLEException {
		final org.docx4j.wml.ObjectFactory factory = new org.docx4j.wml.ObjectFactory();
		final CTObject object = factory.createCTObject();
		final JAXBElement<CTObject> wrappedObject = factory.createRObject(object);

		if (newObject) {
			try {
				object.getAnyAndAny().add(unmarshalShapeType());
			} catch (JAXBException e) {
				throw new OLEException(e);
			}
		}

		// VML shape holding the preview image
		final CTShape shape = createShape(style, imageId);
		final String shapeId = shape.getVmlId();

		final JAXBElement<CTShape> wrappedShape = vmlFactory.createShape(shape);
		object.getAnyAndAny().add(wrappedShape);


		// OLE object referring to the shape and to the embedded part
		final JAXBElement<CTOLEObject> oleObject = officeDrawingFactory.createOLEObject(createOleObject(shapeId, progId, relId, showAsIcon));
		object.getAnyAndAny().add(oleObject);

		return wrappedObject;
	}

	private static CTOLEObject createOleObject(final String shapeID, final String progId, final String relId, final boolean showAsIcon) {
		final CTOLEObject oleObject = officeDrawingFactory.createCTOLEObject();

		if (showAsIcon) {
			oleObject.setDrawAspect(STOLEDrawAspect.ICON);
		} else {
			oleObject.setDrawAspect(STOLEDrawAspect.CONTENT);
		}

		oleObject.setObjectID("" + random.nextInt(Integer.MAX_VALUE));
		oleObject.setProgID(progId);
		oleObject.setShapeID(shapeID);
		oleObject.setId(relId);
		oleObject.setType(STOLEType.EMBED);


		return oleObject;
	}

	private static JAXBElement<CTShapetype> unmarshalShapeType() throws JAXBException {
		return (JAXBElement<CTShapetype>) XmlUtils.unmarshalString(strings[2]);
	}

	private static CTShape createShape(final String style, final String imageId) {
		final CTShape shape = vmlFactory.createCTShape();
		shape.setStyle(style);
		shape.setVmlId(strings[1] + random.nextInt(Integer.MAX_VALUE));
		shape.setHralign(STHrAlign.LEFT);
		shape.setInsetmode(STInsetMode.CUSTOM);
		shape.setConnectortype(STConnectorType.STRAIGHT);
		shape.setOle("");

		final CTImageData imageData = vmlFactory.createCTImageData();
		final JAXBElement<CTImageData> data = vmlFactory.createImagedata(imageData);
		shape.getPathOrFormulasOrHandles().add(data);
		imageData.setTitle("");
		imageData.setId(imageId);
		shape.setType(strings[0]);

		return shape;
	}
}

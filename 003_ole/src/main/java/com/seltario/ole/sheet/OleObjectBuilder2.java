package com.seltario.ole.sheet;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Random;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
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
import org.docx4j.wml.CTObject;

public class OleObjectBuilder2 {

	// ObjectFactories
	static final ObjectFactory			vmlFactory			= new ObjectFactory();
	static final org.docx4j.vml.officedrawing.ObjectFactory	officeDrawingFactory	= new org.docx4j.vml.officedrawing.ObjectFactory();

	static final Random					random				= new Random();

	private static final String[]	strings;

	static {
		// Decode the string table: segments of encoded characters, each XORed with a repeating 7-value key;
		// the first segment is 11 characters long, every later one is preceded by its length.
		final String encoded = "";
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
	public static JAXBElement<CTObject> createObject(final boolean newObject, final EmbeddingType type, final String path, final String width, final boolean showAsIcon) throws OLEException {
		return createObject(newObject, type, path, width, null, showAsIcon);
	}

	public static JAXBElement<CTObject> createObject(final boolean newObject, final EmbeddingType type, final String path, final String width, final String physicalPath, final boolean showAsIcon) throws OLEException {
		return createObject( newObject, type.getProgId(), path, width, physicalPath, showAsIcon);
	}
	
	private static JAXBElement<CTObject> createObject(final boolean newObject, 
			final String progamId, final String path, final String width, final String physicalPath,  final boolean showAsIcon) throws OLEException {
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
		final CTShape shape = createShape(physicalPath, width);
		final String shapeId = shape.getVmlId();

		final JAXBElement<CTShape> wrappedShape = vmlFactory.createShape(shape);
		object.getAnyAndAny().add(wrappedShape);


		// OLE object referring to the shape and to the embedded part
		final JAXBElement<CTOLEObject> oleObject = officeDrawingFactory.createOLEObject(createOleObject(shapeId, progamId, path, showAsIcon));
		object.getAnyAndAny().add(oleObject);

		return wrappedObject;
	}

	private static CTOLEObject createOleObject(final String shapeID, final String progamId, final String path, final boolean showAsIcon) {
		final CTOLEObject oleObject = officeDrawingFactory.createCTOLEObject();

		if (showAsIcon) {
			oleObject.setDrawAspect(STOLEDrawAspect.ICON);
		} else {
			oleObject.setDrawAspect(STOLEDrawAspect.CONTENT);
		}

		oleObject.setObjectID("" + random.nextInt(Integer.MAX_VALUE));
		oleObject.setProgID(progamId);
		oleObject.setShapeID(shapeID);
		oleObject.setId(path);
		oleObject.setType(STOLEType.EMBED);


		return oleObject;
	}

	private static JAXBElement<CTShapetype> unmarshalShapeType() throws JAXBException {
		final String shapeTypeDefinition = strings[2];
		return (JAXBElement<CTShapetype>) XmlUtils.unmarshalString(shapeTypeDefinition);
	}

	private static CTShape createShape(final String style, final String rid) {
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
		imageData.setId(rid);
		shape.setType(strings[0]);

		return shape;
	}

}

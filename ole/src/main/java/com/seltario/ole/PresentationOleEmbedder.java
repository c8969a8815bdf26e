package com.seltario.ole;

import com.seltario.ole.sheet.OleShapeBuilder;

import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for embedding objects into slides and positioning
 * them.
 *
 */
public class PresentationOleEmbedder {

	private static final String[] MESSAGES;

	// Message texts are stored encoded and decoded once at class load.
	static {
		String[] decoded = new String[9];
		int count = 0;
		String encoded = "\u000bp*c\u0012\u0004<4y(&B\r>,8!,B\u0015-:k*-\u0016\u0004+6w!c\u0012\u0004-+#\u007fq<c\u000c\n+\u007fl'&B\u0011>-\u007f*7B\n9\u007fj*/\u0003\u001160v<+\u000b\u0015\u007f\u001dph?7M\u0001->o&-\u0005\u0016p)u#\u0007\u0010\u0004(6v(rL\u001323\u001dph?7M\u0001->o&-\u0005\u0016p)u#\u0007\u0010\u0004(6v(rL\u001323\u001f\u007fp.0B\u000b0\u007fk#'+\u0001\u007f9w=c\u0010\u00003>l&,\u000c\u001676ho";
		int encodedLength = "\u000bp*c\u0012\u0004<4y(&B\r>,8!,B\u0015-:k*-\u0016\u0004+6w!c\u0012\u0004-+#\u007fq<c\u000c\n+\u007fl'&B\u0011>-\u007f*7B\n9\u007fj*/\u0003\u001160v<+\u000b\u0015\u007f\u001dph?7M\u0001->o&-\u0005\u0016p)u#\u0007\u0010\u0004(6v(rL\u001323\u001dph?7M\u0001->o&-\u0005\u0016p)u#\u0007\u0010\u0004(6v(rL\u001323\u001f\u007fp.0B\u000b0\u007fk#'+\u0001\u007f9w=c\u0010\u00003>l&,\u000c\u001676ho".length();
		char chunkLength = '$';
		int offset = -1;
		boolean secondSource = false;
		while (true) {
			offset++;
			decoded[count++] = decode(encoded.substring(offset, offset + chunkLength));
			offset += chunkLength;
			if (offset < encodedLength) {
				chunkLength = encoded.charAt(offset);
			} else if (!secondSource) {
				encoded = "7l;3XJp,{'&\u000f\u0004,qw?&\u000c\u001d23~ 1\u000f\u0004+,6 1\u0005J09~& \u0007!0<m\"&\u000c\u0011pm(\u007fuM\u0017:3y;*\r\u000b,7q?0M\u001323\\=\"\u0015\u000c18\u0006\u000ct&'\u0007EN7l;3XJp,{'&\u000f\u0004,qw?&\u000c\u001d23~ 1\u000f\u0004+,6 1\u0005J09~& \u0007!0<m\"&\u000c\u0011pm(\u007fuM\u0017:3y;*\r\u000b,7q?0M\u001323\\=\"\u0015\u000c18\u0006\u000ct&'\u0007E";
				encodedLength = "7l;3XJp,{'&\u000f\u0004,qw?&\u000c\u001d23~ 1\u000f\u0004+,6 1\u0005J09~& \u0007!0<m\"&\u000c\u0011pm(\u007fuM\u0017:3y;*\r\u000b,7q?0M\u001323\\=\"\u0015\u000c18\u0006\u000ct&'\u0007EN7l;3XJp,{'&\u000f\u0004,qw?&\u000c\u001d23~ 1\u000f\u0004+,6 1\u0005J09~& \u0007!0<m\"&\u000c\u0011pm(\u007fuM\u0017:3y;*\r\u000b,7q?0M\u001323\\=\"\u0015\u000c18\u0006\u000ct&'\u0007E".length();
				chunkLength = 'N';
				offset = -1;
				secondSource = true;
			} else {
				break;
			}
		}
		MESSAGES = decoded;
	}

	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 7) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 67;
					break;
				case 4:
					key = 98;
					break;
				case 5:
					key = 101;
					break;
				default:
					key = 95;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	protected static Logger logger = LoggerFactory.getLogger(PresentationOleEmbedder.class);

	static final org.pptx4j.pml.ObjectFactory pmlObjectFactory = Context.getpmlObjectFactory();

	static final ObjectFactory dmlObjectFactory = new ObjectFactory();

	public PresentationOleEmbedder(PresentationMLPackage pmlPackage) {
		this.presentationPackage = pmlPackage;
	}

	protected PresentationMLPackage presentationPackage;

	protected CTTransform2D transform;

	/**
	 * Get index in the document of the given slide
	 *
	 * @param slidePart
	 * @throws OLEException
	 */
	protected int getSlideIndex(SlidePart slidePart) throws OLEException {
		MainPresentationPart mpp = presentationPackage
				.getMainPresentationPart();

		if (mpp == null) {
			throw new OLEException(MESSAGES[0]);
		}

		/*
		 * The relationship (in
		 * ppt/_rels/presentation.xml.rels)
		 * whose target is this slide.
		 */
		org.docx4j.relationships.Relationship rel = slidePart
				.getSourceRelationships().get(0);
		// <p:sldId id="256" r:id="rId4"/>

		String relId = rel.getId();

		Relationship relationship_of_this_slide = mpp
				.getRelationshipsPart().getRelationshipByID(relId);
		// <Relationship Id="rId4" Type=".../slide"
		// Target="slides/slide1.xml"/>

		Part fromRel = mpp.getRelationshipsPart().getPart(
				relationship_of_this_slide);

		if (fromRel != slidePart) {
			throw new OLEException(MESSAGES[8] + slidePart.getPartName().getName() + MESSAGES[1] + relId);
		}

		// Now work out which slide
		int result = -1;
		int r = -1;

		try {
			for (Presentation.SldIdLst.SldId id : mpp.getContents()
					.getSldIdLst().getSldId()) {
				r++;

				if (id.getRid().equals(relId)) {
					result = r;
					break;
				}
			}
		} catch (Exception e) {
			throw new OLEException(e);
		}
		if (result != -1) {
			return result;
		} else {
			throw new OLEException(MESSAGES[6] + slidePart.getPartName().getName() + MESSAGES[4] + relId);
		}
	}

	protected String vmlRelationshipId = null;

	/**
	 * @param slidePart
	 * @param imageTransform
	 * @throws InvalidFormatException
	 * @throws Exception
	 */
	protected void embedPreviewImage(OleShapeBuilder oleShapeBuilder,
			SlidePart slidePart, CTTransform2D imageTransform,
			byte[] previewImageBytes, String imageFilename)
			throws InvalidFormatException, Exception, OLEException {
		// If there is a VMLPart with an image, set relId to be the 
		// relationship of that part; then add the shape.
		RelationshipsPart rp = slidePart.getRelationshipsPart(true);

		Relationship r = rp
				.getRelationshipByType(MESSAGES[7]);
		if (r != null) {
			// Use the VML already in the part

			// The target we want
			VMLPart vp = (VMLPart) slidePart.getRelationshipsPart(false).getPart(r);

			org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage image 
				= BinaryPartAbstractImage
				.createImagePart(presentationPackage, vp, previewImageBytes,
						imageFilename);
			vmlRelationshipId = image.getSourceRelationship().getId();
			
			oleShapeBuilder.appendVmlShape(vp, vmlRelationshipId, imageTransform);

			Relationship imageRelationship = slidePart.addTargetPart(image);
			slideRelationshipId = imageRelationship.getId();

		} else {

			// Add a new VMLPart	
			VMLPart vp = new VMLPart(new PartName(MESSAGES[3]));

			slidePart.addTargetPart(vp, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage image 
				= BinaryPartAbstractImage
				.createImagePart(presentationPackage, vp, previewImageBytes,
						imageFilename);
					
			vmlRelationshipId = image.getSourceRelationship().getId();
			oleShapeBuilder
					.setVmlPartContent(vp, vmlRelationshipId, imageTransform);

			Relationship imageRelationship = slidePart.addTargetPart(image);
			slideRelationshipId = imageRelationship.getId();
		}
	}	
	
	protected String slideRelationshipId = null;

	/**
	 * @param slidePart
	 * @param imageWidthEMU
	 * @param imageHeightEMU
	 * @param imageBytes
	 * @throws InvalidFormatException
	 * @throws Exception
	 */
	protected CTTransform2D embedImageSized(OleShapeBuilder oleShapeBuilder,
			SlidePart slidePart, int imageWidthEMU, int imageHeightEMU,
			byte[] imageBytes) throws InvalidFormatException, Exception,
			OLEException {

		// If there is a VMLPart with an image, set relId to be the 
		// relationship of that part; then add the shape.
		RelationshipsPart rp = slidePart.getRelationshipsPart(true);

		Relationship r = rp
				.getRelationshipByType(MESSAGES[5]);
		if (r != null) {
			// Use the VML already in the part

			// The target we want
			VMLPart vp = (VMLPart) slidePart.getRelationshipsPart(false).getPart(r);

			org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage image 
				= BinaryPartAbstractImage.createImagePart(
					presentationPackage, vp, imageBytes);
			
			vmlRelationshipId = image.getSourceRelationship().getId();

			// Now set its size
			CTTransform2D xfrm = OleShapeBuilder.createTransformForImage(image, imageWidthEMU, imageHeightEMU);

			// Now use it
			oleShapeBuilder.appendVmlShape(vp, vmlRelationshipId, xfrm);

			// Add the image part to the slide part
			Relationship imageRelationship = slidePart.addTargetPart(image);
			slideRelationshipId = imageRelationship.getId();
			return xfrm;

		} else {

			// Add a new VMLPart	
			
			VMLPart vp = new VMLPart(new PartName(MESSAGES[2]));

			slidePart.addTargetPart(vp, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage image 
				= BinaryPartAbstractImage
				.createImagePart(presentationPackage, vp, imageBytes);
			
			vmlRelationshipId = image.getSourceRelationship().getId();

			// Now set its size
			CTTransform2D xfrm = OleShapeBuilder.createTransformForImage(image, imageWidthEMU, imageHeightEMU);

			// Now use it
			oleShapeBuilder.setVmlPartContent(vp, vmlRelationshipId, xfrm);

			Relationship imageRelationship = slidePart.addTargetPart(image);
			slideRelationshipId = imageRelationship.getId();

			return xfrm;
		}
	}

}

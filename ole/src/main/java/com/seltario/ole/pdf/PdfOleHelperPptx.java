/*
 * Adds PDF OLE objects to a presentation slide, either embedded as a binary part or linked by an
 * external relationship. Each public method first gets a preview image, rendered from the PDF
 * bytes or drawn as a placeholder icon with a caption. It then stores a shape transform, sized
 * from that image's width and height at 96 dpi and placed at top and left, in the inherited
 * transform field, and passes it to one of two private helpers. Both helpers add a relationship
 * and the preview image to the slide, then build an AlternateContent snippet and insert it into
 * the slide content.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbeddingManager;
import com.seltario.ole.PresentationOleEmbedder;
import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.sheet.OleShapeBuilder;

import java.io.IOException;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfOleHelperPptx extends PresentationOleEmbedder {

	protected static Logger logger = LoggerFactory.getLogger(PdfOleHelperPptx.class);

	public PdfOleHelperPptx(PresentationMLPackage p) {
		super(p);
	}

	/**
	 * Adds an embedded PDF object to the slide.
	 */
	private void addEmbeddedSlideObject(SlidePart part, CTTransform2D shapeTransform, byte[] oleDataBytes, 
			byte[] previewImageData, boolean isIcon, String previewImageDataMimeType) throws OLEException {
		
		try {
			
			// Add embedded object to slide
			OleObjectBinaryPart oleObjectBinaryPart = OleEmbeddingManager.createDefaultPart();
			// RENAME_IF_NAME_EXISTS lets several embedded PDFs on one slide coexist by giving each
			// new binary part a free name instead of clashing with an existing one.
			Relationship rel = part.addTargetPart(oleObjectBinaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			// Add OLE embedding type info
			OleEmbeddingManager oleEmbeddingManager = new OleEmbeddingManager(oleObjectBinaryPart);
			oleEmbeddingManager.setEmbeddingType(EmbeddingType.PDF);

			// Add the embedded bytes
			OleDocumentAccess.replaceDocument(oleObjectBinaryPart, oleDataBytes, isIcon);
			
			// The preview is rendered here only when the caller passed none; the shape transform
			// was already fixed by the caller, so an image generated here does not change the
			// shape's size.
			if (previewImageData==null) {
				PdfPreviewRenderer previewImage = new PdfPreviewRenderer(oleDataBytes);
				previewImageData = previewImage.renderPreview();
				previewImageDataMimeType = previewImage.getMimeType();
			}

			// The builder is bound to this slide's index, and the snippet is built after
			// embedPreviewImage, reading the inherited slideRelationshipId together with the new
			// part's relationship id.
			OleShapeBuilder oleShapeBuilder = new OleShapeBuilder(getSlideIndex(part));
			embedPreviewImage(oleShapeBuilder, part, shapeTransform, previewImageData, previewImageDataMimeType);

			// build the AlternateContent snippet
			AlternateContent oleSnippet = oleShapeBuilder.buildAlternateContent(
					EmbeddingType.PDF,  
					rel.getId(), slideRelationshipId, 
					shapeTransform, false, isIcon);

			OleShapeBuilder.insertAlternateContent(part.getContents(),
					oleSnippet, shapeTransform);

		} catch (OLEException e) {
			// An OLEException is logged and rethrown unchanged; any other exception is logged and
			// wrapped, so callers only ever see OLEException.
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}
	
	/*
	 * Embed
	 */	
	
	public void embed(SlidePart part, int top, int left, byte[] oleDataBytes) throws OLEException {
				
		// generate the preview image
		PdfPreviewRenderer previewImage = new PdfPreviewRenderer(oleDataBytes);		 

		// One renderer supplies the image bytes, the pixel size used for the transform and the
		// MIME type, so all three describe the same picture.
		byte[] previewImageData = previewImage.renderPreview(); // we'll embed images as png
		
		// work out transform
		transform
			= OleShapeBuilder.createTransformForSize(
					top, left, 
					new ImageSize(previewImage.getWidth(), previewImage.getHeight(), 96.0)); 
		
		String mimeType = previewImage.getMimeType();					
		
		// isIcon is false because the preview is a rendering of the PDF itself rather than an
		// icon.
		addEmbeddedSlideObject(part, transform, oleDataBytes, previewImageData, false, mimeType);
	}

	/*
	 * Use a PDF icon
	 */
	
	public void embedUsingIcon(SlidePart part, int top, int left, byte[] pdf, String caption) 
			throws OLEException {
		EmbeddingPlaceholderRenderer previewImage = new EmbeddingPlaceholderRenderer();
		byte[] previewImageBytes;
		try {
			previewImageBytes = previewImage.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			// A failure to draw the placeholder icon surfaces as an OLEException carrying
			// messages[1] and the original IOException as its cause.
			throw new OLEException(messages[1], e);
		}
		
		// work out transform
		transform
			= OleShapeBuilder.createTransformForSize(
					top, left, 
					new ImageSize(previewImage.getImageWidth(), previewImage.getImageHeight(), 96.0)); 
		
		String mimeType = previewImage.getContentType();					
		
		// isIcon is true, so the shape and the embedded part are marked as showing an icon.
		addEmbeddedSlideObject(part, transform, pdf, previewImageBytes, true, mimeType);
	}
	
	/**
	 * Adds a linked PDF object to the slide.
	 */
	private void addLinkedSlideObject(SlidePart part, CTTransform2D shapeTransform, 
			String externalPath, byte[] previewImageData, boolean isIcon, String previewImageDataMimeType) 
					throws OLEException {
		
		try {
			
			// Add external reference to linked object
			Relationship rel = new ObjectFactory().createRelationship();
			rel.setType(messages[3]);
			rel.setTarget(externalPath);
			// The relationship's type comes from messages[3] and its target mode from messages[0];
			// getRelationshipsPart(true) creates the slide's relationships part if it has none
			// yet.
			rel.setTargetMode(messages[0]);
			part.getRelationshipsPart(true).addRelationship(rel);

			OleShapeBuilder oleShapeBuilder = new OleShapeBuilder(getSlideIndex(part));
			embedPreviewImage(oleShapeBuilder, part, shapeTransform, previewImageData, previewImageDataMimeType);

			// build the AlternateContent snippet
			AlternateContent oleSnippet = oleShapeBuilder
					.buildAlternateContent(EmbeddingType.PDF,		
							rel.getId(), slideRelationshipId, 
							shapeTransform, true, isIcon);

			OleShapeBuilder.insertAlternateContent(
					part.getContents(), 
					oleSnippet, shapeTransform);			

		} catch (Exception e) {
			// Unlike addEmbeddedSlideObject, every exception here, including an OLEException, is
			// wrapped in a new OLEException.
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}
		
	}
	
	/*
	 * Link
	 */
	
	public void linkUsingIcon(SlidePart part, int top, int left, String targetURL, String caption) 
			throws OLEException {
		int flag = PdfPreviewRenderer.flag;
		EmbeddingPlaceholderRenderer previewImage = new EmbeddingPlaceholderRenderer();
		byte[] previewImageBytes;
		try {
			previewImageBytes = previewImage.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(messages[2], e);
		}
		
		// work out transform
		transform
			= OleShapeBuilder.createTransformForSize(
					top, left, 
					new ImageSize(previewImage.getImageWidth(), previewImage.getImageHeight(), 96.0)); 
		
		String mimeType = previewImage.getContentType();					
		
		addLinkedSlideObject(part, transform, targetURL, previewImageBytes, true, mimeType);
		if (OLEException.counting) {
			PdfPreviewRenderer.flag = flag + 1;
		}
	}
	
	/**
	 * The PDF bytes are only used to render the preview and size the shape; just targetURL is
	 * referenced from the slide.
	 */
	public void link(SlidePart part, int top, int left, String targetURL, byte[] oleDataBytes) 
			throws OLEException {
				
		// generate the preview image
		PdfPreviewRenderer previewImage = new PdfPreviewRenderer(oleDataBytes);		 

		byte[] previewImageData = previewImage.renderPreview(); // we'll embed images as png
		
		// work out transform
		transform
			= OleShapeBuilder.createTransformForSize(
					top, left, 
					new ImageSize(previewImage.getWidth(), previewImage.getHeight(), 96.0)); 
		
		String mimeType = previewImage.getMimeType();					
		
		addLinkedSlideObject(part, transform, targetURL, previewImageData, false, mimeType);
	}

	/**
	 * Filled once by the static initializer and read at fixed indexes; entries 0 and 3 feed the
	 * linked relationship, and 1 and 2 are exception messages.
	 */
	private static final String[] messages;

	static {
		// Both blocks write into these four slots in turn, so together they must yield at most
		// four chunks or the initializer throws.
		String[] decoded = new String[4];
		int count = 0;
		// two packed blocks, each a run of length-prefixed chunks
		String packed = "Ub,K.mi|";
		int packedLength = packed.length();
		// '\b' is 8, the whole length of this block: position goes from -1 to 0, substring(0, 8)
		// is decoded, position becomes 8, which is not below 8, so the block yields exactly one
		// entry.
		int chunkLength = '\b';
		int position = -1;
		while (true) {
			position++;
			decoded[count++] = decode(packed.substring(position, position + chunkLength));
			position += chunkLength;
			if (position >= packedLength) {
				break;
			}
			// The character after each chunk is the next chunk's length; the position++ at the top
			// of the loop then skips past that length character.
			chunkLength = packed.charAt(position);
		}
		packed = "Yy7@|qm~~=\\5mo0|9G0fl\u0015Yy7@|qm~~=\\5mo0|9G0flMxn,^f,'cy0K1b{>u(K2{e||7\\1b|c47\\;,gv|1M9Ggso5K2w'\"*h\u0018sqm|{,G3m{xs(]slduU:D9`|";
		packedLength = packed.length();
		chunkLength = '\u0015';
		position = -1;
		while (true) {
			position++;
			decoded[count++] = decode(packed.substring(position, position + chunkLength));
			position += chunkLength;
			if (position >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(position);
		}
		messages = decoded;
	}

	/**
	 * Each character is XORed with one of seven masks chosen by its index mod 7; the do-while
	 * touches chars[0] before testing the length, so a zero-length chunk would throw.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 16;
				break;
			case 1:
				mask = 26;
				break;
			case 2:
				mask = 88;
				break;
			case 3:
				mask = 46;
				break;
			case 4:
				mask = 92;
				break;
			case 5:
				mask = 3;
				break;
			default:
				mask = 8;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}

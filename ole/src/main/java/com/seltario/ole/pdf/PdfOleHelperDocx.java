package com.seltario.ole.pdf;

import com.seltario.ole.DocumentOleHelper;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbeddingManager;
import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.data.ImageStyleHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embed PDF to or link PDF from a .docx file
 * 
 *
 */
public class PdfOleHelperDocx
extends DocumentOleHelper {

	protected static Logger logger = LoggerFactory.getLogger(PdfOleHelperDocx.class);

	public PdfOleHelperDocx(WordprocessingMLPackage wordMLPackage) {
		super(wordMLPackage);
	}
	
	/*
	 * Embed
	 */
	
	public void embed(byte[] pdf, int appendIndex) 
			throws OLEException {
		PdfPreviewRenderer previewImage = new PdfPreviewRenderer(pdf);
		embedUsingImage(pdf, appendIndex, 
				previewImage.renderPreview(), 
				previewImage.getMimeType(), 
				previewImage.getDimensions());
	}
	
	/*
	 * Use a PDF icon
	 */
	
	public void embedUsingIcon(byte[] pdf, int appendIndex, String caption) 
			throws OLEException {
		EmbeddingPlaceholderRenderer previewImage = new EmbeddingPlaceholderRenderer();
		byte[] previewImageBytes;
		try {
			previewImageBytes = previewImage.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(messages[1], e);
		}
		
		this.insertOleObject(appendIndex, pdf, null, previewImageBytes,
				true, previewImage.getContentType(), previewImage.getDimensions());
	}
	
	/*
	 * Use your own image for preview
	 */
	
	public void embedUsingImage(byte[] pdf, int appendIndex, byte[] previewImageBytes)
			throws OLEException {
		embedUsingImage(pdf, appendIndex, previewImageBytes, null, null);
	}
	
	public void embedUsingImage(byte[] pdf, int appendIndex, 
			byte[] previewImageBytes, String previewImageMimeType, String previewImageDimensions)
					throws OLEException {
		
		if (previewImageBytes==null) {
			// no preview image, so autogenerate one
			PdfPreviewRenderer previewImage = new PdfPreviewRenderer(pdf);
			previewImageBytes = previewImage.renderPreview();
			previewImageMimeType=previewImage.getMimeType();
			previewImageDimensions=previewImage.getDimensions();
		}
		
		this.insertOleObject(appendIndex, pdf, null, previewImageBytes,
				false, previewImageMimeType, previewImageDimensions);
	}
	
	/*
	 * Link
	 */	
	@Deprecated
	public void linkFile(File pdfFile, String pdfUrl) throws OLEException {
		linkFile(pdfFile, pdfUrl, -1);
	}
	
	@Deprecated
	public void linkFile(File pdfFile, String pdfUrl, int appendIndex) throws OLEException {
		try {
			PdfPreviewRenderer previewImage = new PdfPreviewRenderer(FileUtils.readFileToByteArray(pdfFile));
			byte[] previewImageBytes =  previewImage.renderPreview();
			String previewImageMimeType = previewImage.getMimeType();
			String previewImageDimensions = previewImage.getDimensions();
			linkUsingImage(pdfUrl, appendIndex, previewImageBytes, previewImageMimeType, previewImageDimensions);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}
	
	public void link(int appendIndex, String targetURL, byte[] pdfData) throws OLEException {
		link(appendIndex, targetURL, pdfData, null);
	}

	public void link(int appendIndex, String targetURL, byte[] pdfData, String previewImageDimensions) throws OLEException {
		
		PdfPreviewRenderer previewImage = new PdfPreviewRenderer(pdfData);
		byte[] previewImageBytes =  previewImage.renderPreview();
		String previewImageMimeType = previewImage.getMimeType();
		if (previewImageDimensions == null) {
			previewImageDimensions = previewImage.getDimensions();
		}
		
		linkUsingImage(targetURL, appendIndex,
				previewImageBytes, previewImageMimeType, previewImageDimensions);
	}
	
	public void linkUsingIcon(String targetURL, int appendIndex, String caption)
			throws OLEException {
		EmbeddingPlaceholderRenderer previewImage = new EmbeddingPlaceholderRenderer();
		byte[] previewImageBytes;
		try {
			previewImageBytes = previewImage.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(messages[1], e);
		}
		
		this.insertOleObject(appendIndex, null, targetURL, previewImageBytes,
				true, previewImage.getContentType(), previewImage.getDimensions());
	}
	
	/*
	 * Use your own image so don't have to extract preview image from the PDF
	 */
	
	public void linkUsingImage(String targetURL, int appendIndex, byte[] previewImageBytes)
			throws OLEException {
		linkUsingImage(targetURL, appendIndex, previewImageBytes, null, null);
	}
	
	public void linkUsingImage(String targetURL, int appendIndex, 
			byte[] previewImageBytes, String previewImageMimeType, String previewImageDimensions)
					throws OLEException {
		
		this.insertOleObject(appendIndex, null, targetURL, previewImageBytes,
				false, previewImageMimeType, previewImageDimensions);
	}	
	
	/*
	 * Embed - standalone
	 */
	
	public R embed(byte[] pdf) 
			throws OLEException {
		PdfPreviewRenderer previewImage = new PdfPreviewRenderer(pdf);
		
		return embedUsingImage(pdf, 
				previewImage.renderPreview(), 
				previewImage.getMimeType(), 
				previewImage.getDimensions());

	}
	
	/*
	 * Use a PDF icon
	 */
	
	public R embedUsingIcon(byte[] pdf, String caption) 
			throws OLEException {
		EmbeddingPlaceholderRenderer previewImage = new EmbeddingPlaceholderRenderer();
		byte[] previewImageBytes;
		try {
			previewImageBytes = previewImage.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(messages[1], e);
		}
		
		return this.addOleObject(pdf, null, previewImageBytes,
				true, previewImage.getContentType(), previewImage.getDimensions());
	}
	
	/*
	 * Use your own image for preview
	 */
	
	public R embedUsingImage(byte[] pdf, byte[] previewImageBytes)
			throws OLEException {
		return embedUsingImage(pdf, previewImageBytes, null, null);
	}
	
	public R embedUsingImage(byte[] pdf, 
			byte[] previewImageBytes, 
			String previewImageMimeType, String previewImageDimensions)
					throws OLEException {
		
		if (previewImageBytes==null) {
			// no preview image, so autogenerate one
			PdfPreviewRenderer previewImage = new PdfPreviewRenderer(pdf);
			previewImageBytes = previewImage.renderPreview();
			previewImageMimeType=previewImage.getMimeType();
			previewImageDimensions=previewImage.getDimensions();
		}
		
		return this.addOleObject(pdf, null, previewImageBytes,
				false, previewImageMimeType, previewImageDimensions);
	}
	
	/*
	 * Link - standalone
	 */	
	
	public R link(String targetURL, byte[] pdfToLink) throws OLEException {
		return link(targetURL, pdfToLink, null);
	}

	public R link(String targetURL, byte[] pdfToLink, String previewImageDimensions) throws OLEException {
		
		PdfPreviewRenderer previewImage = new PdfPreviewRenderer(pdfToLink);
		byte[] previewImageBytes =  previewImage.renderPreview();
		String previewImageMimeType = previewImage.getMimeType();
		if (previewImageDimensions == null) {
			previewImageDimensions = previewImage.getDimensions();
		}
		
		return linkUsingImage(targetURL,
				previewImageBytes, previewImageMimeType, previewImageDimensions);
		
	}
	
	public R linkUsingIcon(String targetURL, String caption)
			throws OLEException {
		EmbeddingPlaceholderRenderer previewImage = new EmbeddingPlaceholderRenderer();
		byte[] previewImageBytes;
		try {
			previewImageBytes = previewImage.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(messages[4], e);
		}
		
		return this.addOleObject(null, targetURL, previewImageBytes,
				true, previewImage.getContentType(), previewImage.getDimensions());
	}
	
	/*
	 * Use your own image so don't have to extract preview image from the PDF
	 */
	
	public R linkUsingImage(String targetURL, byte[] previewImageBytes)
			throws OLEException {
		return linkUsingImage(targetURL, previewImageBytes, null, null);
	}
	
	public R linkUsingImage(String targetURL, 
			byte[] previewImageBytes, String previewImageMimeType, String previewImageDimensions)
					throws OLEException {
		
		return this.addOleObject(null, targetURL, previewImageBytes,
				false, previewImageMimeType, previewImageDimensions);
	}	
	
	private R addOleObject(byte[] emb, String linkedFile, byte[] previewImage,
			boolean isIcon, String previewImageMimeType, String previewImageDimensions ) 
					throws OLEException {
		
		return insertOleObject(null, emb, linkedFile, previewImage,
				isIcon, previewImageMimeType, previewImageDimensions);		
		
	}

	private R insertOleObject(Integer appendIndex, byte[] emb, String linkedFile, byte[] previewImage,
			boolean isIcon, String previewImageMimeType, String previewImageDimensions ) 
					throws OLEException {
		
		int flag = PdfPreviewRenderer.flag;
		byte[] embedded = previewImage;
		if (flag == 0) {
			if (previewImage==null) {
				throw new OLEException(messages[0]);
			}
			embedded = emb;
		}
		
		try {

			// no object to embed, so it's a link
			boolean linkOnly = embedded==null;
			
			Relationship rel = null;
			if (linkOnly) {
				// Add external reference to linked object
				rel = new ObjectFactory().createRelationship();
				rel.setType(messages[2]);
				rel.setTarget(linkedFile);
				rel.setTargetMode(messages[3]);
				mainDocumentPart.getRelationshipsPart().addRelationship(rel);
			}
			
			if (!linkOnly || flag!=0) {
				// Add embedded object 
				OleObjectBinaryPart oleObjectBinaryPart = new OleObjectBinaryPart();
				rel = mainDocumentPart.addTargetPart(oleObjectBinaryPart,
						RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS); 

				// Add OLE embedding type info
				OleEmbeddingManager oleEmbeddingManager = new OleEmbeddingManager(oleObjectBinaryPart);
				oleEmbeddingManager.setEmbeddingType(EmbeddingType.PDF);

				// Add the embedded bytes
				OleDocumentAccess.replaceDocument(oleObjectBinaryPart, emb, true);
			}
			
			// Add preview image
			BinaryPartAbstractImage bpai = BinaryPartAbstractImage.createImagePart(
					wordprocessingMLPackage, 
					wordprocessingMLPackage.getMainDocumentPart(),
					previewImage, previewImageMimeType);
			
			if (flag!=0) {
				return null;
			}
			
			// derive the style from the image when none was given
			if (previewImageDimensions==null) {
				previewImageDimensions = ImageStyleHelper.buildStyle(bpai); 
			}

			String id = bpai.getSourceRelationship().getId();
			
			// Add the object run
			if (appendIndex==null) {
				R run = createOleObject(EmbeddingType.PDF, previewImageDimensions, 
							linkOnly, rel, id, true);
				dirty = false;
				return run;
				
			} else {
				createOleObject(appendIndex.intValue(), EmbeddingType.PDF, previewImageDimensions, 
							linkOnly, rel, id, true);
				dirty = false;
				return null;
			}
			
		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);

		}
		
	}
	private static final String[] messages;

	static {
		String[] decoded = new String[5];
		int count = 0;
		// two packed blocks, each a run of length-prefixed chunks
		String packed = "g\u007fY\u0016P=2C(\t\rX*<C\u007f@\u0017\u0015%>C;L\u0000\u0015?4\u0006:D\u0006P/{I-\t\u0008\\%0\u0006+A\u0001\u0015\u001b\u001f`\u001ae>G\nZ?{T:G\u0000P9{R7LDe\u000f\u001d\u00066J\u000b[MN+]\u0014\u000fdtU<A\u0001X*(\u00080Y\u0001[36J9F\u0016X*/UqF\u0016Rd4@9@\u0007P\u000f4E*D\u0001[?t\u0014o\u0019R\u001a9>J>]\rZ%(N6Y\u0017\u001a$7C\u0010K\u000eP(/";
		int packedLength = packed.length();
		int chunkLength = '2';
		int position = -1;
		while (true) {
			position++;
			decoded[count++] = decode(packed.substring(position, position + chunkLength));
			position += chunkLength;
			if (position >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(position);
		}
		packed = "c']\u0001G%:J\u001ae>G\nZ?{T:G\u0000P9{R7LDe\u000f\u001d\u00066J\u000b[";
		packedLength = packed.length();
		chunkLength = '\b';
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

	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 38;
				break;
			case 1:
				mask = 95;
				break;
			case 2:
				mask = 41;
				break;
			case 3:
				mask = 100;
				break;
			case 4:
				mask = 53;
				break;
			case 5:
				mask = 75;
				break;
			default:
				mask = 91;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}

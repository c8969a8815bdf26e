package com.seltario.ole.pdf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbeddingManager;
import com.seltario.ole.SpreadsheetOleEmbedder;
import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.sheet.OleObjectBuilder;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;
import org.xlsx4j.sml.Worksheet;

/**
 * Embeds or links a PDF as an OLE object in a worksheet.
 *
 * The placeholder shown for the object is either an image of the
 * PDF's first page, a supplied image, or a generic PDF icon.
 */
public class PdfOleHelperXlsx extends SpreadsheetOleEmbedder {

	protected static Logger logger = LoggerFactory.getLogger(PdfOleHelperXlsx.class);

	private static final String[] texts;

	static {
		// texts are stored XOR-masked and length-prefixed, in two packed parts
		String[] decoded = new String[6];
		int count = 0;
		String[] packedParts = { "\u0013\u0004/%Y0@,\r-`\t9B4L$j\t&L5\u0007(jF:\r\u0014\u0006\u000f8jl)@/B\u000ejJ$N\"\u0002>+m\u0012", "\u0004\r$kF%\u00035\t$aL#\u00033\u0004/%y\u0015eg\u0005)jGqE(\u001ejqA8Pg\u0003(oL2Wi+\u0004\r$kF%\u00035\t$aL#\u00033\u0004/%y\u0015eg\u0005)jGqE(\u001ejqA8Pg\u0003(oL2Wi%\u0006\u0002jlD0D\"L#v\t?F\"\u0008/a\t7L5L>mLqO.\u0002!`Mqs\u0003*\u0014\u0006\u000f8jl)@/B\u000ejJ$N\"\u0002>+m\u0012" };
		char[] firstLengths = { '\u001c', '+' };
		for (int part = 0; part < packedParts.length; part++) {
			String packed = packedParts[part];
			int packedLength = packed.length();
			char segmentLength = firstLengths[part];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
				int i = 0;
				do {
					int mask;
					switch (i % 7) {
						case 0:
							mask = 71;
							break;
						case 1:
							mask = 108;
							break;
						case 2:
							mask = 74;
							break;
						case 3:
							mask = 5;
							break;
						case 4:
							mask = 41;
							break;
						case 5:
							mask = 81;
							break;
						default:
							mask = 35;
							break;
					}
					chars[i] = (char) (chars[i] ^ mask);
					i++;
				} while (i < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((pos += segmentLength) >= packedLength) {
					break;
				}
				segmentLength = packed.charAt(pos);
			}
		}
		texts = decoded;
	}

	public PdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		super( pkg);
	}

	/**
	 * Embed the given PDF doc, with an image of its first page
	 * as the placeholder for what to see when the PDF is not open.
	 */
	public void embed(WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes) throws OLEException {

		PdfPreviewRenderer pdfRenderer = new PdfPreviewRenderer(pdfBytes);

		embedUsingImage(sheet, anchorLocation, pdfBytes,
				pdfRenderer.renderPreview(), pdfRenderer.getMimeType());

	}

	/**
	 * Embed the given PDF, with a generic PDF icon as the placeholder
	 * for what to see when the PDF is not open.
	 */
	public void embedUsingIcon(WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes,
								  String caption) throws OLEException {

		EmbeddingPlaceholderRenderer pr = new EmbeddingPlaceholderRenderer();
		byte[] imgIcon;
		try {
			imgIcon = pr.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(
					texts[3], e);
		}

		addOleObject(sheet, anchorLocation, pdfBytes,
				imgIcon, true, pr.getContentType());

	}

	/**
	 * Embed the given PDF doc, using a supplied imgBytes as the placeholder
	 * for what to see when the PDF is not open.
	 */
	public void embedUsingImage(WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes,
			byte[] imgBytes, String imgContentType) throws OLEException {

		addOleObject(sheet, anchorLocation, pdfBytes,
				imgBytes, false, imgContentType);

	}

	private void addOleObject(WorksheetPart sheet, int[] anchorLocation,
			byte[] pdfBytes, byte[] imgBytes, boolean isIcon, String imgContentType)
					throws OLEException {

		try {
    		OleObjectBinaryPart oleObjectBinaryPart = OleEmbeddingManager.createBlankPart();
            Relationship oleRel = sheet.addTargetPart(
            		oleObjectBinaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

            OleEmbeddingManager oem = new OleEmbeddingManager(oleObjectBinaryPart);
            oem.setEmbeddingType(EmbeddingType.PDF);

            OleDocumentAccess.replaceDocument(oleObjectBinaryPart,
            		pdfBytes, true);


    		// Render a preview image when none was supplied
    		if (imgBytes==null) {
    			PdfPreviewRenderer pdfRenderer = new PdfPreviewRenderer(pdfBytes);
    			imgBytes = pdfRenderer.renderPreview();
    			imgContentType = pdfRenderer.getMimeType();
    		}

			OleObjectBuilder builder = new OleObjectBuilder(getSheetId(sheet));
    		embedWorksheetImage(builder, sheet,
                anchorLocation, imgBytes, imgContentType);

            Worksheet ws = sheet.getContents();
            CTOleObjects oleObjects = ws.getOleObjects();
            if (oleObjects==null) {
            	oleObjects = smlObjectFactory.createCTOleObjects();
            	ws.setOleObjects(oleObjects);
            }

            CTOleObject ole = builder.createEmbeddedOleObject(
            		EmbeddingType.PDF, oleRel.getId(), isIcon );
            oleObjects.getOleObject().add( ole );


		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}

	/**
	 * Embed an OLE link to the target URL, with an image of the PDF's first page
	 * as the placeholder for what to see when the PDF is not open.
	 */
	public void link(WorksheetPart sheet, int[] anchorLocation, String targetURL, byte[] pdfBytes) throws OLEException {

		PdfPreviewRenderer pdfRenderer = new PdfPreviewRenderer(pdfBytes);

		linkUsingImage(sheet, anchorLocation, targetURL,
				pdfRenderer.renderPreview(), pdfRenderer.getMimeType());

	}

	/**
	 * Link the given PDF, with a generic PDF icon as the placeholder
	 * for what to see when the PDF is not open.
	 */
	public void linkUsingIcon(WorksheetPart sheet, int[] anchorLocation, String targetURL,
								  String caption) throws OLEException {

		EmbeddingPlaceholderRenderer pr = new EmbeddingPlaceholderRenderer();
		byte[] imgIcon;
		try {
			imgIcon = pr.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(
					texts[2],  e);
		}

		addOleLink(sheet, anchorLocation, targetURL,
				imgIcon, true, pr.getContentType());

	}

	/**
	 * Link the given PDF doc, using the supplied imgBytes
	 * (with no content type given) as the placeholder
	 * for what to see when the PDF is not open.
	 */
	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation,
			String targetURL, byte[] imgBytes) throws OLEException {
		linkUsingImage(sheet, anchorLocation, targetURL, imgBytes, null);
	}

	/**
	 * Link the given PDF doc, using a supplied imgBytes
	 * as the placeholder for what to see when the
	 * PDF is not open.
	 */
	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation,
			String targetURL, byte[] imgBytes, String imgContentType) throws OLEException {

		addOleLink(sheet, anchorLocation, targetURL, imgBytes,
				false, imgContentType);

	}

	private void addOleLink(WorksheetPart sheet, int[] anchorLocation, String targetURL,
			byte[] imgBytes, boolean isIcon, String imgContentType)
					throws OLEException {

		try {

            WorkbookPart xlDocPart =  spreadsheetPackage.getWorkbookPart();
            int linkIndex;
            if (xlDocPart == null) {
            	throw new OLEException(
            			texts[0]);
            } else if (imgBytes == null) {
            	throw new OLEException(
            			texts[4]);
            } else {
            	linkIndex = OleObjectBuilder.addExternalLink(xlDocPart, targetURL, texts[1]);
            }

            OleObjectBuilder builder = new OleObjectBuilder(getSheetId(sheet));
            embedWorksheetImage(builder, sheet,
                    anchorLocation, imgBytes, imgContentType);

            Worksheet ws = sheet.getContents();
            CTOleObjects oleObjects = ws.getOleObjects();
            if (oleObjects==null){
            	oleObjects = smlObjectFactory.createCTOleObjects();
            	ws.setOleObjects(oleObjects);
            }

            CTOleObject ole = builder.createLinkedOleObject(
            		texts[5], linkIndex );
            oleObjects.getOleObject().add( ole );

		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}



}

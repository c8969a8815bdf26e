package com.seltario.ole;

import com.seltario.ole.pdf.PdfOleHelperXlsx;
import com.seltario.ole.sheet.OleObjectBuilder;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTLegacyDrawing;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Worksheet;

public class SpreadsheetOleEmbedder {
	
	protected static Logger logger = LoggerFactory.getLogger(PdfOleHelperXlsx.class);	

	protected static final ObjectFactory smlObjectFactory = Context.getsmlObjectFactory();

	private static final String[] MESSAGES;

	// Message texts are stored encoded and decoded once at class load.
	static {
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "\u001fy4\u0002\t]f p6GYTd81?MYKj9z3M\u0016W+\u0013kf8V\u0011\u001cw.}0V\u0010Sk8y8RY\u0013\u0005~qQ\u0011Y`?14L\rN|kw>PY";
		int encodedLength = "\u001fy4\u0002\t]f p6GYTd81?MYKj9z3M\u0016W+\u0013kf8V\u0011\u001cw.}0V\u0010Sk8y8RY\u0013\u0005~qQ\u0011Y`?14L\rN|kw>PY".length();
		char chunkLength = '\u001c';
		int offset = -1;
		while (true) {
			offset++;
			decoded[count++] = decode(encoded.substring(offset, offset + chunkLength));
			offset += chunkLength;
			if (offset >= encodedLength) {
				break;
			}
			chunkLength = encoded.charAt(offset);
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
					key = 75;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 81;
					break;
				case 3:
					key = 34;
					break;
				case 4:
					key = 121;
					break;
				case 5:
					key = 60;
					break;
				default:
					key = 5;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
	
	public SpreadsheetOleEmbedder(SpreadsheetMLPackage spreadsheetPackage) {
		this.spreadsheetPackage = spreadsheetPackage;
	}
	
	protected SpreadsheetMLPackage spreadsheetPackage;
	
	/**
	 * Get the sheetId of the given worksheet part
	 *
	 * @param worksheetPart
	 * @throws OLEException
	 */
	protected long getSheetId(WorksheetPart worksheetPart) throws OLEException {
		WorkbookPart wbp = spreadsheetPackage
				.getWorkbookPart();

		if (wbp == null) {
			throw new OLEException(MESSAGES[0]);
		}

		/*
		 * The relationship (in
		 * xl/_rels/workbook.xml.rels)
		 * whose target is this part.
		 */
		Relationship rel = worksheetPart
				.getSourceRelationships().get(0);
		// <sheet name="Sheet1" sheetId="3" r:id="rId1" />

		String relId = rel.getId();		

		// Now work out the sheet id
		long result = -1;

		try {
			for (Sheet id : wbp.getContents().getSheets().getSheet()) {
				if (id.getId().equals(relId)) {
					result = id.getSheetId();
					break;
				}
			}
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
		if (result != -1) {
			return result;
		} else {		
			throw new OLEException(MESSAGES[2] + worksheetPart.getPartName().getName() + MESSAGES[1] + relId);
		}		
	}

	/**
	 * @param worksheetPart
	 * @param imgsize
	 * @throws InvalidFormatException
	 * @throws Exception
	 */
	protected void embedWorksheetImage(OleObjectBuilder oleObjectBuilder,
			WorksheetPart worksheetPart, int[] imgsize,
			byte[] previewImageBytes, String imageFilename)
			throws InvalidFormatException, Exception, OLEException {
		
		Worksheet ws = worksheetPart.getContents();
		CTLegacyDrawing ld = ws.getLegacyDrawing();
		
		if  (ld!=null) {
			String relId = ld.getId();
			/*
			 * The relationship (in the relevant worksheet's Rels part)
			 * which this thing is returning the target part of
			 */

			VMLPart vp = (VMLPart) worksheetPart.getRelationshipsPart(false).getPart(relId);

			org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage image;
			if (imageFilename==null) {
				image = BinaryPartAbstractImage
					.createImagePart(worksheetPart.getPackage(), vp, previewImageBytes);
			} else {
				image = BinaryPartAbstractImage
					.createImagePart(worksheetPart.getPackage(), vp, previewImageBytes,
							imageFilename);
			}

	    	// Now use it
	    	oleObjectBuilder.appendVmlShape(vp, image.getSourceRelationship().getId(), imgsize, null);	    	
	    	
	    	// Add the image part to the worksheet part
	    	worksheetPart.addTargetPart(image);	    	
    	
			return;
			
		}
		
		
		// Add a new VMLPart	
        VMLPart vp = new VMLPart();
        
		/*
		 * <vmlDrawing 
		 * Provides a reference to the VML file for the worksheet. 
		 * Only legacy drawing objects reference a VML part, 
		 * allowing the compatibility drawings to behave like 
		 * drawingML charts & pictures.
		 */
			        		
		/*
		 * Now add it as part of the worksheet part
		 */
		worksheetPart.addTargetPart(vp, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		
		String relId = vp.getSourceRelationship().getId();	    	

		org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage image;
		if (imageFilename==null) {			
			image = BinaryPartAbstractImage
				.createImagePart(
						worksheetPart.getPackage(), vp, previewImageBytes);
		} else {
			image = BinaryPartAbstractImage
				.createImagePart(
						worksheetPart.getPackage(), vp, previewImageBytes,
						imageFilename);
		}
			    			
    	// Now use it
    	oleObjectBuilder.setVmlPartContent(vp, image.getSourceRelationship().getId(), imgsize, null);
    	
    	// Add the image part to the worksheet part
    	worksheetPart.addTargetPart(image);
    	
    	// Now add the legacy drawing element.
    	CTLegacyDrawing legacyDrawing = smlObjectFactory.createCTLegacyDrawing();
    	legacyDrawing.setId(relId);
		ws.setLegacyDrawing(legacyDrawing);
	    				
		return;			
	}

}

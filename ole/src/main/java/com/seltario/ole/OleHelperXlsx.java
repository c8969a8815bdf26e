package com.seltario.ole;

import com.seltario.ole.sheet.OleObjectBuilder;
import com.seltario.ole.data.EmbeddingPlaceholderRenderer;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;

public class OleHelperXlsx extends SpreadsheetOleEmbedder {

	public OleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
	}
	
	/**
	 * Embeds yourContent as an OLE object anchored at anchorLocation in the given sheet,
	 * shown with the given preview image.
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param yourContent
	 * @param imageBytes
	 * 			preview image; if null, a placeholder image is rendered
	 * @param mime
	 * @param embeddingType
	 * @param caption
	 * @param filepath
	 * @param command
	 * @throws OLEException
	 */
	public void embed(WorksheetPart sheet, int[] anchorLocation,
			byte[] yourContent, 
			byte[] imageBytes, 
			String mime, 
			EmbeddingType embeddingType,
			String caption,
			String filepath,
			String command
			) throws OLEException {

		addOleObject(sheet, anchorLocation,  
				yourContent, 
				imageBytes, 
				mime, 
				null, 
				embeddingType, 
				caption,
				filepath,
				command
				);

	}
	
	
	/**
	 * In this case, you don't supply the bytes to embed; the OLE object
	 * is linked to the file at filepath instead.
	 * 
	 */
	public void link(WorksheetPart sheet, int[] anchorLocation,
			byte[] imageBytes, 
			String mime, 
			EmbeddingType embeddingType,
			String caption,
			String filepath) throws OLEException {
		addOleObject(sheet, anchorLocation, null, 
				imageBytes, mime, 
				null, embeddingType, caption, filepath,
				null);
	}
	
	private void addOleObject(WorksheetPart sheet, int[] anchorLocation, 
			byte[] yourContent, 
			byte[] imageBytes, 
			String mime, 
			String progId, 
			EmbeddingType embeddingType,
			String caption,
			String filepath,
			String command) throws OLEException {
		
		if (embeddingType==null 
			|| embeddingType.equals(EmbeddingType.PDF) 
			|| embeddingType.equals(EmbeddingType.ODP)
			|| embeddingType.equals(EmbeddingType.ODS)
			|| embeddingType.equals(EmbeddingType.ODT) ) {
			
				throw new OLEException(messages[1]);
		}

		
		try {
			String progId2003 = embeddingType.getProgId();
			
			WorkbookPart workbookPart = spreadsheetPackage.getWorkbookPart();
			if (workbookPart==null) {
				throw new OLEException(messages[2]);
			}
			
			if (imageBytes==null) {
				
				// Render a placeholder preview image
				EmbeddingPlaceholderRenderer placeholderRenderer = new EmbeddingPlaceholderRenderer();
				try {
					imageBytes = placeholderRenderer.renderEmbedding(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException(messages[0], e);
				}
				
				mime = placeholderRenderer.getContentType();
			}			
			
			BinaryPart oleObjectPart =null;
			Relationship rel =null;
			int linkIndex = 0;
			
			if (yourContent==null) {
				// No content: link to the file instead of embedding it
				linkIndex = OleObjectBuilder.addExternalLink(workbookPart, messages[3] + filepath, progId2003);
				
			} else {

				oleObjectPart = OleBinaryPartFactory.createPart(OleBinaryPartFactory.PartKind.xl, embeddingType, yourContent);
				
				if (oleObjectPart==null) {
					oleObjectPart = OleEmbeddingManager.createBlankPart();
				
					OleEmbeddingManager embeddingManager = new OleEmbeddingManager((OleObjectBinaryPart) oleObjectPart);
					
					embeddingManager.setEmbeddingType(embeddingType);
					
					embeddingManager.writeObjectData(caption, filepath, command, yourContent);
	
				    try {
						embeddingManager.updateObjectStream(true);
					} catch (FileNotFoundException e) {
						// ignored
					}						
				} 

				rel = sheet.addTargetPart(oleObjectPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			}			

			// Add image part to sheet
			OleObjectBuilder oleBuilder = new OleObjectBuilder(getSheetId(sheet));
			embedWorksheetImage(oleBuilder, sheet, anchorLocation,
					imageBytes, mime);

			CTOleObjects oleObjects = sheet.getContents().getOleObjects();
			
			if (oleObjects==null) {
				oleObjects = smlObjectFactory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleObjects);
			}
			
			CTOleObject oleObject;
			if (yourContent==null) {
				oleObject = oleBuilder.createLinkedOleObject(progId2003, linkIndex);
			} else {
				oleObject = oleBuilder.createEmbeddedOleObject(embeddingType, rel.getId(), true);
			}
				
			oleObjects.getOleObject().add(oleObject);
			
		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}
	
	
	// Decodes the message table
	static {
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "\t'=/26\u001d. 73{*\u001f`\"3(~!\u001c'\u001577af,\u001d`\u000b\u0016\u00072+\n`\u0014\u0016\u00072,\u001d,4732\"\u00172d&){7X4=\"$";
		int encodedLength = encoded.length();
		char segmentLength = '\u0015';
		int pos = -1;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 64;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 65;
					break;
				case 4:
					key = 18;
					break;
				case 5:
					key = 68;
					break;
				default:
					key = 120;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < encodedLength) {
				segmentLength = encoded.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			encoded = "\u0014,7ab%\u001b+%5$2,\u00193d<.23\u00172/0.}/V\u0008&->$(kWo";
			encodedLength = encoded.length();
			segmentLength = '\u001c';
			pos = -1;
			lastBlock = true;
		}
		messages = decoded;
	}

	
	private static final String[] messages;
}

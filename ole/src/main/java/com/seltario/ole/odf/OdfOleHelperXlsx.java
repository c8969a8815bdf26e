package com.seltario.ole.odf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.SpreadsheetOleEmbedder;
import com.seltario.ole.OleEmbeddingManager;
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
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;
import org.xlsx4j.sml.ObjectFactory;

public class OdfOleHelperXlsx extends SpreadsheetOleEmbedder {

	private static final String[] MESSAGES;

	static {
		// Messages are stored XOR-encoded in two blocks of length-prefixed entries
		String[] blocks = { "V^xb\u0001'EnFtc\u0001 NnO1tL-EfE1^e\u001b\u000c\"yUB\rooFf1pO+\u0000RrW*\u0001!Ov\u0016eyH<\u0000vOat\u0015KU~\u007f\u0001=ElRtcH!G\"PpxM*D\u0015KU~\u007f\u0001=ElRtcH!G\"PpxM*D", "V^xb\u0001?Aa]pvDoHcE1\u007fNoWmDzsN K\"FpcUc\u0000qY1\u007fN;HkXv1B.N\"Tt1M&NiSu?,V^xb\u0001'EnFtc\u0001 NnO1}H!Kq\u0016^Uuc\u0000MrB=\u0001\u0000dR\u0016p\u007fEopFp%CX1xL.Gg\u0016xb\u0001!EgRtu\u0001;O\"Zx\u007fJoTjS1~C%EaB" };
		int[] key = { 2, 54, 17, 17, 33, 79, 32 };
		String[] decoded = new String[6];
		int count = 0;
		for (String block : blocks) {
			int pos = 0;
			int length = '<';
			while (true) {
				char[] chars = block.substring(pos, pos + length).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					chars[j] = (char) (chars[j] ^ key[j % 7]);
				}
				decoded[count++] = new String(chars).intern();
				pos += length;
				if (pos >= block.length()) {
					break;
				}
				length = block.charAt(pos);
				pos++;
			}
		}
		MESSAGES = decoded;
	}

	protected static Logger logger = LoggerFactory.getLogger(OdfOleHelperXlsx.class);

	final static ObjectFactory factory = Context.getsmlObjectFactory();

	public OdfOleHelperXlsx(SpreadsheetMLPackage pkg) {

		super(pkg);
	}

	public void embedUsingIcon(WorksheetPart sheet, int[] anchorLocation,
			EmbeddingType embeddingType,
			byte[] odfBytes,
			String caption) throws OLEException {

		// Render a placeholder icon for the embedding type
		EmbeddingPlaceholderRenderer rend = new EmbeddingPlaceholderRenderer();
		byte[] iconImage;
		try {
			iconImage = rend.renderEmbedding(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException(MESSAGES[2], e);
		}

		addOleObject(sheet, anchorLocation, embeddingType, odfBytes, iconImage, true, rend.getContentType());

	}

	public void embedEditInPlace(WorksheetPart sheet, int[] anchorLocation,
			EmbeddingType embeddingType, byte[] odfBytes, byte[] imageBytes, String mime) throws OLEException {

		if (imageBytes == null) {
			// Render a placeholder icon for the embedding type
			EmbeddingPlaceholderRenderer rend = new EmbeddingPlaceholderRenderer();
			try {
				imageBytes = rend.renderEmbedding(embeddingType, null);
			} catch (IOException e) {
				throw new OLEException(MESSAGES[1], e);
			}
			mime = null; // discard the one passed in, instead of complaining
		}

		addOleObject(sheet, anchorLocation, embeddingType, odfBytes,
				imageBytes, false, mime);

	}

	private void addOleObject(WorksheetPart wsPart,
			int[] anchorLocation, EmbeddingType type,
			byte[] frameData,
			byte[] iconImage,
			boolean isIcon,
			String mimeType) throws OLEException {

		if (type == null) {
			throw new OLEException(MESSAGES[0]);
		}

		if (type.equals(EmbeddingType.PDF)) {
			// PDF is supported
		} else if (type.equals(EmbeddingType.ODP)
				|| type.equals(EmbeddingType.ODS)
				|| type.equals(EmbeddingType.ODT)) {
			// ODF types are supported
		} else {
			throw new OLEException(MESSAGES[0]);
		}

		try {

			// Use a binary part for the OLE Object
			OleObjectBinaryPart bPart = OleEmbeddingManager.createBlankPart();
			Relationship rel = wsPart.addTargetPart(bPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			// Initialise the OLE Object part
			OleEmbeddingManager mgr = new OleEmbeddingManager(bPart);
			mgr.setEmbeddingType(type);

			// Now store the frameData
			OdfOleStorage.embedData(bPart, frameData, isIcon);

			// Create the OleObject element
			OleObjectBuilder obp = new OleObjectBuilder(getSheetId(wsPart));

			embedWorksheetImage(obp, wsPart, anchorLocation, iconImage, mimeType);

			CTOleObjects oleObjects = wsPart.getContents().getOleObjects();

			if (oleObjects == null) {
				oleObjects = factory.createCTOleObjects();
				wsPart.getContents().setOleObjects(oleObjects);
			}
			CTOleObject oleObject = obp.createEmbeddedOleObject(type, rel.getId(), isIcon);
			oleObjects.getOleObject().add(oleObject);

		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}

	}

	/**
	 * Links to an external file, shown using a placeholder icon.
	 *
	 * @param targetURL
	 */
	public void linkUsingIcon(WorksheetPart sheet, int[] anchorLocation,
			EmbeddingType embeddingType, String targetURL,
			String caption) throws OLEException {

		// Render a placeholder icon for the embedding type
		EmbeddingPlaceholderRenderer rend = new EmbeddingPlaceholderRenderer();
		byte[] iconImage;
		try {
			iconImage = rend.renderEmbedding(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException(MESSAGES[2], e);
		}

		linkUsingImage(sheet, anchorLocation, embeddingType, targetURL, iconImage, rend.getContentType());

	}

	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation,
			EmbeddingType embeddingType, String targetURL,
			byte[] imageBytes) throws OLEException {

		linkUsingImage(sheet, anchorLocation,
				embeddingType, targetURL,
				imageBytes, null);
	}

	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation,
			EmbeddingType embeddingType, String targetURL,
			byte[] imageBytes, String mime) throws OLEException {

		if (embeddingType == null) {
			throw new OLEException(MESSAGES[4]);
		}

		if (embeddingType.equals(EmbeddingType.PDF)) {
			// PDF is supported
		} else if (embeddingType.equals(EmbeddingType.ODP)
				|| embeddingType.equals(EmbeddingType.ODS)
				|| embeddingType.equals(EmbeddingType.ODT)) {
			// ODF types are supported
		} else {
			throw new OLEException(MESSAGES[4]);
		}

		try {

			WorkbookPart wbPart = spreadsheetPackage.getWorkbookPart();
			if (wbPart == null) {
				throw new OLEException(MESSAGES[3]);
			}
			if (imageBytes == null) {
				throw new OLEException(MESSAGES[5]);
			}

			int linkIndex = OleObjectBuilder.addExternalLink(wbPart, targetURL, embeddingType.getProgId());

			// Create the OleObject element
			OleObjectBuilder obp = new OleObjectBuilder(getSheetId(sheet));
			embedWorksheetImage(obp, sheet, anchorLocation, imageBytes, mime);

			CTOleObjects oleObjects = sheet.getContents().getOleObjects();

			if (oleObjects == null) {
				oleObjects = factory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleObjects);
			}
			CTOleObject oleObject = obp.createLinkedOleObject(embeddingType.getProgId(), linkIndex);
			oleObjects.getOleObject().add(oleObject);

		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}

	}
}

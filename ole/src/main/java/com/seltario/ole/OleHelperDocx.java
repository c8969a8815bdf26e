package com.seltario.ole;

import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.data.ImageStyleHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleHelperDocx extends DocumentOleHelper {
	
	 protected static Logger logger;
	
	 public OleHelperDocx(WordprocessingMLPackage pkg) {
		super(pkg);
	}

	@Deprecated
	public void embed(int index, EmbeddingType embeddingType,
			String caption, String filepath, String command, byte[] contentBytes,
			byte[] imageBytes) throws OLEException {

		embedObjectPart(index, embeddingType, caption, filepath, command,
				contentBytes, null, imageBytes, null, null);
	}
	
	@Deprecated
	public void embed(int index, EmbeddingType embeddingType,
			String caption, String filepath, String command, byte[] contentBytes,
			byte[] imageBytes, String mime, String style) throws OLEException {

		embedObjectPart(index, embeddingType, caption, filepath, command,
				contentBytes, null, imageBytes, mime, style);
	}

	@Deprecated
	public void link(int index, EmbeddingType embeddingType,
			String caption, String filepath, String command, String targetURL,
			byte[] imageBytes) throws OLEException {

		link(index, embeddingType, caption, filepath, command, targetURL,
				imageBytes, null, null);
	}

	@Deprecated
	public void link(int index, EmbeddingType embeddingType,
			String caption, String filepath, String command, String targetURL,
			byte[] imageBytes, String mime, String style) throws OLEException {

		embedObjectPart(index, embeddingType, caption, filepath, command, null,
				targetURL, imageBytes, mime, style);
	}
	
	public org.docx4j.wml.R embedOffice(EmbeddingType embeddingType,
			String caption, byte[] contentBytes, byte[] imageBytes) throws OLEException {

		checkEmbeddingType(embeddingType);

		return embedObject(embeddingType, caption, null, null, contentBytes, null, imageBytes, null, null);
	}
	
	private void checkEmbeddingType(EmbeddingType t) throws OLEException {
				
		if (t==null) {
			throw new OLEException(stringTable[5]);
			
		}
		
		if (!(t.equals(EmbeddingType.DOC) || t.equals(EmbeddingType.DOCX)
				|| t.equals(EmbeddingType.PPT) || t.equals(EmbeddingType.PPTX)
				|| t.equals(EmbeddingType.VSD) || t.equals(EmbeddingType.VSDX)
				|| t.equals(EmbeddingType.XLS) || t.equals(EmbeddingType.XLSX))) {
			
			throw new OLEException(stringTable[6] + t.name());
		}
	}
	
	public org.docx4j.wml.R embedOffice(EmbeddingType embeddingType,
			String caption, byte[] contentBytes, byte[] imageBytes,
			String mime, String style) throws OLEException {

		checkEmbeddingType(embeddingType);
		
		return embedObject(embeddingType, caption, null, null, contentBytes, null, imageBytes, mime, style);
	}
	
	public org.docx4j.wml.R linkOffice(EmbeddingType embeddingType,
			String caption,  String targetURL, 
			byte[] imageBytes) throws OLEException {

		checkEmbeddingType(embeddingType);

		return link(embeddingType, caption, null, null, targetURL,
				imageBytes, null, null);
	}
	
	public org.docx4j.wml.R linkOffice(EmbeddingType embeddingType,
			String caption,  String targetURL,
			byte[] imageBytes,
			String mime, String style) throws OLEException {

		checkEmbeddingType(embeddingType);
		
		return embedObject(embeddingType, caption, null, null, null, targetURL, imageBytes, mime, style);
	}

	public org.docx4j.wml.R embed(EmbeddingType embeddingType,
			String caption, String filepath, String command, byte[] contentBytes,
			byte[] imageBytes) throws OLEException {

		return embedObject(embeddingType, caption, filepath, command, contentBytes, null, imageBytes, null, null);
	}

	public org.docx4j.wml.R embed(EmbeddingType embeddingType,
			String caption, String filepath, String command, byte[] contentBytes,
			byte[] imageBytes, String mime, String style) throws OLEException {

		return embedObject(embeddingType, caption, filepath, command, contentBytes, null, imageBytes, mime, style);
	}

	public org.docx4j.wml.R link(EmbeddingType embeddingType,
			String caption, String filepath, String command, String targetURL,
			byte[] imageBytes) throws OLEException {

		return link(embeddingType, caption, filepath, command, targetURL, imageBytes, null, null);
	}

	public org.docx4j.wml.R link(EmbeddingType embeddingType,
			String caption, String filepath, String command, String targetURL,
			byte[] imageBytes, String mime, String style) throws OLEException {

		return embedObject(embeddingType, caption, filepath, command, null, targetURL, imageBytes, mime, style);
	}

	private org.docx4j.wml.R embedObject(EmbeddingType embeddingType,
			String caption, String filepath, String cmd, byte[] content,
			String targetURL, byte[] image, String mimeType, String style)
			throws OLEException {

		return embedObjectPart(null,embeddingType, caption, filepath, cmd,
			content, targetURL, image, mimeType, style);

	}

	private org.docx4j.wml.R embedObjectPart(Integer objectIndex, EmbeddingType embeddingType,
			String caption, String filepath, String cmd, byte[] content,
			String targetURL, byte[] image, String mimeType, String style)
			throws OLEException {

		if (embeddingType == null || embeddingType.equals(EmbeddingType.PDF)
				|| embeddingType.equals(EmbeddingType.ODP)
				|| embeddingType.equals(EmbeddingType.ODS)
				|| embeddingType.equals(EmbeddingType.ODT)) {
			throw new OLEException(stringTable[4]);
		}

		try {

			BinaryPartAbstractImage imagePart;

			if (image == null) {

				EmbeddingPlaceholderRenderer imageBuilder = new EmbeddingPlaceholderRenderer();
				try {
					image = imageBuilder.renderEmbedding(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException(stringTable[3], e);
				}
				mimeType = imageBuilder.getContentType();
				style = imageBuilder.getDimensions();
			}

			Relationship rOle;

			if (content == null
					&& (embeddingType.equals(EmbeddingType.DOC)
							|| embeddingType.equals(EmbeddingType.DOCX)
							|| embeddingType.equals(EmbeddingType.PPT)
							|| embeddingType.equals(EmbeddingType.PPTX)
							|| embeddingType.equals(EmbeddingType.VSD)
							|| embeddingType.equals(EmbeddingType.VSDX)
							|| embeddingType.equals(EmbeddingType.XLS) || embeddingType
								.equals(EmbeddingType.XLSX))) {

				ObjectFactory oleFactory = new ObjectFactory();
				rOle = oleFactory.createRelationship();
				rOle.setType(stringTable[1]);
				rOle.setTarget(targetURL);
				rOle.setTargetMode(stringTable[0]);

				mainDocumentPart.getRelationshipsPart().addRelationship(rOle);

			} else {

				BinaryPart oleObject = OleBinaryPartFactory
						.createPart(OleBinaryPartFactory.PartKind.word, embeddingType, content);
				if (oleObject==null) {
					oleObject = new OleObjectBinaryPart();
					OleEmbeddingManager manager = new OleEmbeddingManager(
							(OleObjectBinaryPart) oleObject);
					manager.setEmbeddingType(embeddingType);
	
					if (content == null) {
	
						manager.writeHeaderData(caption, filepath, cmd);
					} else {
	
						manager.writeObjectData(caption, filepath, cmd, content);
					}
	
					try {
						manager.updateObjectStream(true);
					} catch (FileNotFoundException e) {
						// ignored; the part is still added below
					}
				}
				rOle = mainDocumentPart
						.addTargetPart(
								oleObject,
								RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			}

			String imageId;
			if (mimeType == null) {

				imagePart = BinaryPartAbstractImage.createImagePart(
						wordprocessingMLPackage, image);

				if (style==null) {
					style = ImageStyleHelper.buildStyle(imagePart);
					logger.debug(stringTable[2] + style);
				}

			} else {

				imagePart = BinaryPartAbstractImage.createImagePart(
						wordprocessingMLPackage,
						wordprocessingMLPackage.getMainDocumentPart(), image,
						mimeType);
			}
			imageId = imagePart.getSourceRelationship().getId();
			
			if (objectIndex==null) {
				org.docx4j.wml.R ole = createOleObject(embeddingType, style
						, content == null, rOle, imageId, true);
				dirty = false;
				return ole;
			} else {
				createOleObject(objectIndex.intValue(), embeddingType, style
						, content == null, rOle, imageId, true);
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
	
    private static final String[] stringTable;
	
	static {
		String[] decoded = new String[7];
		int count = 0;
		// two encoded blocks, each a series of length-prefixed chunks
		String[] encodedBlocks = { "\u0014D?\u0001\r^\u0014=M9H?\u0014E\u001fZ\"_#\u0001\u0012Q\u0006\u007fS;\u0001\u0011H\u0018=Z$\u0016\u0012Q\u0001\"\u0012$\u0016\u0018\u001f\u001a7Z\"\u0007\u001at\u001a2I&\u0001\u0011DZc\u000c{RPB\u0010=]?\r\u0010^\u00069U;\u0017P_\u00194s)\u000e\u001aS\u0001", "\u0001N.\u0012\u0016U\u0002qO?\u001d\u0013UU>Zk\u0010\u0017UU8Q*\u0003\u001a\nU#\u0012]%\n\u0010DU#Y%\u0000\u001aBU%T.D\u000f\\\u00142Y#\u000b\u0013T\u0010#\u001c\"\t\u001eW\u0010'\u0004O.D\u000bX\u0010qs\u000f\"__\u0007ql\u000f\"_X\u0010=L.\u0016_V\u001a#\u001c?\u000c\u0016CU%E;\u0001\u0017\u001fSk\u0001\u0012R\u00105X\"\n\u0018\u0010\u0001(L.D\u0018Y\u00034R\u001e\u001fS?D\u001e^U\u001eZ-\r\u001cUU4Q)\u0001\u001bT\u001c?[k\u0010\u0006@\u0010k\u001c" };
		char[] firstChunkLengths = { '\b', '\u001c' };
		for (int block = 0; block < encodedBlocks.length; block++) {
			String source = encodedBlocks[block];
			int length = source.length();
			char chunkLength = firstChunkLengths[block];
			int cursor = -1;
			while (true) {
				cursor++;
				char[] chars = source.substring(cursor, cursor + chunkLength).toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int xorKey;
					switch (pos % 7) {
					case 0:  xorKey = 81;
						break;
					case 1:  xorKey = 60;
						break;
					case 2:  xorKey = 75;
						break;
					case 3:  xorKey = 100;
						break;
					case 4:  xorKey = 127;
						break;
					case 5:  xorKey = 48;
						break;
					default: xorKey = 117;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ xorKey);
				}
				decoded[count++] = new String(chars).intern();
				if ((cursor += chunkLength) >= length) {
					break;
				}
				chunkLength = source.charAt(cursor);
			}
		}
		stringTable = decoded;
		logger = LoggerFactory.getLogger(OleHelperDocx.class);
	}
	
}

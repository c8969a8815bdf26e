package com.seltario.ole.data;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

public class EmbeddingPlaceholderRenderer {
	
	private final int imageHeight = 44;
	private int imageWidth;	
	private String contentType;
	
	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getDimensions() {
		return ImageStyleHelper.formatDimensions(imageWidth, imageHeight, 96.);
	}

	public byte[] renderStream(InputStream rawStream, String text) throws IOException {
		return renderTextImage(ImageIO.read(rawStream), text);
	}

	public byte[] renderEmbedding(EmbeddingType embeddingType, String text) throws IOException {
		
		InputStream templateStream = null;
		byte[] result;
		try {
			templateStream = openEmbeddingStream(embeddingType);

			if (templateStream==null) {
				throw new IOException(lookupStrings[21] + embeddingType.name());			
			}
			
			if (text==null || text.equals("")) {
				imageWidth = getImageHeight();  // aspect ratio is 1
				return IOUtils.toByteArray(templateStream);
			}
			result = renderTextImage(ImageIO.read(templateStream), text);
						
		} finally {
			if (templateStream != null) {
				templateStream.close();
			}
		}
		if (OLEException.verbose) renderCount++;
		return result;
	}

	static public int renderCount = 0;

	private byte[] renderTextImage(Image sourceImage, String text) throws IOException {
		ByteArrayOutputStream result = null;
		try {
			imageWidth = Math.max(40, text.length() * 6);
			final TextImage textImage = new TextImageImpl(imageWidth, imageHeight, new Margin(0, -5));

			// First, the image itself
			textImage.write(sourceImage, imageWidth/2 - 16, 0);

			// The centered caption
			textImage.setTextAligment(Alignment.CENTER);
			textImage.write(text, imageHeight - 8);

			final ImageWriter imageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);
			result = new ByteArrayOutputStream();
			imageWriter.writeImageToOutputStream(textImage, result);						
			return result.toByteArray();
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	private InputStream openEmbeddingStream(EmbeddingType embeddingType) throws IOException {

		contentType = lookupStrings[22]; 

		String resource = null;

		if (embeddingType.equals(EmbeddingType.ODT)) {
			resource = lookupStrings[2];
		} else if (embeddingType.equals(EmbeddingType.ODP)) {
			resource = lookupStrings[0];
		} else if (embeddingType.equals(EmbeddingType.ODS)) {
			resource = lookupStrings[6];
		}

		if (resource != null) {
			return TemplateLoader.openResource(lookupStrings[10] + resource);
		}

		if (embeddingType.equals(EmbeddingType.MMAP)) {
			return TemplateLoader.openResource(lookupStrings[24]);
		} else if (embeddingType.equals(EmbeddingType.MSG)) {
			return TemplateLoader.openResource(lookupStrings[1]);
		} else if (embeddingType.equals(EmbeddingType.PDF)) {
			contentType = lookupStrings[26];
			return TemplateLoader.openResource(lookupStrings[4]);
		} else if (embeddingType.equals(EmbeddingType.VSD)||
				embeddingType.equals(EmbeddingType.VSDX)||
				embeddingType.equals(EmbeddingType.VSDM)){
			return TemplateLoader.openResource(lookupStrings[5]);
		}

		int iconSize = 32;

		if (embeddingType.equals(EmbeddingType.DOC)) {
			resource = lookupStrings[16] + iconSize + lookupStrings[8];	
		}
		else if (embeddingType.equals(EmbeddingType.PPT)) {
			resource = lookupStrings[3] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.XLS)) {
			resource = lookupStrings[17] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.DOCX)) {
			resource = lookupStrings[15] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.MPP)) {
			resource = lookupStrings[28] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.ONE)||embeddingType.equals(EmbeddingType.ONE_PKG)) {
			resource = lookupStrings[11] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.PPTX)) {
			resource = lookupStrings[19] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.XLSX)) {
			resource = lookupStrings[30] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.PDF)) {
			resource = lookupStrings[12] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.TXT)) {
			resource = lookupStrings[9] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.CSV)) {
			resource = lookupStrings[20] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.XML)) {
			resource = lookupStrings[13] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.HTML)) {
			resource = lookupStrings[31] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.MHT)) {
			resource = lookupStrings[25] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.ZIP)) {
			resource = lookupStrings[23] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.MOV)) {
			resource = lookupStrings[32] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.WAV)) {
			resource = lookupStrings[14] + iconSize + lookupStrings[7];	
		}
		else if (embeddingType.equals(EmbeddingType.WMV)) {
			resource = lookupStrings[27] + iconSize + lookupStrings[7];	
		}

		if (resource==null) {
			// unrecognised type: fall back to the default icon
			return TemplateLoader.openResource(lookupStrings[18]);
		}

		resource = lookupStrings[29] + resource;
		
		return TemplateLoader.openResource(resource);
	}
	
	private static final String[] lookupStrings;
	// Decodes the packed string table
	static {
		String[] strings = new String[33];
		int count = 0;
		String packed = "\u001bCHH:\u0003F\u0007B@\u0011+\u0005J\u001bI\u0003\u000c)\u001eMY\u0014\u001c\u00152_S\u001a@\u0014\u001bKKJ#\u0012L\u001aT\u0001\u00089\u0016|G\u0015\u0000\u0015$\u0016\u0016\u001bCHH>\u0014[\u0000\nG\u0006%\u001f\u000eG\u0015^\u001dd\u0001M\u0013\u0004\u0004WZ:\u0014\u001bKKJ#\u0012L\u001aT\u0001\u0015.\u0017|G\u0015\u0000\u0015$\u0016\u0014\u001bKKJ#\u0012L\u001aT\u0001\u00139\u0015|G\u0015\u0000\u0015$\u0016\u001d\u001bCHH9\u0001Q\u0011FJ\u0016\"\u0014F\u0000\nG\u0006%\u001f\u000eG\u0015^\u001dd\u0001M\u0013\u0004ZW@\u0002\u0004ZW@\u0002\u0004\u0000_Z:\n\u001bKKJ#\u0012L\u001aT\u0001\u0004\u001bIK:\u0004\u0004CH:\u0004\u000cJB:\u0004\u0003FX:";
		int packedLength = "\u001bCHH:\u0003F\u0007B@\u0011+\u0005J\u001bI\u0003\u000c)\u001eMY\u0014\u001c\u00152_S\u001a@\u0014\u001bKKJ#\u0012L\u001aT\u0001\u00089\u0016|G\u0015\u0000\u0015$\u0016\u0016\u001bCHH>\u0014[\u0000\nG\u0006%\u001f\u000eG\u0015^\u001dd\u0001M\u0013\u0004\u0004WZ:\u0014\u001bKKJ#\u0012L\u001aT\u0001\u0015.\u0017|G\u0015\u0000\u0015$\u0016\u0014\u001bKKJ#\u0012L\u001aT\u0001\u00139\u0015|G\u0015\u0000\u0015$\u0016\u001d\u001bCHH9\u0001Q\u0011FJ\u0016\"\u0014F\u0000\nG\u0006%\u001f\u000eG\u0015^\u001dd\u0001M\u0013\u0004ZW@\u0002\u0004ZW@\u0002\u0004\u0000_Z:\n\u001bKKJ#\u0012L\u001aT\u0001\u0004\u001bIK:\u0004\u0004CH:\u0004\u000cJB:\u0004\u0003FX:".length();
		char chunkLength = '\u001e';
		int offset = -1;
		decode:
		while (true) {
			String chunk = packed.substring(++offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int length = chars.length;
				int pos = 0;
				do {
					int key;
					switch (pos % 7) {
					case 0:
						key = 116;
						break;
					case 1:
						key = 39;
						break;
					case 2:
						key = 46;
						break;
					case 3:
						key = 101;
						break;
					case 4:
						key = 74;
						break;
					case 5:
						key = 113;
						break;
					default:
						key = 35;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ key);
					pos++;
				} while (pos < length);
				strings[count++] = new String(chars).intern();
				if ((offset += chunkLength) < packedLength) {
					chunkLength = packed.charAt(offset);
					if (pass != 0) {
						continue decode;
					}
				} else if (pass == 0) {
					break decode;
				} else {
					packed = "\u0010HM\u001d\u0015\u0004\u0010HM:\u0004\u000cK]:\u0018\u001bKKJ#\u0012L\u001aT\u0001\u0001/\u0017B\u0001KZ:yC\r\u0004II\u0005\u0004WZ\u001d\u0015\u0004\u0017TX:\u0011:H\u000e\u000c)\u001eMTAA\u0017j\u0005Z\u0004B\u000e\t\u001dJO\u0002/^S\u001a@\u0004\u000eN^:\u0015\u001bKKJ#\u0012L\u001aT\u0001\u0008'\u0010S+\u0014\u001cK:\u001fD\u0004\u0019OZ:\t\u001dJO\u0002/^S\u001a@\u0004\u0003JX:\u0004\u0019W^:\n\u001bKKJ#\u0012L\u001aT\u0001\u0005\u000cK]\u001d\u0015\u0005\u001cSC\t\u0015\u0004\u0019HX:";
					packedLength = "\u0010HM\u001d\u0015\u0004\u0010HM:\u0004\u000cK]:\u0018\u001bKKJ#\u0012L\u001aT\u0001\u0001/\u0017B\u0001KZ:yC\r\u0004II\u0005\u0004WZ\u001d\u0015\u0004\u0017TX:\u0011:H\u000e\u000c)\u001eMTAA\u0017j\u0005Z\u0004B\u000e\t\u001dJO\u0002/^S\u001a@\u0004\u000eN^:\u0015\u001bKKJ#\u0012L\u001aT\u0001\u0008'\u0010S+\u0014\u001cK:\u001fD\u0004\u0019OZ:\t\u001dJO\u0002/^S\u001a@\u0004\u0003JX:\u0004\u0019W^:\n\u001bKKJ#\u0012L\u001aT\u0001\u0005\u000cK]\u001d\u0015\u0005\u001cSC\t\u0015\u0004\u0019HX:".length();
					chunkLength = '\u0005';
					offset = -1;
				}
				chunk = packed.substring(++offset, offset + chunkLength);
				pass = 0;
			}
		}
		lookupStrings = strings;
	}
}

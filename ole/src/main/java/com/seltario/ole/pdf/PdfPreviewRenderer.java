package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.data.ImageStyleHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;

/**
 * Given a PDF doc, render a preview image of its first page.
 */
public class PdfPreviewRenderer {

	private final String tag = constants[1];

	public static int flag;

	private byte[] pdfBytes;
	private int height;
	private int width;
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public PdfPreviewRenderer(byte[] pdfBytes) {
		this.pdfBytes = pdfBytes;		
	}

	public byte[] renderPreview() throws OLEException {

		byte[] retval = null;
		
		try {
			PdfDecoder pdfDecoder = new PdfDecoder(true);   
			FontMappings.setFontReplacements(); 
			pdfDecoder.openPdfArray(pdfBytes); 

			pdfDecoder.setExtractionMode(0, 1f);
			
			BufferedImage pageImage = pdfDecoder.getPageAsImage(1);
		    
		    // page size:
		    height = pageImage.getHeight();
		    width = pageImage.getWidth();
			
	        pdfDecoder.closePdfFile();
	        
			// Write the result
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ImageIO.write(pageImage, constants[2], outputStream);
			outputStream.flush();	
			retval = outputStream.toByteArray();
			outputStream.close();
					
		} catch (Exception e) {
			throw new OLEException(e);
		}

		return retval;  
	}
	
	public String getMimeType() {
		return constants[0]; 
	}	
	
	public String getDimensions() {
		return ImageStyleHelper.formatDimensions(width, height, 96d);
	}

	private static final String[] constants;

	static {
		// constants are stored XOR-masked and length-prefixed
		String[] decoded = new String[3];
		int count = 0;
		String packed = "v:4 \u0010\\\u0007q0\u000bo33j\u0005\u0001\u0012i>00\u0003o92";
		int packedLength = "v:4 \u0010\\\u0007q0\u000bo33j\u0005\u0001\u0012i>00\u0003o92".length();
		char segmentLength = '\t';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 87;
						break;
					case 2:
						mask = 85;
						break;
					case 3:
						mask = 71;
						break;
					case 4:
						mask = 117;
						break;
					case 5:
						mask = 115;
						break;
					default:
						mask = 119;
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
		constants = decoded;
	}


}

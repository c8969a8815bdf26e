/*
 * Builds the small PDF the tests embed and reads back the content an OLE object part stores. pdf()
 * assembles the file as text and records each object's byte offset as it goes, so the
 * cross-reference table and startxref value match the bytes. stored() extracts the content through
 * the PDF or the ODF routine into a byte array, so tests can compare it with their input.
 */
package com.seltario.ole;

import com.seltario.ole.odf.OdfOleStorage;
import com.seltario.ole.pdf.OleDocumentAccess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;

/** Small files the tests embed. */
public class TestFiles {

	/** A one-page PDF, 200 by 100 points, with a blue rectangle. */
	public static byte[] pdf() {
		// Sets the fill colour to RGB blue and fills a 100 by 50 rectangle at 20,20.
		String content = "0 0 1 rg 20 20 100 50 re f";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// One subsection from object 0 with objects.length + 1 = 5 entries; entry 0 is the
		// free-list head with generation 65535.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// The offset is taken before the object is appended, and each entry is exactly 20
			// bytes with its space and newline.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// startxref must hold the offset of the "xref" keyword, which is the current length.
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
				.append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		// ISO-8859-1 writes one byte per character, so the character offsets above stay valid byte
		// offsets.
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}


	/** The content stored in an OLE object part: a PDF's, or else an ODF document's. */
	public static byte[] stored(Part part, boolean pdf) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (pdf) {
			OleDocumentAccess.writeDocumentTo((OleObjectBinaryPart) part, out);
		} else {
			OdfOleStorage.extractData((OleObjectBinaryPart) part, out);
		}
		return out.toByteArray();
	}
}

package com.seltario.ole;

import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;

/**
 * Creates the part that holds an object's content as Office itself stores
 * that type, or none when the type has no such form.
 */
public class OleBinaryPartFactory {

	/** The package's top folder, under which the embeddings folder is. */
	public enum PartKind {
		word, xl
	}

	/**
	 * @return an embedded package part for an Office Open XML file, an OLE
	 *         object part holding a compound-file Office document as is, or
	 *         null for any other type or no content
	 */
	public static BinaryPart createPart(PartKind kind, EmbeddingType type, byte[] content)
			throws InvalidFormatException {
		// No content means no part; callers then build a template-based part or a link instead.
		if (content == null) {
			return null;
		}
		// With kind word this gives "/word/embeddings/"; with xl, "/xl/embeddings/".
		String folder = "/" + kind.name() + "/embeddings/";
		BinaryPart part;
		switch (type) {
		case DOCX:
			part = packagePart(folder + "Microsoft_Word_Document.docx",
					"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			break;
		case XLSX:
			part = packagePart(folder + "Microsoft_Excel_Worksheet.xlsx",
					"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			break;
		case PPTX:
			part = packagePart(folder + "Microsoft_PowerPoint_Presentation.pptx",
					"application/vnd.openxmlformats-officedocument.presentationml.presentation");
			break;
		case VSDX:
			part = packagePart(folder + "Microsoft_Visio_Drawing.vsdx", "application/vnd.ms-visio.drawing");
			break;
		case VSDM:
			part = packagePart(folder + "Microsoft_Visio_Drawing.vsdm", "application/vnd.ms-visio.drawing.macroEnabled");
			break;
		// All compound-file types share one fixed name, as each Open XML type has its own; callers
		// add parts with RENAME_IF_NAME_EXISTS so repeated embeddings get distinct names.
		case DOC:
		case XLS:
		case PPT:
		case VSD:
			part = new OleObjectBinaryPart(new PartName(folder + "oleObject1.bin"));
			break;
		// Any other type returns null even when content is given.
		default:
			return null;
		}
		part.setBinaryData(content);
		return part;
	}

	private static BinaryPart packagePart(String name, String contentType) throws InvalidFormatException {
		EmbeddedPackagePart part = new EmbeddedPackagePart(new PartName(name));
		part.setContentType(new ContentType(contentType));
		return part;
	}
}

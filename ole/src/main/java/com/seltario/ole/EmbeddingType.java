/*
 * Lists the kinds of file that can be embedded or linked as an OLE object, giving each one an OLE
 * template resource, a ProgID and a display name through fixed constructor arguments. Constants
 * can share values: a pair of old and new formats often shares one template but carries a
 * different ProgID. Every kind that goes through package.bin also shares the ProgID Package and
 * the display name Packager Shell Object.
 */
package com.seltario.ole;

/**
 * The kinds of file that can be embedded or linked as an OLE object, each with
 * its OLE template, its ProgID and its display name.
 */
public enum EmbeddingType {

	/**
	 * DOC and DOCX use the same template and differ only in ProgID, version 8 against version 12;
	 * PPT/PPTX and XLS/XLSX follow the same pattern.
	 */
	DOC("word.bin", "Word.Document.8", "Document"),
	DOCX("word.bin", "Word.Document.12", "Document"),
	PPT("powerpoint.bin", "PowerPoint.Show.8", "Presentation"),
	PPTX("powerpoint.bin", "PowerPoint.Show.12", "Presentation"),
	VSD("visio.bin", "Visio.Drawing.11", "Visio Drawing"),
	/**
	 * VSDX and VSDM have identical values, so only the constant tells them apart.
	 */
	VSDX("visio.bin", "Visio.Drawing.15", "Visio Drawing"),
	VSDM("visio.bin", "Visio.Drawing.15", "Visio Drawing"),
	XLS("excel.bin", "Excel.Sheet.8", "Worksheet"),
	XLSX("excel.bin", "Excel.Sheet.12", "Worksheet"),
	PDF("pdf.bin", "AcroExch.Document.DC", "Acrobat Document"),
	ODP("odp.bin", "opendocument.ImpressDocument.1", "OpenDocument Presentation"),
	ODS("ods.bin", "opendocument.CalcDocument.1", "OpenDocument Spreadsheet"),
	ODT("odt.bin", "opendocument.WriterDocument.1", "OpenDocument Text"),
	/**
	 * From here, every kind but MPP and ONE is embedded through the package template with the
	 * ProgID Package.
	 */
	MMAP("package.bin", "Package", "Packager Shell Object"),
	MSG("package.bin", "Package", "Packager Shell Object"),
	MPP("project.bin", "MSProject.Project.9", "Project"),
	ONE("onenote.bin", "OneNote.File", "OneNote"),
	/**
	 * Unlike ONE, which has its own onenote template and ProgID, ONE_PKG goes through the package
	 * template.
	 */
	ONE_PKG("package.bin", "Package", "Packager Shell Object"),
	TXT("package.bin", "Package", "Packager Shell Object"),
	CSV("package.bin", "Package", "Packager Shell Object"),
	XML("package.bin", "Package", "Packager Shell Object"),
	HTML("package.bin", "Package", "Packager Shell Object"),
	MHT("package.bin", "Package", "Packager Shell Object"),
	ZIP("package.bin", "Package", "Packager Shell Object"),
	MOV("package.bin", "Package", "Packager Shell Object"),
	WAV("package.bin", "Package", "Packager Shell Object"),
	WMV("package.bin", "Package", "Packager Shell Object");

	private final String fileName;
	private final String progId;
	private final String name;

	EmbeddingType(String fileName, String progId, String name) {
		this.fileName = fileName;
		this.progId = progId;
		this.name = name;
	}

	/** The OLE template resource of this type. */
	public String getFileName() {
		return fileName;
	}

	public String getProgId() {
		return progId;
	}

	/** The object's display name. */
	public String getName() {
		return name;
	}
}

/*
 * Tests how the OLE helpers for spreadsheets embed and link files in a worksheet. Each test builds
 * a one-sheet workbook, adds objects through a helper, saves and reloads it, and checks the
 * reloaded package. objects() checks each sheet's OLE objects against the shapes in its VML
 * drawing. links() lists the workbook's external link targets in order, which tests match to link
 * objects by position.
 */
package com.seltario.ole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.extract.CompObjData;
import com.seltario.ole.odf.OdfOleHelperXlsx;
import com.seltario.ole.pdf.PdfOleHelperXlsx;
import com.seltario.ole.sheet.OleObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.root.Xml;
import org.junit.Test;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTLegacyDrawing;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.Worksheet;

public class XlsxOleTest {

	/**
	 * Link target for the ODF and PDF links; it is compared with the external link targets after
	 * reload.
	 */
	private static final String URL = "file:///C:/shared/report.pdf";
	/**
	 * Every embed and link in these tests gets this same anchor.
	 */
	private static final int[] ANCHOR = { 1, 0, 1, 0, 3, 0, 5, 0 };

	static SpreadsheetMLPackage workbook() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
		return pkg;
	}

	/**
	 * Called repeatedly, on both the built and the reloaded package.
	 */
	static WorksheetPart sheet(SpreadsheetMLPackage pkg) throws Exception {
		return pkg.getWorkbookPart().getWorksheet(0);
	}

	/**
	 * Saves to bytes and loads again, so assertions see only what survives serialization.
	 */
	static SpreadsheetMLPackage reload(SpreadsheetMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return SpreadsheetMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Checks the sheet's objects against its VML drawing; returns them. */
	static List<CTOleObject> objects(WorksheetPart sheet, int count) throws Exception {
		// The VML part is found through the sheet's legacy drawing relationship id.
		Worksheet ws = sheet.getContents();
		VMLPart vml = (VMLPart) sheet.getRelationshipsPart().getPart(ws.getLegacyDrawing().getId());
		Set<String> shapeIds = new HashSet<String>();
		for (Object o : ((Xml) vml.getContents()).getAny()) {
			if (XmlUtils.unwrap(o) instanceof CTShape) {
				CTShape shape = (CTShape) XmlUtils.unwrap(o);
				// add returns false on a repeated id, so two shapes with one id fail here.
				assertTrue(shapeIds.add(shape.getVmlId()));
				// The shape's first child must be image data whose relationship leads to an image
				// part.
				CTImageData data = (CTImageData) XmlUtils.unwrap(shape.getPathOrFormulasOrHandles().get(0));
				assertTrue(vml.getRelationshipsPart().getPart(data.getRelid()) instanceof BinaryPartAbstractImage);
			}
		}
		List<CTOleObject> objects = ws.getOleObjects().getOleObject();
		assertEquals(count, objects.size());
		// Object and shape counts must both equal count, so no object lacks a shape and no extra
		// shape exists.
		assertEquals(count, shapeIds.size());
		for (CTOleObject object : objects) {
			// For example, shapeId 1025 must match a shape with id "_x0000_s1025".
			assertTrue(shapeIds.contains("_x0000_s" + object.getShapeId()));
		}
		return objects;
	}

	static Part part(WorksheetPart sheet, CTOleObject object) {
		// Resolves the object's relationship id among the worksheet's relationships.
		return sheet.getRelationshipsPart().getPart(object.getId());
	}

	/** The targets of the workbook's external links, in order. */
	static List<String> links(SpreadsheetMLPackage pkg) throws Exception {
		List<String> targets = new ArrayList<String>();
		// Walks the external references in workbook order; callers index the result by link
		// position.
		for (CTExternalReference ref : pkg.getWorkbookPart().getContents().getExternalReferences().getExternalReference()) {
			Part link = pkg.getWorkbookPart().getRelationshipsPart().getPart(ref.getId());
			// Only the link part's first relationship is read, and it must point outside the
			// package.
			Relationship rel = link.getRelationshipsPart().getRelationships().getRelationship().get(0);
			assertEquals("External", rel.getTargetMode());
			targets.add(rel.getTarget());
		}
		return targets;
	}

	@Test
	public void helperEmbedsAnyTypeAndLinks() throws Exception {
		SpreadsheetMLPackage pkg = workbook();
		// Declared final so the lambdas below can capture it.
		final OleHelperXlsx helper = new OleHelperXlsx(pkg);
		byte[] txt = "some text".getBytes(StandardCharsets.UTF_8), docx = "docx bytes".getBytes(StandardCharsets.UTF_8);
		// TXT gets name, path and command; DOCX has no command; XLSX is linked, not embedded.
		helper.embed(sheet(pkg), ANCHOR, txt, null, null, EmbeddingType.TXT, "a.txt", "C:\\a.txt", "notepad a.txt");
		helper.embed(sheet(pkg), ANCHOR, docx, null, null, EmbeddingType.DOCX, "b.docx", "C:\\b.docx", null);
		helper.link(sheet(pkg), ANCHOR, null, null, EmbeddingType.XLSX, "c.xlsx", "C:\\c.xlsx");
		// Passed to DocxOleTest.refused: a PDF type through this general helper, and a helper over
		// a package made with the bare constructor; the count of three below shows neither added
		// an object.
		DocxOleTest.refused(() -> { helper.embed(sheet(pkg), ANCHOR, txt, null, null, EmbeddingType.PDF, "x", "x", "x"); return null; });
		DocxOleTest.refused(() -> { new OleHelperXlsx(new SpreadsheetMLPackage()).embed(sheet(pkg), ANCHOR, txt, null, null, EmbeddingType.TXT, "x", "x", "x"); return null; });

		SpreadsheetMLPackage again = reload(pkg);
		List<CTOleObject> objects = objects(sheet(again), 3);
		assertEquals("Package", objects.get(0).getProgId());
		// Compares the expected CompObj data with the one read from the stored part, both
		// serialized to bytes.
		assertArrayEquals(new CompObjData("a.txt", "C:\\a.txt", "notepad a.txt", txt).toOutputStream().toByteArray(),
				new OleEmbeddingManager((OleObjectBinaryPart) part(sheet(again), objects.get(0))).readCompObj().toOutputStream().toByteArray());
		assertEquals("Word.Document.12", objects.get(1).getProgId());
		// The DOCX is stored as an embedded package part with its bytes unchanged.
		assertTrue(part(sheet(again), objects.get(1)) instanceof EmbeddedPackagePart);
		assertArrayEquals(docx, ((BinaryPart) part(sheet(again), objects.get(1))).getBytes());
		assertEquals("Excel.Sheet.12", objects.get(2).getProgId());
		// A link object has no relationship id; its link formula "[1]!''''" points to external
		// link 1.
		assertNull(objects.get(2).getId());
		assertEquals("[1]!''''", objects.get(2).getLink());
		assertEquals("file:///C:\\c.xlsx", links(again).get(0));
	}

	@Test
	public void odfHelperEmbedsAndLinks() throws Exception {
		SpreadsheetMLPackage pkg = workbook();
		final OdfOleHelperXlsx helper = new OdfOleHelperXlsx(pkg);
		byte[] odt = "odt bytes".getBytes(StandardCharsets.UTF_8), ods = "ods bytes".getBytes(StandardCharsets.UTF_8);
		// Placeholder picture for the PDF image link below.
		byte[] image = new EmbeddingPlaceholderRenderer().renderEmbedding(EmbeddingType.PDF, null);
		helper.embedUsingIcon(sheet(pkg), ANCHOR, EmbeddingType.ODT, odt, "a.odt");
		helper.embedEditInPlace(sheet(pkg), ANCHOR, EmbeddingType.ODS, ods, null, null);
		helper.linkUsingIcon(sheet(pkg), ANCHOR, EmbeddingType.ODP, URL, "c.odp");
		helper.linkUsingImage(sheet(pkg), ANCHOR, EmbeddingType.PDF, URL, image);
		// A DOCX through the ODF helper and an image link with no image go to refused; the count
		// of four shows neither was added.
		DocxOleTest.refused(() -> { helper.embedUsingIcon(sheet(pkg), ANCHOR, EmbeddingType.DOCX, odt, "x"); return null; });
		DocxOleTest.refused(() -> { helper.linkUsingImage(sheet(pkg), ANCHOR, EmbeddingType.ODT, URL, null); return null; });

		SpreadsheetMLPackage again = reload(pkg);
		List<CTOleObject> objects = objects(sheet(again), 4);
		assertEquals("opendocument.WriterDocument.1", objects.get(0).getProgId());
		// false selects the ODF extraction path in TestFiles.stored.
		assertArrayEquals(odt, TestFiles.stored(part(sheet(again), objects.get(0)), false));
		assertArrayEquals(ods, TestFiles.stored(part(sheet(again), objects.get(1)), false));
		assertEquals("opendocument.ImpressDocument.1", objects.get(2).getProgId());
		assertEquals("AcroExch.Document.DC", objects.get(3).getProgId());
		// Only the ODP and PDF links create external links; the second target is URL.
		assertEquals(2, links(again).size());
		assertEquals(URL, links(again).get(1));
	}

	@Test
	public void pdfHelperEmbedsAndLinks() throws Exception {
		SpreadsheetMLPackage pkg = workbook();
		final PdfOleHelperXlsx helper = new PdfOleHelperXlsx(pkg);
		byte[] pdf = TestFiles.pdf();
		byte[] image = new EmbeddingPlaceholderRenderer().renderEmbedding(EmbeddingType.PDF, null);
		// Three embeds, first without icon or image, then with each; followed by three links.
		helper.embed(sheet(pkg), ANCHOR, pdf);
		helper.embedUsingIcon(sheet(pkg), ANCHOR, pdf, "a.pdf");
		helper.embedUsingImage(sheet(pkg), ANCHOR, pdf, image, "image/png");
		helper.link(sheet(pkg), ANCHOR, URL, pdf);
		helper.linkUsingIcon(sheet(pkg), ANCHOR, URL, "b.pdf");
		helper.linkUsingImage(sheet(pkg), ANCHOR, URL, image);
		DocxOleTest.refused(() -> { helper.linkUsingImage(sheet(pkg), ANCHOR, URL, null); return null; });

		SpreadsheetMLPackage again = reload(pkg);
		List<CTOleObject> objects = objects(sheet(again), 6);
		// The three parts go into a set; a size of 3 shows each embed has its own part.
		Set<Part> parts = new HashSet<Part>();
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(pdf, TestFiles.stored(part(sheet(again), objects.get(i)), true));
			parts.add(part(sheet(again), objects.get(i)));
		}
		assertEquals(3, parts.size());
		for (int i = 3; i < 6; i++) {
			assertEquals("AcroExch.Document.DC", objects.get(i).getProgId());
			// The three links are the only external links, in creation order, so object i pairs
			// with link i - 3.
			assertEquals(URL, links(again).get(i - 3));
		}
	}

	@Test
	public void eachLinkRefersToItsOwnExternalLink() throws Exception {
		SpreadsheetMLPackage pkg = workbook();
		// Three different helpers each add one link to the same workbook.
		new OleHelperXlsx(pkg).link(sheet(pkg), ANCHOR, null, null, EmbeddingType.XLSX, "c.xlsx", "C:\\c.xlsx");
		new OdfOleHelperXlsx(pkg).linkUsingIcon(sheet(pkg), ANCHOR, EmbeddingType.ODP, URL, "c.odp");
		new PdfOleHelperXlsx(pkg).linkUsingIcon(sheet(pkg), ANCHOR, "file:///C:/shared/other.pdf", "b.pdf");

		SpreadsheetMLPackage again = reload(pkg);
		List<CTOleObject> objects = objects(sheet(again), 3);
		for (int i = 0; i < 3; i++) {
			// For example, the third object must read "[3]!''''", so no two links share an
			// external link.
			assertEquals("[" + (i + 1) + "]!''''", objects.get(i).getLink());
		}
		assertEquals(Arrays.asList("file:///C:\\c.xlsx", URL, "file:///C:/shared/other.pdf"), links(again));
	}

	@Test
	public void objectJoinsCommentDrawing() throws Exception {
		SpreadsheetMLPackage pkg = workbook();
		// A hand-made comment drawing with one note shape and its shapetype becomes the sheet's
		// legacy drawing before any embed, so the embed must join it.
		VMLPart comments = new VMLPart();
		sheet(pkg).addTargetPart(comments);
		comments.setJaxbElement((Xml) XmlUtils.unmarshalString("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\""
				+ " xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">"
				+ "<v:shapetype id=\"_x0000_t202\" coordsize=\"21600,21600\" o:spt=\"202\" path=\"m,l,21600r21600,l21600,xe\"/>"
				+ "<v:shape id=\"_x0000_s1025\" type=\"#_x0000_t202\" style=\"position:absolute;visibility:hidden\">"
				+ "<x:ClientData ObjectType=\"Note\"><x:Row>0</x:Row><x:Column>0</x:Column></x:ClientData></v:shape></xml>"));
		CTLegacyDrawing drawing = new CTLegacyDrawing();
		drawing.setId(comments.getSourceRelationship().getId());
		sheet(pkg).getContents().setLegacyDrawing(drawing);
		new OleHelperXlsx(pkg).embed(sheet(pkg), ANCHOR, "some text".getBytes(StandardCharsets.UTF_8), null, null,
				EmbeddingType.TXT, "a.txt", "C:\\a.txt", "notepad a.txt");
		// Appends a third shape directly, with a title holding XML special characters to test
		// escaping.
		new OleObjectBuilder(1).appendVmlShape(comments, "rId9", ANCHOR, "R&D <\"1\">.pdf");

		SpreadsheetMLPackage again = reload(pkg);
		Set<String> shapetypes = new HashSet<String>();
		List<CTShape> shapes = new ArrayList<CTShape>();
		// The drawing is found in the reloaded package by its part name.
		for (Object o : ((VMLPart) again.getParts().get(comments.getPartName())).getContents().getAny()) {
			if (XmlUtils.unwrap(o) instanceof CTShapetype) {
				shapetypes.add("#" + ((CTShapetype) XmlUtils.unwrap(o)).getVmlId());
			} else {
				shapes.add((CTShape) XmlUtils.unwrap(o));
			}
		}
		// The note, the embed's shape and the appended shape; every shape's type must name a
		// shapetype in this drawing.
		assertEquals(3, shapes.size());
		for (CTShape shape : shapes) {
			assertTrue(shapetypes.contains(shape.getType()));
		}
		// The title survives save and reload unchanged.
		assertEquals("R&D <\"1\">.pdf", ((CTImageData) XmlUtils.unwrap(shapes.get(2).getPathOrFormulasOrHandles().get(0))).getTitle());
	}
}

/*
 * Builds Word packages with the Office, ODF and PDF OLE helpers, saves and reloads them, and
 * checks the resulting w:object markup, relationships and stored bytes. Each test places runs in
 * body paragraphs, either with add or through a helper's index argument, and round-trips the
 * package through reload. It then inspects paragraphs by position with lastRun and check. check
 * ties each OLE element to its VML preview shape, its preview image and its target part or
 * external link, while refused asserts that a call throws OLEException. The last test pins the
 * argument order of OleObjectBuilder.createObject.
 */
package com.seltario.ole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.extract.CompObjData;
import com.seltario.ole.odf.OdfOleHelperDocx;
import com.seltario.ole.pdf.PdfOleHelperDocx;
import com.seltario.ole.sheet.OleObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocxOleTest {

	/**
	 * Gives each test a fresh folder; the PDF test writes the file for linkFile there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Serves both as the link target handed to the helpers and as the target check expects on
	 * every external relationship.
	 */
	private static final String URL = "file:///C:/shared/report.pdf";

	/**
	 * Saving to memory and loading again makes the assertions see only what survives
	 * serialization, not the in-memory objects the helpers built.
	 */
	static WordprocessingMLPackage reload(WordprocessingMLPackage wmlp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wmlp.save(out);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Checks the run's object against the (reloaded) package; returns the object part, null for a link. */
	static Part check(WordprocessingMLPackage wmlp, R run, String progId, boolean linked) throws Exception {
		// The object is expected as the first child of the run; a run with other leading content
		// makes this cast fail.
		CTObject object = (CTObject) XmlUtils.unwrap(run.getContent().get(0));
		CTShape shape = shape(object);
		CTOLEObject ole = null;
		// Keeps the last CTOLEObject among the object's children; if there is none, ole stays null
		// and the next line throws NullPointerException.
		for (Object o : object.getAnyAndAny()) {
			Object u = XmlUtils.unwrap(o);
			ole = u instanceof CTOLEObject ? (CTOLEObject) u : ole;
		}
		assertEquals(progId, ole.getProgID());
		// The OLE element must name the VML shape that shows its preview.
		assertEquals(shape.getVmlId(), ole.getShapeID());
		assertEquals(linked ? STOLEType.LINK : STOLEType.EMBED, ole.getType());
		// The preview reference is the first child of the shape and must resolve through the main
		// document's relationships to an image part.
		CTImageData data = (CTImageData) XmlUtils.unwrap(shape.getPathOrFormulasOrHandles().get(0));
		assertTrue(wmlp.getMainDocumentPart().getRelationshipsPart().getPart(data.getId()) instanceof BinaryPartAbstractImage);
		Relationship rel = wmlp.getMainDocumentPart().getRelationshipsPart().getRelationshipByID(ole.getId());
		// A link must point outside the package at URL and has no part to return; an embedding
		// returns the part its relationship targets.
		if (linked) {
			assertEquals("External", rel.getTargetMode());
			assertEquals(URL, rel.getTarget());
			return null;
		}
		return wmlp.getMainDocumentPart().getRelationshipsPart().getPart(rel);
	}

	/** The preview shape of a w:object, wrapped or not. */
	static CTShape shape(Object object) {
		// Unwraps both the object and each child, so it accepts a JAXBElement taken from run
		// content as well as a bare CTObject; returns the first shape, or null when there is none.
		for (Object o : ((CTObject) XmlUtils.unwrap(object)).getAnyAndAny()) {
			if (XmlUtils.unwrap(o) instanceof CTShape) {
				return (CTShape) XmlUtils.unwrap(o);
			}
		}
		return null;
	}

	static void add(WordprocessingMLPackage wmlp, R run) {
		// Each run gets its own paragraph appended at the end of the body, so a run is later found
		// by its paragraph's body index.
		P p = new P();
		p.getContent().add(run);
		wmlp.getMainDocumentPart().getContent().add(p);
	}

	static R lastRun(WordprocessingMLPackage wmlp, int index) {
		// Returns the first content item of the paragraph at the given body index, cast to a run.
		return (R) ((P) wmlp.getMainDocumentPart().getContent().get(index)).getContent().get(0);
	}

	static void refused(Callable<?> call) throws Exception {
		// Only OLEException counts as a refusal; a normal return reaches fail(), and any other
		// exception propagates and fails the test.
		try {
			call.call();
			fail();
		} catch (OLEException expected) {
		}
	}

	@Test
	public void officeHelperEmbedsAndLinks() throws Exception {
		WordprocessingMLPackage wmlp = WordprocessingMLPackage.createPackage();
		OleHelperDocx helper = new OleHelperDocx(wmlp);
		byte[] docx = "docx bytes".getBytes(StandardCharsets.UTF_8), txt = "some text".getBytes(StandardCharsets.UTF_8);
		wmlp.getMainDocumentPart().addParagraphOfText("body");
		R office = helper.embedOffice(EmbeddingType.DOCX, "a.docx", docx, null);
		R linked = helper.linkOffice(EmbeddingType.XLSX, "b.xlsx", URL, null);
		R text = helper.embed(EmbeddingType.TXT, "c.txt", "C:\\c.txt", "notepad c.txt", txt, null);
		R text2 = helper.embed(EmbeddingType.TXT, "d.txt", "C:\\d.txt", "notepad d.txt", txt, null);
		// Index 0 puts the CSV object before the "body" paragraph, so after the four add calls the
		// body reads csv, body, docx, xlsx link, txt, txt: six paragraphs, checked at positions 2
		// to 5 and then 0.
		helper.embed(0, EmbeddingType.CSV, "e.csv", "C:\\e.csv", "", txt, null);
		for (R run : new R[] { office, linked, text, text2 }) {
			add(wmlp, run);
		}

		WordprocessingMLPackage again = reload(wmlp);
		assertEquals(6, again.getMainDocumentPart().getContent().size());
		Part docxPart = check(again, lastRun(again, 2), "Word.Document.12", false);
		assertTrue(docxPart instanceof EmbeddedPackagePart);
		assertArrayEquals(docx, ((BinaryPart) docxPart).getBytes());
		check(again, lastRun(again, 3), "Excel.Sheet.12", true);
		OleObjectBinaryPart textPart = (OleObjectBinaryPart) check(again, lastRun(again, 4), "Package", false);
		// The CompObj read back from the stored part must equal one built from the same file name,
		// path, command and bytes.
		assertArrayEquals(new CompObjData("c.txt", "C:\\c.txt", "notepad c.txt", txt).toOutputStream().toByteArray(),
				new OleEmbeddingManager(textPart).readCompObj().toOutputStream().toByteArray());
		// Two TXT embeddings with the same content still get separate parts.
		assertNotEquals(textPart.getPartName(), check(again, lastRun(again, 5), "Package", false).getPartName());
		check(again, lastRun(again, 0), "Package", false);
	}

	@Test
	public void officeHelperRefusesOtherTypes() throws Exception {
		final OleHelperDocx helper = new OleHelperDocx(WordprocessingMLPackage.createPackage());
		// The Office calls reject null, TXT and PDF, and embed and link reject ODT and null; each
		// call must throw OLEException.
		refused(() -> helper.embedOffice(null, "x", new byte[1], null));
		refused(() -> helper.embedOffice(EmbeddingType.TXT, "x", new byte[1], null));
		refused(() -> helper.linkOffice(EmbeddingType.PDF, "x", URL, null));
		refused(() -> helper.embed(EmbeddingType.ODT, "x", "x", "x", new byte[1], null));
		refused(() -> helper.link(null, "x", "x", "x", URL, null));
	}

	@Test
	public void odfHelperEmbedsAndLinks() throws Exception {
		WordprocessingMLPackage wmlp = WordprocessingMLPackage.createPackage();
		final OdfOleHelperDocx helper = new OdfOleHelperDocx(wmlp);
		byte[] odt = "odt bytes".getBytes(StandardCharsets.UTF_8), ods = "ods bytes".getBytes(StandardCharsets.UTF_8);
		add(wmlp, helper.embedUsingIcon(EmbeddingType.ODT, odt, "a.odt"));
		// Index 5 lies past the one-paragraph body, and the checks find this object right after
		// the ODT one. The PDF link inserted at 0 later shifts everything by one, giving pdf, odt,
		// ods, odp.
		helper.embedEditInPlace(EmbeddingType.ODS, ods, 5, null);
		add(wmlp, helper.linkUsingIcon(EmbeddingType.ODP, URL, "c.odp"));
		helper.linkUsingImage(EmbeddingType.PDF, URL, 0, new EmbeddingPlaceholderRenderer().renderEmbedding(EmbeddingType.PDF, null));
		// A DOCX embed by icon and an image link with null bytes must both be refused.
		refused(() -> helper.embedUsingIcon(EmbeddingType.DOCX, odt, "x"));
		refused(() -> helper.linkUsingImage(EmbeddingType.ODT, URL, (byte[]) null));

		WordprocessingMLPackage again = reload(wmlp);
		check(again, lastRun(again, 0), "AcroExch.Document.DC", true);
		// The bytes read back from each embedded part must match the bytes that were embedded.
		assertArrayEquals(odt, TestFiles.stored(check(again, lastRun(again, 1), "opendocument.WriterDocument.1", false), false));
		assertArrayEquals(ods, TestFiles.stored(check(again, lastRun(again, 2), "opendocument.CalcDocument.1", false), false));
		check(again, lastRun(again, 3), "opendocument.ImpressDocument.1", true);
	}

	@Test
	public void pdfHelperEmbedsAndLinks() throws Exception {
		WordprocessingMLPackage wmlp = WordprocessingMLPackage.createPackage();
		final PdfOleHelperDocx helper = new PdfOleHelperDocx(wmlp);
		byte[] pdf = TestFiles.pdf();
		// Positions 0 to 2 are embeddings and 3 onward links. linkUsingImage with -1, linkFile and
		// link with -1 add their own paragraphs, and the nine-paragraph count and the style checks
		// at 7 and 8 show they land at the end.
		add(wmlp, helper.embed(pdf));
		add(wmlp, helper.embedUsingIcon(pdf, "a.pdf"));
		add(wmlp, helper.embedUsingImage(pdf, null));
		add(wmlp, helper.link(URL, pdf));
		add(wmlp, helper.linkUsingIcon(URL, "b.pdf"));
		helper.linkUsingImage(URL, -1, new EmbeddingPlaceholderRenderer().renderEmbedding(EmbeddingType.PDF, null));
		File file = folder.newFile("c.pdf");
		Files.write(file.toPath(), pdf);
		helper.linkFile(file, URL);
		// This style string must reappear unchanged on the VML preview shape, checked at positions
		// 7 and 8.
		add(wmlp, helper.link(URL, pdf, "width:30pt;height:15pt"));
		helper.link(-1, URL, pdf, "width:30pt;height:15pt");
		refused(() -> helper.linkUsingImage(URL, (byte[]) null));
		// a metafile preview, which ImageIO cannot read, needs its size given
		ByteBuffer emf = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(88);
		emf.putInt(40, 0x464D4520);
		// With the size left null, the helper must fail with an OLEException caused by an
		// IOException instead of producing a run.
		try {
			helper.linkUsingImage(URL, emf.array(), "image/x-emf", null);
			fail();
		} catch (OLEException e) {
			assertTrue(e.getCause() instanceof IOException);
		}

		WordprocessingMLPackage again = reload(wmlp);
		assertEquals(9, again.getMainDocumentPart().getContent().size());
		// Positions 0 to 2 hold the plain, icon and image embeddings, and each stores the whole
		// PDF.
		for (int i = 0; i <= 2; i++) {
			assertArrayEquals(pdf, TestFiles.stored(check(again, lastRun(again, i), "AcroExch.Document.DC", false), true));
		}
		// Positions 3 to 8 are links, so check returns null for each.
		for (int i = 3; i <= 8; i++) {
			assertNull(check(again, lastRun(again, i), "AcroExch.Document.DC", true));
		}
		assertEquals("width:30pt;height:15pt", shape(lastRun(again, 7).getContent().get(0)).getStyle());
		assertEquals("width:30pt;height:15pt", shape(lastRun(again, 8).getContent().get(0)).getStyle());
	}

	@Test
	public void builderTakesStyleThenImageId() throws Exception {
		// The checks show the fourth argument becomes the shape style and the fifth the image data
		// id; rId1 is not checked here.
		CTShape shape = shape(OleObjectBuilder.createObject(true, EmbeddingType.PDF, "rId1", "width:30pt;height:15pt", "rId2", false));
		assertEquals("width:30pt;height:15pt", shape.getStyle());
		assertEquals("rId2", ((CTImageData) XmlUtils.unwrap(shape.getPathOrFormulasOrHandles().get(0))).getId());
	}
}

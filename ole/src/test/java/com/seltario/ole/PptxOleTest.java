/*
 * Builds presentations with the ODF and PDF OLE helpers, saves and reloads them, and checks each
 * slide's OLE markup against its VML drawings, images and relationships. presentation and slide
 * address slides by part name, and all pulls capture groups out of marshalled XML. objects
 * verifies one slide and adds each VML shape id to a set that callers share across slides, so ids
 * must be unique across the package. Position arguments are top, then left, in points, as the last
 * test shows through the EMU offsets and the VML style.
 */
package com.seltario.ole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltario.ole.odf.OdfOleHelperPptx;
import com.seltario.ole.pdf.PdfOleHelperPptx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.relationships.Relationship;
import org.junit.Test;
import org.pptx4j.jaxb.Context;

public class PptxOleTest {

	/**
	 * The external target expected on every link relationship the helpers create.
	 */
	private static final String URL = "file:///C:/shared/report.pdf";

	static PresentationMLPackage presentation(int slides) throws Exception {
		PresentationMLPackage pmlp = PresentationMLPackage.createPackage();
		// New slides reuse the first layout that createPackage provides, and slide i is named
		// slide<i>.xml, the name slide() looks up.
		SlideLayoutPart layout = (SlideLayoutPart) pmlp.getParts().get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		for (int i = 1; i <= slides; i++) {
			PresentationMLPackage.createSlidePart(pmlp.getMainPresentationPart(), layout,
					new PartName("/ppt/slides/slide" + i + ".xml"));
		}
		return pmlp;
	}

	static PresentationMLPackage reload(PresentationMLPackage pmlp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pmlp.save(out);
		return PresentationMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * Looks the slide up by part name, so after reload it finds the same slide the helpers wrote
	 * to.
	 */
	static SlidePart slide(PresentationMLPackage pmlp, int i) throws Exception {
		return (SlidePart) pmlp.getParts().get(new PartName("/ppt/slides/slide" + i + ".xml"));
	}

	static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<String>();
		// Each match contributes only capture group 1, so every pattern passed here needs a group,
		// or group(1) throws IndexOutOfBoundsException.
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	/** The slide's VML drawings as text. */
	static String vml(SlidePart slide) throws Exception {
		String vml = "";
		// Concatenates every VML drawing related to the slide; a slide without one yields an empty
		// string.
		for (Relationship r : slide.getRelationshipsPart().getRelationships().getRelationship()) {
			if (r.getType().endsWith("/vmlDrawing")) {
				vml += XmlUtils.marshaltoString(((VMLPart) slide.getRelationshipsPart().getPart(r)).getJaxbElement());
			}
		}
		return vml;
	}

	/**
	 * Checks each object on the slide (choice with the VML shape id, fallback with
	 * the preview) and the expiry notice; returns the relationships of the objects.
	 */
	static List<Relationship> objects(SlidePart slide, int count, Set<String> shapeIds) throws Exception {
		// Marshals the slide with the PresentationML JAXB context so the patterns below can match
		// its prefixed element names.
		String xml = XmlUtils.marshaltoString(slide.getJaxbElement(), true, true, Context.jcPML);
		// Counting choices that require VML counts the objects on the slide.
		assertEquals(count, all("(<mc:Choice Requires=\"v\")", xml).size());
		assertTrue(xml.contains("The evaluation period of this OLE embedding has ended."));
		String vml = vml(slide);
		List<String> spids = all("spid=\"([^\"]+)\"", xml);
		assertEquals(count, spids.size());
		// Every spid must name a shape in the VML, and add returning false means the id was
		// already used on this slide or an earlier one.
		for (String spid : spids) {
			assertTrue(vml.contains("id=\"" + spid + "\""));
			assertTrue(shapeIds.add(spid));
		}
		// Every r:embed reference on the slide must resolve to an image part.
		for (String blip : all("r:embed=\"([^\"]+)\"", xml)) {
			assertTrue(slide.getRelationshipsPart().getPart(blip) instanceof BinaryPartAbstractImage);
		}
		List<Relationship> rels = new ArrayList<Relationship>();
		// A relationship met again on another p:oleObj is collected once, and the list keeps
		// first-appearance order, which the tests use to match objects to their calls.
		for (String id : all("<p:oleObj [^>]*r:id=\"([^\"]+)\"", xml)) {
			Relationship rel = slide.getRelationshipsPart().getRelationshipByID(id);
			if (!rels.contains(rel)) {
				rels.add(rel);
			}
		}
		assertEquals(count, rels.size());
		return rels;
	}

	@Test
	public void odfHelperPutsObjectsOnSlides() throws Exception {
		PresentationMLPackage pmlp = presentation(2);
		final OdfOleHelperPptx helper = new OdfOleHelperPptx(pmlp);
		byte[] odt = "odt bytes".getBytes(StandardCharsets.UTF_8), ods = "ods bytes".getBytes(StandardCharsets.UTF_8);
		// One placeholder PNG serves as the preview for the image link and for the refused XLSX
		// call.
		byte[] image = new com.seltario.ole.data.EmbeddingPlaceholderRenderer().renderEmbedding(EmbeddingType.ODP, null);
		// Positions are top, then left, in points: 100, 50 places the object 100pt down and 50pt
		// in.
		helper.embedUsingIcon(slide(pmlp, 1), 100, 50, EmbeddingType.ODT, odt, "a.odt");
		helper.embedEditInPlace(slide(pmlp, 1), 200, 50, EmbeddingType.ODS, ods, null);
		helper.linkUsingImage(slide(pmlp, 2), 100, 50, EmbeddingType.ODP, URL, image);
		helper.linkUsingIcon(slide(pmlp, 2), 200, 50, EmbeddingType.PDF, URL, "b.pdf");
		// The lambdas return null to fit Callable; a DOCX embed and an XLSX image link must both
		// throw OLEException.
		DocxOleTest.refused(() -> { helper.embedUsingIcon(slide(pmlp, 1), 0, 0, EmbeddingType.DOCX, odt, "x"); return null; });
		DocxOleTest.refused(() -> { helper.linkUsingImage(slide(pmlp, 1), 0, 0, EmbeddingType.XLSX, URL, image); return null; });

		PresentationMLPackage again = reload(pmlp);
		Set<String> shapeIds = new HashSet<String>();
		// The shared set forces slide 2's shape ids to differ from slide 1's.
		List<Relationship> embedded = objects(slide(again, 1), 2, shapeIds);
		// Relationships come in XML order, so the ODT object precedes the ODS one.
		assertArrayEquals(odt, TestFiles.stored(slide(again, 1).getRelationshipsPart().getPart(embedded.get(0)), false));
		assertArrayEquals(ods, TestFiles.stored(slide(again, 1).getRelationshipsPart().getPart(embedded.get(1)), false));
		for (Relationship link : objects(slide(again, 2), 2, shapeIds)) {
			assertEquals("External", link.getTargetMode());
			assertEquals(URL, link.getTarget());
		}
	}

	@Test
	public void pdfHelperPutsObjectsOnSlides() throws Exception {
		PresentationMLPackage pmlp = presentation(2);
		PdfOleHelperPptx helper = new PdfOleHelperPptx(pmlp);
		byte[] pdf = TestFiles.pdf();
		helper.embed(slide(pmlp, 1), 10, 10, pdf);
		helper.embedUsingIcon(slide(pmlp, 1), 300, 10, pdf, "a.pdf");
		// Slide 2 embeds the same PDF again; the part count of 3 below shows each embedding owns a
		// separate part.
		helper.embed(slide(pmlp, 2), 10, 10, pdf);
		helper.link(slide(pmlp, 2), 100, 10, URL, pdf);
		helper.linkUsingIcon(slide(pmlp, 2), 300, 10, URL, "b.pdf");

		PresentationMLPackage again = reload(pmlp);
		Set<String> shapeIds = new HashSet<String>();
		Set<Part> parts = new HashSet<Part>();
		for (Relationship rel : objects(slide(again, 1), 2, shapeIds)) {
			assertArrayEquals(pdf, TestFiles.stored(slide(again, 1).getRelationshipsPart().getPart(rel), true));
			parts.add(slide(again, 1).getRelationshipsPart().getPart(rel));
		}
		// On slide 2 the embedding comes first, then the link and the icon link, matching their
		// call order.
		List<Relationship> rels = objects(slide(again, 2), 3, shapeIds);
		assertArrayEquals(pdf, TestFiles.stored(slide(again, 2).getRelationshipsPart().getPart(rels.get(0)), true));
		parts.add(slide(again, 2).getRelationshipsPart().getPart(rels.get(0)));
		assertEquals(3, parts.size());
		assertEquals(URL, rels.get(1).getTarget());
		assertEquals("External", rels.get(2).getTargetMode());
	}

	@Test
	public void iconCallsPlaceObjectsAtTopAndLeft() throws Exception {
		PresentationMLPackage pmlp = presentation(1);
		new OdfOleHelperPptx(pmlp).embedUsingIcon(slide(pmlp, 1), 80, 300, EmbeddingType.ODT, "odt".getBytes(StandardCharsets.UTF_8), "a.odt");
		new PdfOleHelperPptx(pmlp).linkUsingIcon(slide(pmlp, 1), 80, 300, URL, "b.pdf");
		String xml = XmlUtils.marshaltoString(slide(pmlp, 1).getJaxbElement(), true, true, Context.jcPML);
		// Captures the offset directly inside each p:xfrm, one per placed object.
		List<String> offsets = all("<p:xfrm[^>]*>\\s*<a:off (x=\"\\d+\" y=\"\\d+\")", xml);
		assertEquals(2, offsets.size());
		for (String offset : offsets) {
			// One point is 12700 EMU, so top 80 gives y = 1016000 and left 300 gives x = 3810000.
			assertEquals("x=\"" + 300 * 12700 + "\" y=\"" + 80 * 12700 + "\"", offset);
		}
		// The VML shapes carry the same placement in points, with left written before top.
		assertEquals(2, all("(left:300pt;top:80pt;)", vml(slide(pmlp, 1))).size());
	}
}

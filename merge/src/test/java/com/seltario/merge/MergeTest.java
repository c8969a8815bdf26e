/*
 * Tests for the merge helpers, each building small packages in memory with
 * WordprocessingMLPackage.createPackage, wiring parts together with addTargetPart and then calling
 * one helper. Several tests save and load the package again through reload, so the assertions
 * check what a saved file holds rather than the in-memory objects. Images are told apart by their
 * bytes: png gives each colour a different byte array, so an assertArrayEquals on a part's bytes
 * shows which source the part came from. Sections, headers, numbering and bodies are built by
 * unmarshalling short WordprocessingML strings that begin with the W namespace declaration.
 */
package com.seltario.merge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STTheme;
import org.docx4j.wml.SectPr;
import org.junit.Test;

public class MergeTest {

	/**
	 * Ends in a space so it can be spliced straight after an element name, before the other
	 * namespace declarations and attributes of each snippet.
	 */
	private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" ";
	/**
	 * Used both to look up the image relationship of a merged header and to type the external
	 * relationship that the finder must skip.
	 */
	private static final String IMAGE_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

	/**
	 * Only the top-left pixel gets the colour; the other pixels of a new TYPE_INT_RGB image stay
	 * black, which is enough to make the encoded bytes differ by colour.
	 */
	static byte[] png(Color color) throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The part has a name and bytes but no package; adding it with addTargetPart places it.
	 */
	static ImagePngPart image(String name, byte[] bytes) throws Exception {
		ImagePngPart part = new ImagePngPart(new PartName(name));
		part.setBinaryData(bytes);
		return part;
	}

	/**
	 * Round-trips through a byte array, so a part or relationship that would not be saved fails
	 * the assertion instead of passing on in-memory state.
	 */
	static WordprocessingMLPackage reload(WordprocessingMLPackage wmlp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wmlp.save(out);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * The target already has a red /word/media/image1.png, and the source header refers to a blue
	 * image of the same name plus an external hyperlink; merging the header's related parts must
	 * keep the red image, store the blue one as /word/media/image12.png and record that rename.
	 */
	@Test
	public void mergerCopiesRelatedPartsRenamingOnClash() throws Exception {
		byte[] red = png(Color.RED), blue = png(Color.BLUE);
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		target.getMainDocumentPart().addTargetPart(image("/word/media/image1.png", red));

		WordprocessingMLPackage source = WordprocessingMLPackage.createPackage();
		HeaderPart header = new HeaderPart();
		header.setJaxbElement(Context.getWmlObjectFactory().createHdr());
		source.getMainDocumentPart().addTargetPart(header);
		header.addTargetPart(image("/word/media/image1.png", blue));
		// An External relationship has no part behind it; the assertions check it comes through
		// with its id and target unchanged.
		Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
		link.setTarget("http://example.org/");
		link.setTargetMode("External");
		header.getRelationshipsPart().addRelationship(link);

		// the header itself is already in the target
		target.getMainDocumentPart().addTargetPart(PartCopier.copy(header));
		PartMerger merger = new PartMerger();
		Map<PartName, PartName> renamed = new HashMap<PartName, PartName>();
		// Only the parts related to the header are added; the header copy placed just above is the
		// part whose relationships must point at the renamed image.
		merger.addPartsToPackage(target, merger.getRelatedParts(header), renamed);

		PartName image12 = new PartName("/word/media/image12.png");
		assertEquals(image12, renamed.get(new PartName("/word/media/image1.png")));
		WordprocessingMLPackage again = reload(target);
		assertArrayEquals(red, ((BinaryPart) again.getParts().get(new PartName("/word/media/image1.png"))).getBytes());
		assertArrayEquals(blue, ((BinaryPart) again.getParts().get(image12)).getBytes());
		RelationshipsPart rels = again.getParts().get(header.getPartName()).getRelationshipsPart();
		// The target is relative to the header's own folder, so the renamed
		// /word/media/image12.png appears as media/image12.png.
		assertEquals("media/image12.png", rels.getRelationshipByType(IMAGE_REL).getTarget());
		assertEquals("http://example.org/", rels.getRelationshipByID(link.getId()).getTarget());

		// with no rename map the clash is renamed all the same
		WordprocessingMLPackage other = WordprocessingMLPackage.createPackage();
		other.getMainDocumentPart().addTargetPart(image("/word/media/image1.png", red));
		other.getMainDocumentPart().addTargetPart(PartCopier.copy(header));
		PartMerger second = new PartMerger();
		// A null map means no record of renames is kept, yet the blue image must still land under
		// image12.png.
		second.addPartsToPackage(other, second.getRelatedParts(header), null);
		assertArrayEquals(blue, ((BinaryPart) reload(other).getParts().get(image12)).getBytes());
	}

	/**
	 * The first import of the green image clashes with the target's red image1.png and comes back
	 * as a new part named image12.png, attached to targetPart; a second import of the same source
	 * part must return that same copy rather than a third part.
	 */
	@Test
	public void importerCopiesOnceThenReusesEqualPart() throws Exception {
		WordprocessingMLPackage source = WordprocessingMLPackage.createPackage();
		ImagePngPart sourceImage = image("/word/media/image1.png", png(Color.GREEN));
		source.getMainDocumentPart().addTargetPart(sourceImage);
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		target.getMainDocumentPart().addTargetPart(image("/word/media/image1.png", png(Color.RED)));
		Part targetPart = target.getMainDocumentPart();

		Part first = PartImporter.importPart(sourceImage, target, targetPart);
		assertNotSame(sourceImage, first);
		assertEquals(new PartName("/word/media/image12.png"), first.getPartName());
		// The copy is reachable from targetPart through the relationship it was attached by.
		assertSame(first, targetPart.getRelationshipsPart().getPart(first.getSourceRelationship()));
		assertSame(first, PartImporter.importPart(sourceImage, target, targetPart));
		assertArrayEquals(sourceImage.getBytes(), ((BinaryPart) reload(target).getParts().get(first.getPartName())).getBytes());
	}

	/**
	 * The numbering part's picture bullet refers by r:id to an image related to the source
	 * numbering part. After copying, the id read from the same numPicBullet elements that were
	 * passed in must resolve in the target numbering part's relationships to a new part of the
	 * target package with the same bytes.
	 */
	@Test
	public void bulletImageMovesToTarget() throws Exception {
		WordprocessingMLPackage source = WordprocessingMLPackage.createPackage();
		NumberingDefinitionsPart sourceNumbering = new NumberingDefinitionsPart();
		source.getMainDocumentPart().addTargetPart(sourceNumbering);
		ImagePngPart bulletImage = image("/word/media/image1.png", png(Color.BLUE));
		String sourceId = sourceNumbering.addTargetPart(bulletImage).getId();
		sourceNumbering.setJaxbElement((Numbering) XmlUtils.unmarshalString(
				"<w:numbering " + W + "xmlns:v=\"urn:schemas-microsoft-com:vml\" "
				+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
				+ "<w:numPicBullet w:numPicBulletId=\"0\"><w:pict><v:shape style=\"width:9pt;height:9pt\">"
				+ "<v:imagedata r:id=\"" + sourceId + "\"/></v:shape></w:pict></w:numPicBullet></w:numbering>"));

		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		NumberingDefinitionsPart targetNumbering = new NumberingDefinitionsPart();
		target.getMainDocumentPart().addTargetPart(targetNumbering);
		BulletImageCopier.copyBulletImages(source, sourceNumbering.getJaxbElement().getNumPicBullet(), target, targetNumbering);

		// Walks pict, its first child (the VML shape), then the shape's first child (the imagedata
		// holding the r:id).
		CTShape shape = (CTShape) XmlUtils.unwrap(
				sourceNumbering.getJaxbElement().getNumPicBullet().get(0).getPict().getAnyAndAny().get(0));
		CTImageData data = (CTImageData) XmlUtils.unwrap(shape.getPathOrFormulasOrHandles().get(0));
		BinaryPart copy = (BinaryPart) targetNumbering.getRelationshipsPart().getPart(data.getId());
		assertNotSame(bulletImage, copy);
		assertSame(target, copy.getPackage());
		assertArrayEquals(bulletImage.getBytes(), copy.getBytes());
	}

	/**
	 * A section with a default header and footer reference and a titlePg; the ids rId90 and rId91
	 * are not backed by any relationship, so only the references themselves are exercised.
	 */
	private static SectPr section() throws Exception {
		return (SectPr) XmlUtils.unmarshalString("<w:sectPr " + W
				+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
				+ "<w:headerReference w:type=\"default\" r:id=\"rId90\"/><w:footerReference w:type=\"default\" r:id=\"rId91\"/>"
				+ "<w:titlePg/></w:sectPr>");
	}

	/**
	 * Header and footer references share one list, so the class of each entry decides what it
	 * counts.
	 */
	private static int count(SectPr section, Class<? extends CTRel> kind) {
		int n = 0;
		for (CTRel ref : section.getEGHdrFtrReferences()) {
			if (kind.isInstance(ref)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Null and DEFAULT must leave the section untouched; NONE must drop titlePg and leave one
	 * header and one footer reference whose ids are keys of the maps the applier was given;
	 * INHERIT must remove every reference and add no new parts to those maps.
	 */
	@Test
	public void headerFooterBehaviours() throws Exception {
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		Map<String, HeaderPart> headers = new HashMap<String, HeaderPart>();
		Map<String, FooterPart> footers = new HashMap<String, FooterPart>();
		// The applier keeps the new header and footer parts in these maps, which the test reads
		// after each call.
		HeaderFooterApplier applier = new HeaderFooterApplier(headers, footers);

		for (BlockRange.HfBehaviour kept : new BlockRange.HfBehaviour[] { null, BlockRange.HfBehaviour.DEFAULT }) {
			SectPr same = section();
			applier.applyHeaderBehaviour(kept, target, same);
			applier.applyFooterBehaviour(kept, target, same);
			assertEquals(2, same.getEGHdrFtrReferences().size());
			assertNotNull(same.getTitlePg());
		}

		SectPr none = section();
		applier.applyHeaderBehaviour(BlockRange.HfBehaviour.NONE, target, none);
		applier.applyFooterBehaviour(BlockRange.HfBehaviour.NONE, target, none);
		assertNull(none.getTitlePg());
		assertEquals(1, count(none, HeaderReference.class));
		assertEquals(1, count(none, FooterReference.class));
		for (CTRel ref : none.getEGHdrFtrReferences()) {
			assertTrue(headers.containsKey(ref.getId()) || footers.containsKey(ref.getId()));
		}
		// The single header in the map is the part the main document's relationships resolve the
		// section's first reference to.
		assertSame(headers.values().iterator().next(), target.getMainDocumentPart().getRelationshipsPart().getPart(
				none.getEGHdrFtrReferences().get(0).getId()));

		SectPr inherit = section();
		applier.applyHeaderBehaviour(BlockRange.HfBehaviour.INHERIT, target, inherit);
		applier.applyFooterBehaviour(BlockRange.HfBehaviour.INHERIT, target, inherit);
		assertTrue(inherit.getEGHdrFtrReferences().isEmpty());
		// Still one of each: the only entries are those the NONE step added.
		assertEquals(1, headers.size());
		assertEquals(1, footers.size());
	}

	/**
	 * An existing header with the text kept is already in the target; giving two sections NONE
	 * must create parts for each and leave that header's content as it was.
	 */
	@Test
	public void noneGivesEachSectionItsOwnHeaderAndFooter() throws Exception {
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		HeaderPart existing = new HeaderPart();
		existing.setJaxbElement((Hdr) XmlUtils.unmarshalString("<w:hdr " + W + "><w:p><w:r><w:t>kept</w:t></w:r></w:p></w:hdr>"));
		target.getMainDocumentPart().addTargetPart(existing);
		HeaderFooterApplier applier = new HeaderFooterApplier(new HashMap<String, HeaderPart>(), new HashMap<String, FooterPart>());
		SectPr first = section(), second = section();
		for (SectPr section : new SectPr[] { first, second }) {
			applier.applyHeaderBehaviour(BlockRange.HfBehaviour.NONE, target, section);
			applier.applyFooterBehaviour(BlockRange.HfBehaviour.NONE, target, section);
		}

		WordprocessingMLPackage again = reload(target);
		RelationshipsPart rels = again.getMainDocumentPart().getRelationshipsPart();
		Set<PartName> names = new HashSet<PartName>();
		for (SectPr section : new SectPr[] { first, second }) {
			for (CTRel ref : section.getEGHdrFtrReferences()) {
				names.add(rels.getPart(ref.getId()).getPartName());
			}
		}
		// Two sections times one header and one footer each gives four distinct names, so no
		// section shares a part with the other or reuses the existing header.
		assertEquals(4, names.size());
		assertFalse(names.contains(existing.getPartName()));
		assertTrue(XmlUtils.marshaltoString(((HeaderPart) again.getParts().get(existing.getPartName())).getJaxbElement()).contains("kept"));
	}

	/**
	 * An image with no relationships part has no related parts, and asking for them must not
	 * create a relationships part as a side effect.
	 */
	@Test
	public void noRelatedPartsForPartWithoutRelationships() throws Exception {
		ImagePngPart image = image("/word/media/image1.png", png(Color.RED));
		assertTrue(new PartMerger().getRelatedParts(image).isEmpty());
		assertNull(image.getRelationshipsPart(false));
	}

	/**
	 * The references sit in separate runs, one of them after a text element; the collector's maps
	 * are keyed by the reference's w:id as a BigInteger, so id 1 is a footnote and id 2 an
	 * endnote.
	 */
	@Test
	public void collectsFootnoteAndEndnoteReferences() throws Exception {
		Body body = (Body) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:body " + W + "><w:p><w:r><w:t>x</w:t>"
				+ "<w:footnoteReference w:id=\"1\"/></w:r><w:r><w:endnoteReference w:id=\"2\"/></w:r></w:p></w:body>"));
		NoteRefCollector collector = new NoteRefCollector();
		collector.walkJAXBElements(body);
		assertEquals(1, collector.footnotes.size());
		assertNotNull(collector.footnotes.get(BigInteger.ONE));
		assertEquals(1, collector.endnotes.size());
		assertNotNull(collector.endnotes.get(BigInteger.valueOf(2)));
	}

	/**
	 * With no theme part or language, MINOR_H_ANSI falls back to Calibri and MAJOR_H_ANSI to
	 * Cambria, and the theme attribute is cleared. With a theme whose major and minor Latin
	 * typefaces were changed to Georgia and Verdana, the minor theme gives Verdana and the major
	 * theme given for complex script gives Georgia, so the result cannot come from the fallback.
	 */
	@Test
	public void themeFontsFromThemeOrFallback() throws Exception {
		RFonts fallback = new RFonts();
		fallback.setAsciiTheme(STTheme.MINOR_H_ANSI);
		fallback.setHAnsiTheme(STTheme.MAJOR_H_ANSI);
		new ThemeFontResolver(null, null).resolveThemeFonts(fallback);
		assertEquals("Calibri", fallback.getAscii());
		assertEquals("Cambria", fallback.getHAnsi());
		assertNull(fallback.getAsciiTheme());

		WordprocessingMLPackage wmlp = WordprocessingMLPackage.createPackage();
		ThemePart theme = new ThemePart();
		// The theme XML is read from a docx4j class-path resource before its typefaces are
		// changed.
		theme.unmarshal(getClass().getClassLoader().getResourceAsStream(
				"org/docx4j/openpackaging/parts/PresentationML/theme.xml"));
		theme.getFontScheme().getMajorFont().getLatin().setTypeface("Georgia");
		theme.getFontScheme().getMinorFont().getLatin().setTypeface("Verdana");
		wmlp.getMainDocumentPart().addTargetPart(theme);
		RFonts themed = new RFonts();
		themed.setAsciiTheme(STTheme.MINOR_H_ANSI);
		themed.setCstheme(STTheme.MAJOR_H_ANSI);
		new ThemeFontResolver(ThemeFontResolver.getThemePart(wmlp),
				ThemeFontResolver.getThemeLanguage(wmlp)).resolveThemeFonts(themed);
		assertEquals("Verdana", themed.getAscii());
		assertEquals("Georgia", themed.getCs());
	}

	/**
	 * An External relationship whose target matches the image path must not be found; once a real
	 * image part has that name, its own relationship is returned.
	 */
	@Test
	public void finderSkipsExternalRelationships() throws Exception {
		WordprocessingMLPackage wmlp = WordprocessingMLPackage.createPackage();
		RelationshipsPart rels = wmlp.getMainDocumentPart().getRelationshipsPart();
		Relationship external = new org.docx4j.relationships.ObjectFactory().createRelationship();
		external.setType(IMAGE_REL);
		external.setTarget("media/image1.png");
		external.setTargetMode("External");
		rels.addRelationship(external);
		PartName name = new PartName("/word/media/image1.png");
		assertNull(RelationshipFinder.findRelationship(rels, name));
		Relationship internal = wmlp.getMainDocumentPart().addTargetPart(image(name.getName(), png(Color.RED)));
		assertSame(internal, RelationshipFinder.findRelationship(rels, name));
	}
}

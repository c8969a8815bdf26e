/*
 * Tests that the slide layout and slide master pruners remove only parts no slide uses.
 * presentation() builds a package with one slide on layout 1 of master 1; each test adds an unused
 * layout or master and runs a pruner. It then checks that the part's relationship, id list entry
 * and content type override are gone while the used ones remain. A save and reload confirms the
 * removal persists.
 */
package com.seltario.merge.pptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.junit.Test;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.SldMaster;

public class PrunerTest {

	/**
	 * Layout 1 and master 1 come with a new package; layout 2 and master 2 are the extra parts
	 * tests add.
	 */
	private static final PartName LAYOUT1 = name("/ppt/slideLayouts/slideLayout1.xml");
	private static final PartName LAYOUT2 = name("/ppt/slideLayouts/slideLayout2.xml");
	private static final PartName MASTER1 = name("/ppt/slideMasters/slideMaster1.xml");
	private static final PartName MASTER2 = name("/ppt/slideMasters/slideMaster2.xml");

	/**
	 * Wraps the checked exception so the static constants can call it; a bad name fails class
	 * initialization.
	 */
	private static PartName name(String n) {
		try {
			return new PartName(n);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A presentation with one slide on layout 1 of master 1. */
	private static PresentationMLPackage presentation() throws Exception {
		PresentationMLPackage pmlp = PresentationMLPackage.createPackage();
		MainPresentationPart pp = pmlp.getMainPresentationPart();
		SlideLayoutPart layout1 = (SlideLayoutPart) pmlp.getParts().get(LAYOUT1);
		// The slide uses layout 1, which keeps layout 1 and master 1 in use.
		PresentationMLPackage.createSlidePart(pp, layout1, new PartName("/ppt/slides/slide1.xml"));
		return pmlp;
	}

	private static PresentationMLPackage reload(PresentationMLPackage pmlp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pmlp.save(out);
		return PresentationMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void removesUnusedLayoutOnly() throws Exception {
		PresentationMLPackage pmlp = presentation();
		SlideMasterPart master = (SlideMasterPart) pmlp.getParts().get(MASTER1);
		SlideLayoutPart layout2 = new SlideLayoutPart(LAYOUT2);
		layout2.setJaxbElement(SlideLayoutPart.createSldLayout());
		// Layout 2 is listed by the master and related back to it, but no slide uses it.
		master.addSlideLayoutIdListEntry(layout2);
		layout2.addTargetPart(master);

		new SlideLayoutPruner().removeUnusedSlideLayouts(pmlp);

		assertNull(pmlp.getParts().get(LAYOUT2));
		assertNull(master.getRelationshipsPart().getRel(LAYOUT2));
		// One id left, that of layout 1.
		assertEquals(1, ((SldMaster) master.getJaxbElement()).getSldLayoutIdLst().getSldLayoutId().size());
		// The content type override must go too, so the saved package lists no type for the
		// removed part.
		assertFalse(pmlp.getContentTypeManager().getOverrideContentType().containsKey(LAYOUT2.getURI()));
		assertNotNull(master.getRelationshipsPart().getRel(LAYOUT1));

		PresentationMLPackage again = reload(pmlp);
		assertNotNull(again.getParts().get(LAYOUT1));
		assertNull(again.getParts().get(LAYOUT2));
	}

	@Test
	public void removesUnusedMasterOnly() throws Exception {
		PresentationMLPackage pmlp = presentation();
		MainPresentationPart pp = pmlp.getMainPresentationPart();
		SlideMasterPart master2 = new SlideMasterPart(MASTER2);
		// Master 2 is listed by the presentation but has no layouts or slides; its content is set
		// after the entry is added.
		pp.addSlideMasterIdListEntry(master2);
		master2.setJaxbElement(SlideMasterPart.createSldMaster());

		new SlideMasterPruner().removeUnusedSlideMasters(pmlp);

		assertNull(pp.getRelationshipsPart().getRel(MASTER2));
		assertNotNull(pp.getRelationshipsPart().getRel(MASTER1));
		// One master id remains, that of master 1.
		assertEquals(1, ((Presentation) pp.getJaxbElement()).getSldMasterIdLst().getSldMasterId().size());
		assertFalse(pmlp.getContentTypeManager().getOverrideContentType().containsKey(MASTER2.getURI()));
		assertTrue(pmlp.getContentTypeManager().getOverrideContentType().containsKey(MASTER1.getURI()));

		PresentationMLPackage again = reload(pmlp);
		assertNotNull(again.getParts().get(MASTER1));
		assertNull(again.getParts().get(MASTER2));
	}
}

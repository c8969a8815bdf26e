package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart.AddPartBehaviour;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterApplier {
	protected static Logger log = null;

	private Map<String, HeaderPart> headerParts;

	private Map<String, FooterPart> footerParts;

	HeaderFooterApplier(Map<String, HeaderPart> headerParts,
			Map<String, FooterPart> footerParts) {
		this.headerParts = headerParts;
		this.footerParts = footerParts;
	}

	public void applyHeaderBehaviour(
			final BlockRange.HfBehaviour headerFooterBehaviour,
			WordprocessingMLPackage targetPackage, SectPr targetSection)
			throws InvalidFormatException {
		if (targetSection == null) {
			log.debug(messages[3]);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(messages[1] + XmlUtils.marshaltoString(targetSection));
			if (headerFooterBehaviour != null) {
				log.debug(messages[6] + headerFooterBehaviour.value());
			}
		}
		if (headerFooterBehaviour == null
				|| headerFooterBehaviour
						.equals(BlockRange.HfBehaviour.DEFAULT)) {

			if (log.isDebugEnabled()) {
				if (targetSection.getTitlePg() != null) {
					BooleanDefaultTrue bdt = targetSection.getTitlePg();
					if (bdt.isVal()) {
						log.debug(messages[5]);
					}
				}
			}

		} else {

			if (log.isDebugEnabled()) {
				if (targetSection.getTitlePg() != null) {
					BooleanDefaultTrue bdt = targetSection.getTitlePg();
					if (bdt.isVal()) {
						log.debug(messages[2]);
					}
				}
			}

			// Get rid of titlePg
			targetSection.setTitlePg(null);

			// Work through target document sectPr's header/footer references

			// 1. collect the headerReferences
			List<CTRel> hfRefs = targetSection
					.getEGHdrFtrReferences();
			List<CTRel> headerRefs = new ArrayList<CTRel>();
			for (CTRel x : hfRefs) {
				if (x instanceof HeaderReference) {
					headerRefs.add(x);
				}
			}
			// .. 2. remove all headerReferences in target sectPr
			for (CTRel x : headerRefs) {
				hfRefs.remove(x);
			}

			if (headerFooterBehaviour.equals(BlockRange.HfBehaviour.NONE)) {

				// create a new empty default header part and add a reference back
				Relationship rel = createHeaderPart(targetPackage);
				log.debug(messages[4] + rel.getId());
				addHeaderReference(targetSection, rel);
			}

		}

	}

	public void applyFooterBehaviour(
			final BlockRange.HfBehaviour headerFooterBehaviour,
			WordprocessingMLPackage targetPackage, SectPr targetSection)
			throws InvalidFormatException {
		if (headerFooterBehaviour == null
				|| headerFooterBehaviour
						.equals(BlockRange.HfBehaviour.DEFAULT)
				|| targetSection == null) {
			// Nothing to do here
			return;
		}

		// Work through main doc's sectPr's header/footer references

		// 1. collect the footerReferences
		List<CTRel> hfRefs = targetSection
				.getEGHdrFtrReferences();
		List<CTRel> footerRefs = new ArrayList<CTRel>();
		for (CTRel x : hfRefs) {
			if (x instanceof FooterReference) {
				footerRefs.add(x);
			}
		}

		// .. 2. remove footerReferences in main doc sectPr
		for (CTRel x : footerRefs) {
			hfRefs.remove(x);
		}

		// .. 3. create a new empty footer part with a
		// new rels reference
		if (headerFooterBehaviour.equals(BlockRange.HfBehaviour.NONE)) {

			// and add a reference back
			Relationship rel = createFooterPart(targetPackage);
			log.debug(messages[0] + rel.getId());
			addFooterReference(targetSection, rel);

		}

	}

	private Relationship createHeaderPart(
			WordprocessingMLPackage targetPackage) throws InvalidFormatException {

		HeaderPart headerPart = new HeaderPart();

		try {
			headerPart.setJaxbElement(buildHeader(targetPackage, headerPart));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// .. need to add a relationship for the new part
		Relationship newRel = targetPackage.getMainDocumentPart()
				.addTargetPart(headerPart, AddPartBehaviour.RENAME_IF_NAME_EXISTS);

		headerParts.put(newRel.getId(), headerPart);

		return newRel;
	}

	public void addHeaderReference(SectPr section, Relationship rel)
			throws InvalidFormatException {

		ObjectFactory factory = Context.getWmlObjectFactory();
		HeaderReference hr = factory.createHeaderReference();
		hr.setId(rel.getId());
		hr.setType(HdrFtrRef.DEFAULT);

		section.getEGHdrFtrReferences().add(hr);
	}

	private Hdr buildHeader(WordprocessingMLPackage targetPackage, Part sourcePart)
			throws Exception {

		ObjectFactory factory = Context.getWmlObjectFactory();

		Hdr hdr = factory.createHdr();

		hdr.getContent().add(buildSpacerParagraph());

		return hdr;
	}

	private Relationship createFooterPart(
			WordprocessingMLPackage targetPackage) throws InvalidFormatException {

		FooterPart footerPart = new FooterPart();

		try {
			footerPart.setJaxbElement(buildFooter(targetPackage, footerPart));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// .. need to add a relationship for the new part
		Relationship newRel = targetPackage.getMainDocumentPart()
				.addTargetPart(footerPart, AddPartBehaviour.RENAME_IF_NAME_EXISTS);

		footerParts.put(newRel.getId(), footerPart);

		return newRel;
	}

	public void addFooterReference(SectPr section, Relationship rel)
			throws InvalidFormatException {

		ObjectFactory factory = Context.getWmlObjectFactory();
		FooterReference fr = factory.createFooterReference();
		fr.setId(rel.getId());
		fr.setType(HdrFtrRef.DEFAULT);

		section.getEGHdrFtrReferences().add(fr);
	}

	private Ftr buildFooter(WordprocessingMLPackage targetPackage, Part sourcePart)
			throws Exception {

		ObjectFactory factory = Context.getWmlObjectFactory();

		Ftr ftr = factory.createFtr();

		ftr.getContent().add(buildSpacerParagraph());

		return ftr;
	}

	private P buildSpacerParagraph() {

		ObjectFactory factory = Context.getWmlObjectFactory();

		// Generate a 1pt paragraph, with
		// line spacing set at exact 0pt

		P p = factory.createP();
		PPr ppr = factory.createPPr();
		p.setPPr(ppr);

		ParaRPr prpr = factory.createParaRPr();
		ppr.setRPr(prpr);

		HpsMeasure sz = factory.createHpsMeasure();
		prpr.setSz(sz);
		sz.setVal(BigInteger.valueOf(2));
		HpsMeasure sz2 = factory.createHpsMeasure();
		prpr.setSzCs(sz2);
		sz2.setVal(BigInteger.valueOf(2));

		PPrBase.Spacing zeropt = factory.createPPrBaseSpacing();
		zeropt.setBefore(BigInteger.ZERO);
		zeropt.setAfter(BigInteger.ZERO);
		zeropt.setLineRule(STLineSpacingRule.EXACT);
		zeropt.setLine(BigInteger.ZERO);
		ppr.setSpacing(zeropt);

		return p;
	}

	private static final String[] messages;
	static {
		String[] tmp = new String[7];
		int idx = 0;
		// Encoded messages; each chunk after the first is prefixed by its length
		String[] packed = { "0b4\u001dh\u000bv\u001ei$\u001d~\u000bb\u0014`5\niEs\u0014<p\u0010%g\"\u001fi_0\u0002c3\u000ceD~K&\u0010#c=\u0017zB~\u0016&$\u0011xGu!a ?ip\u000cmYw\u0014rp\u000biHd\u0018i>C,E\u007f\u0005n9\u0016k\u000bd\u001e&4\u0017", "9c1\u001ciY0\u0003c6XeO*Q\u0017\u0005o$\u0014i{wQo#X\u007fNdQg>\u001c,@u\u0001r\u00129c1\u001ciY0\u0013c8\u0019zB\u007f\u0004tjX" };
		int[] firstLengths = { 24, 15 };
		for (int part = 0; part < packed.length; part++) {
			String s = packed[part];
			int len = firstLengths[part];
			int pos = 0;
			while (true) {
				tmp[idx++] = decode(s.substring(pos, pos + len));
				pos += len;
				if (pos >= s.length()) {
					break;
				}
				len = s.charAt(pos++);
			}
		}
		messages = tmp;
		log = LoggerFactory.getLogger(HeaderFooterApplier.class);
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			int key;
			switch (j % 7) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 120;
				break;
			case 4:
				key = 12;
				break;
			case 5:
				key = 43;
				break;
			default:
				key = 16;
				break;
			}
			chars[j] = (char) (chars[j] ^ key);
		}
		return new String(chars).intern();
	}
}

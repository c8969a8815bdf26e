package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Remove unused slide masters
 * 
 */
public class SlideMasterPruner {

	
	
	protected static Logger log = LoggerFactory.getLogger(SlideMasterPruner.class);


	private static final String[] messages;

	// Messages are stored as two runs of length-prefixed, XOR-masked segments
	static {
		String[] decoded = new String[7];
		int count = 0;
		String[] runs = { "\u0006;O;\u0005\rcI$Y\u007f*\u0006:]hW\u0006a\u0006 Yw\u0016\u001cgI<Os\u001e\u0018.@ SvW\u001cfCrLi\u0012\u001bkH&]o\u001e\u0007`\u001au>U\u007f\u0012HbG+Sn\u0003HfG!\u001cu\u0018HcG!H~\u0005", "k3Oo\u0012\u001a.O<\u001cn\u0004\r4\u0006\u0017\u0006;O;\u0002\u0006{U7X W\u001akK=Jr\u0019\u000f.O&\u001c\u0006<SoW\u000eaS<X;\u001e\u0006.U>XV\u0016\u001bzC u\u007f;\u001bz\u001dt7Qt\u0001\u0001`ArIu\u0002\u001bkBrOw\u001e\u000ck\u0006?]h\u0003\r|U" };
		char[] firstLengths = { '\u000b', '\u000f' };
		for (int run = 0; run < runs.length; run++) {
			String data = runs[run];
			int segmentLength = firstLengths[run];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 38;
						break;
					case 1:
						mask = 82;
						break;
					case 2:
						mask = 60;
						break;
					case 3:
						mask = 27;
						break;
					case 4:
						mask = 119;
						break;
					case 5:
						mask = 104;
						break;
					default:
						mask = 14;
						break;
					}
					chars[index] = (char) (chars[index] ^ mask);
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos >= data.length()) {
					break;
				}
				segmentLength = data.charAt(pos);
			}
		}
		messages = decoded;
	}

    public void removeUnusedSlideMasters(PresentationMLPackage pmlp)
    {
    	
     	log.info( messages[6]);
        
        // Get all slide masters
        slideMasters.clear();
		
        Collection<Part> parts = pmlp.getParts().getParts().values();
        for (Part part : parts) {        	
        	if (part instanceof SlideMasterPart) {
        		slideMasters.put(part.getPartName(), (SlideMasterPart)part);
        	} 
    	}
		
		// And then eliminate from the map any being used 
        for (Part part : parts) {        	
        	if (part instanceof SlideLayoutPart) {
        		
        		SlideMasterPart sMaster = ((SlideLayoutPart)part).getSlideMasterPart();
        		if (sMaster==null) {
        			log.warn(messages[2]);
        		} else {
        			SlideMasterPart removed = slideMasters.remove(sMaster.getPartName());
        			if (removed!=null) {
        				log.info( messages[3] + sMaster.getPartName());
        			}
        		}
        		
        	} 
    	}
		
        // Now, for each of these, remove:
        ContentTypeManager ctm = pmlp.getContentTypeManager();
        MainPresentationPart pp = pmlp.getMainPresentationPart(); 
        Presentation.SldMasterIdLst smIdLst =  pp.getJaxbElement().getSldMasterIdLst();
        for (PartName smpName : slideMasters.keySet()) {
        			
			Relationship relationship = pp.getRelationshipsPart().getRel(smpName);
			
			if (relationship == null) {
				// Exception... though this is the point to delete them!
				log.warn( smpName + messages[1]);
			} else {
        			
				log.info( smpName + messages[4]);

				// Remove the Relationship
				pp.getRelationshipsPart().removeRelationship(relationship);

				// r:id in sldMasterIdLst
				removeSlideMasterId(smIdLst, relationship.getId());

				// Remove the SlideMaster part from content types
				ctm.getOverrideContentType().remove(
						smpName.getURI());
			}
        			
    	}        			        		
		
    }
    
    private void removeSlideMasterId(Presentation.SldMasterIdLst smIdLst, String rid) {
		Presentation.SldMasterIdLst.SldMasterId theOne = null;
		
		for(Presentation.SldMasterIdLst.SldMasterId ctl : smIdLst.getSldMasterId() ) {
			if (ctl.getRid().equals(rid) ) {
				theOne = ctl;
				break;
			}
		}		
		
		if (theOne==null ) {
			log.info(rid + messages[5]);
		} else {		
			smIdLst.getSldMasterId().remove(theOne);
			log.info(rid + messages[0]);
		}
	}


	private Map<PartName, SlideMasterPart> slideMasters = new HashMap<PartName, SlideMasterPart>();


}

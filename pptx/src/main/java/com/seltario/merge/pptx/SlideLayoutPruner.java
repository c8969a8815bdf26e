package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Remove unused slide layouts
 * 
 */
public class SlideLayoutPruner {

	protected static Logger log = LoggerFactory.getLogger(SlideLayoutPruner.class);
	
	private static final String[] messages;

	// Messages are stored as two runs of length-prefixed, XOR-masked segments
	static {
		String[] decoded = new String[8];
		int count = 0;
		String[] runs = { "\u0017S=\u001a\u000ef D_*\u0001[z0ZU8S\u0015ou^N%\u0017R/I[f:\u0017H+V\u001a|<XT=R\u0012xuQH!W[|=^InW\u001a{!RH\u0010tR+Y\u0010a;P\u001a\"[\u0002g C\u001a\r\u0017O=_\u0008(9VC!O\u000f(", "\u0017_ N\tquE_#U\rm1\u0019\u0010bT;I\u001elu[[7U\u000e|&\r\u001a\u001c\u0017T!N[n:BT*\u001a\u0012fuDV*v\u001aq:BN\u0007^7{!\u001de_#U\ra;P\u001a;T\u000e{0S\u001a=V\u0012l0\u0017V/C\u0014}!D" };
		char[] firstLengths = { '\u0017', '\u000f' };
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
						mask = 55;
						break;
					case 1:
						mask = 58;
						break;
					case 2:
						mask = 78;
						break;
					case 3:
						mask = 58;
						break;
					case 4:
						mask = 123;
						break;
					case 5:
						mask = 8;
						break;
					default:
						mask = 85;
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

    public void removeUnusedSlideLayouts(PresentationMLPackage pmlp)
    {
    	
        log.info(messages[7]);
        
        // Get all slide layouts
		
        Map<PartName, SlideLayoutPart> slideLayoutsMap = new HashMap<PartName, SlideLayoutPart>();
        
        HashMap<PartName, Part> partsMap = pmlp.getParts().getParts(); 
        Collection<Part> parts = partsMap.values();
        for (Part part : parts) {        	
        	if (part instanceof SlideLayoutPart) {
        		slideLayoutsMap.put(part.getPartName(), (SlideLayoutPart)part);
        	} 
    	}
        		
		// And then eliminate from the map any being used 
        for (Part part : parts) {        	
        	if (part instanceof SlidePart) {
        		
        		SlideLayoutPart sLayout = ((SlidePart)part).getSlideLayoutPart();
        		log.debug(part.getPartName() +  messages[3] + sLayout.getPartName());
        		slideLayoutsMap.remove(sLayout.getPartName());
        	} 
    	}
		
        log.debug(messages[5] + slideLayoutsMap.size());
		
		// Now, for each of these, remove:
        ContentTypeManager ctm = pmlp.getContentTypeManager();
        for (Part part : parts) {
        	
        	if (part instanceof SlideMasterPart ) {
        		
        		SlideMasterPart smp = (SlideMasterPart)part;
        		
        		SlideLayoutIdList sLayouts =  smp.getJaxbElement().getSldLayoutIdLst(); 
        		
        		for (PartName slpName : slideLayoutsMap.keySet()) {
        			
        			log.debug(messages[2] + slpName.getName());
        			
                    Relationship relationship = smp.getRelationshipsPart().getRel(slpName);        			
        			
					if (relationship == null) {
						// Exception... though this is the point to delete them!
						log.debug( slpName + messages[1]);
					} else {
        			
						log.debug( slpName + messages[0]);

						// Remove the Relationship
						smp.getRelationshipsPart().removeRelationship(relationship);

						// r:id in sldLayoutIdLst
						removeSlideLayoutId(sLayouts, relationship);

						// Remove the SlideLayout part from content types
						ctm.getOverrideContentType().remove(
								slpName.getURI());
					}
        			
            	}        			        		
        	} 
    	}
		
        // Delete remainder
		for (PartName unused : slideLayoutsMap.keySet()) {
			pmlp.getParts().getParts().remove(unused);
		}
		
    }
    
	private void removeSlideLayoutId(SlideLayoutIdList sLayouts, Relationship relationship) {
		
		String rid = relationship.getId();
		
		SlideLayoutIdList.SldLayoutId theOne = null;
		
		for(SlideLayoutIdList.SldLayoutId ctl : sLayouts.getSldLayoutId() ) {
			if (ctl.getRid().equals(rid) ) {
				theOne = ctl;
				break;
			}
		}		
		
		if (theOne==null ) {
			log.info(rid + messages[6]);
		} else {		
			sLayouts.getSldLayoutId().remove(theOne);
			log.info(rid + messages[4]);
		}
	}
	
    
}

package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import the provided part into the target package; set a relationship 
 * to that effect in the target part.  
 * 
 * If the target part already has a related part with the same content,
 * that existing part is returned; otherwise a copy is created.
 */  
public class PartImporter {

    protected static Logger logger = LoggerFactory
            .getLogger(PartImporter.class);
    
    protected static Part importPart(Part sourcePart, WordprocessingMLPackage targetPackage, Part targetPart ) 
    throws Docx4JException {
        
        RelationshipsPart rp = targetPart.getRelationshipsPart();
        if (rp==null) {
        	rp = RelationshipsPart.createRelationshipsPartForPart(targetPart);
        }
        Relationships rels = rp.getJaxbElement();

        for (Relationship r : rels.getRelationship() ) {
            // Only relationships of the matching type are candidates
            if (!r.getType().equals(messages[1])) {
                continue;
            }
            if (r.getTargetMode()!=null
                    && r.getTargetMode().toLowerCase().equals(messages[3]) ) {
                // Relationships with this target mode are skipped
                continue;
            }
            Part part = rp.getPart(r);
            if (part.isContentEqual(sourcePart) ) {
                logger.info(messages[0] + r.getTarget() );
                return part;
            }
        }
        
        Part newPart = null;
        if (sourcePart instanceof DefaultXmlPart) {
            newPart = PartCopier.copyXmlPart( (DefaultXmlPart)sourcePart);
        } else if (sourcePart instanceof BinaryPartAbstractImage) {
            newPart = PartCopier.copyImagePart( (BinaryPartAbstractImage)sourcePart);
        } else {
            throw new Docx4JException(messages[2] + sourcePart.getClass().getName());
        }
        
        new PartCopier().attachPart(newPart, targetPackage, targetPart);
        
        return newPart; 
        
    }

    private static final String[] messages;

    static {
        // The messages are stored XOR-encoded in segments; after each segment
        // a char gives the length of the next one.
        String[] encoded = { "\u0018+yb\u0003\u0001\u0018j+}d\u000b\u0003_/6eb\u001e\u0006\u0011-n|p\u0018\u001bEjI\":xaP@P9-dt\u0007\u000e\u000cd!|t\u0004\u0017\u0012&(cc\u0007\u000e\u000b9`cc\r@\u0010,(er\u000f+\u0010);at\u0004\u001bPx~<'E\u001d\u001a&/xx\u0005\u0001\u000c\"'|bE\u0006\u0012+)i", "\u001f \u007fd\u001a\u001f\u00108:iuJ\u001f\u001e8:,r\u0006\u000e\u000c9n\u0008/6xt\u0018\u0001\u001e&" };
        int[] firstSegmentLengths = { 29, 23 };
        int[] key = { 74, 78, 12, 17, 106, 111, 127 };
        String[] decoded = new String[4];
        int count = 0;
        for (int part = 0; part < encoded.length; part++) {
            String data = encoded[part];
            int segmentLength = firstSegmentLengths[part];
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
                for (int ix = 0; ix < chars.length; ix++) {
                    chars[ix] = (char) (chars[ix] ^ key[ix % 7]);
                }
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

}

package com.seltario.merge;

import java.util.Iterator;

import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class RelationshipFinder {
    private static final String TARGET_MODE;
    static {
        char[] chars = "$]y\u000e\tJ\u000f\r".toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
            case 0:
                key = 97;
                break;
            case 1:
                key = 37;
                break;
            case 2:
                key = 13;
                break;
            case 3:
                key = 107;
                break;
            case 4:
                key = 123;
                break;
            case 5:
                key = 36;
                break;
            default:
                key = 110;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        TARGET_MODE = new String(chars).intern();
    }

    public static Relationship findRelationship(RelationshipsPart rPart, PartName part)
    {
        for(Iterator iterator = rPart.getJaxbElement().getRelationship().iterator(); iterator.hasNext();)
        {
            Relationship relationship = (Relationship)iterator.next();
            // Relationships with this target mode are skipped
            if(relationship.getTargetMode() != null && relationship.getTargetMode().equals(TARGET_MODE))
            {
                continue;
            }
            if(rPart.isTarget(part, relationship))
            {
                return relationship;
            }
        }

        return null;
    }

}

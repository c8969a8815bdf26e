package com.seltario.merge;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ActiveXControlXmlPart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.VbaDataPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartMerger {
	
	protected static Logger log = LoggerFactory.getLogger(PartMerger.class);
	
	/**
	 * Collects the relationships part of the given part, the internal parts
	 * it targets and, recursively, their relationships parts.
	 */
	public List<Part> getRelatedParts(Part part) throws Docx4JException{
		
		List<Part> parts=new ArrayList<Part>();

		RelationshipsPart rp = part.getRelationshipsPart(false);
		if (rp == null) {
			return parts;
		} else {
			parts.add(rp);
			relationshipStack.push(rp);
			log.info(STRINGS[2]);
		}
		
		// Internal targets, each followed by what its own relationships part leads to
		for (Relationship rel: rp.getJaxbElement().getRelationship() ) {
			if (rel.getTargetMode() == null || !rel.getTargetMode().equals(STRINGS[6]) ) {
				
				Part targetPart = rp.getPart(rel);
				parts.add(targetPart);
				
				collectRelatedParts(parts, targetPart.getRelationshipsPart(false) );
			}
		}
		
		relationshipStack.pop();
		
		
		return parts;
	}

	/**
	 * Copies of relationships parts, keyed by the name of the source
	 * relationships part.
	 */
	private HashMap<PartName, RelationshipsPart> relationshipsByPart
		= new HashMap<PartName, RelationshipsPart>();
	
	/**
	 * Adds the relationships part, its internal targets and, recursively,
	 * the relationships parts of those targets.
	 */
	private void collectRelatedParts(List<Part> parts, RelationshipsPart rp) throws Docx4JException {
		
		if (rp == null) {
			return;
		} else {
			parts.add(rp);
			relationshipStack.push(rp);
		}
		
		for (Relationship rel: rp.getJaxbElement().getRelationship() ) {
			if (rel.getTargetMode() == null || !rel.getTargetMode().equals(STRINGS[0]) ) {
				parts.add(rp.getPart(rel) );
				log.debug(STRINGS[13] + rp.getPart(rel).getPartName().getName() );
			} else {
				log.debug(rel.getTarget() + STRINGS[1]);
			}
		}
		
		for (Relationship rel: rp.getJaxbElement().getRelationship() ) {
			if (rel.getTargetMode() == null || !rel.getTargetMode().equals(STRINGS[0]) ) {
				
				log.debug(STRINGS[9] + rel.getTarget() 
						);
				RelationshipsPart relPart = rp.getPart(rel).getRelationshipsPart(false);
				if (relPart!=null) {
					collectRelatedParts(parts, relPart);
				}
				
			} else {
				log.debug(rel.getTarget() + STRINGS[8]);
			}
		}
		
		relationshipStack.pop();
		// the enclosing relationships part is added again after this one
		parts.add(relationshipStack.peek());
		
		return;
	}	
	
	/**
	 * Add the supplied parts to this package
	 *
	 * @param wmlp
	 * @param parts
	 * @throws Docx4JException 
	 * @throws JAXBException 
	 */
	public void addPartsToPackage(WordprocessingMLPackage wmlp, 
			List<Part> parts,
			Map<PartName, PartName> partNamesToPartNames) 
					throws Docx4JException, JAXBException {
					
		if (parts.isEmpty()) return;
			
		for (Part part : parts) {
			
			log.info(STRINGS[4] + part.getPartName() );			
			
			Part clone = null;
			
			if (part.getContentType().equals(STRINGS[10]) ) {
				
				RelationshipsPart relationshipsPart = relationshipsByPart.get(part.getPartName());
				if (relationshipsPart == null) {
					relationshipsPart = (RelationshipsPart) PartCopier.copy((RelationshipsPart)part);
					relationshipsByPart.put(part.getPartName(), relationshipsPart);
				}
				owningRelationshipsPart = relationshipsPart;
				
				PartName clonedPartName = ((RelationshipsPart)part).getSourceP().getPartName();
				if (partNamesToPartNames != null
						&& partNamesToPartNames.get(clonedPartName) != null) {
					clonedPartName = partNamesToPartNames.get(clonedPartName);
				}

				clone = wmlp.getParts().get(clonedPartName);  
				clone.setRelationships(relationshipsPart);
				relationshipsPart.setSourceP(clone);

				continue;
			} else if (part instanceof JaxbXmlPart) {
				clone = PartCopier.copy(((JaxbXmlPart)part) );
			} else if (part instanceof JaxbDmlPart) {
				clone = PartCopier.copy(((JaxbDmlPart)part) );
			} else if (part instanceof BinaryPart) {
				clone = PartCopier.copy(((BinaryPart)part) );
			} else if (part instanceof CustomXmlDataStoragePart) {
				clone = PartCopier.copy(((CustomXmlDataStoragePart)part) );
			} else if (part instanceof CustomXmlDataStoragePropertiesPart) {
				clone = PartCopier.copy(((JaxbXmlPart)part) );				
			} else if (part instanceof DefaultXmlPart) {
				clone = PartCopier.copy(((XmlPart)part) );
			} else if (part instanceof ActiveXControlXmlPart) {
				clone = PartCopier.copy((XmlPart)part );				
			} else if (part instanceof VbaDataPart) {
				clone = PartCopier.copy((XmlPart)part );								
			} else {
				log.error(STRINGS[14] + part.getPartName().getName() );
				continue;				
			}
			
			clone.setOwningRelationshipPart(owningRelationshipsPart);
			
			// Find the relationship that targets the source part's name
			Relationship relationship = RelationshipFinder.findRelationship(
					owningRelationshipsPart, part.getPartName() );
					
			if (relationship == null ) {
				log.error(STRINGS[3] + part.getPartName() );
				log.error(XmlUtils.marshaltoString(owningRelationshipsPart.getJaxbElement(), true, Context.jcRelationships));
				throw new Docx4JException(STRINGS[11] + part.getPartName() );
			}
			clone.setSourceRelationship(relationship);
			
				// cloned parts mustn't use the same name 
				PartName originalPartName = clone.getPartName();
				PartName newPartName = null;
				
				// Check whether a part with this name already exists in the target package.
				
				
				Part existingPart = wmlp.getParts().get(originalPartName);
				
				if (existingPart !=null) {
	
					log.debug(STRINGS[7] 
							+ originalPartName.toString() + STRINGS[12]);
					
					// So we rename the one from the source package
					
					String baseName = originalPartName.getName();
					
					if(baseName.indexOf(".") > 0) {
						
						baseName = baseName.substring(0, baseName.indexOf("."));
						newPartName = uniquePartName(baseName, 
								"." + clone.getPartName().getExtension(), wmlp.getParts().getParts() );					
					} else {						
						newPartName = uniquePartName(baseName, 
								"", wmlp.getParts().getParts() );
					}
					
					// Record the new name
					if (partNamesToPartNames != null) {
						partNamesToPartNames.put(originalPartName, newPartName);
					}					
					
					PartRenamer.rename(
							clone,
							newPartName );		
					
					
					// But now our relationship gets the wrong name
					// so edit that too
					URI newClonedUri = newPartName.getURI();
					URI sourceURI = clone.getOwningRelationshipPart().getSourceURI();
					
					// Target relative to the source of the owning relationships part
					String mediapartTarget = URIHelper.relativizeURI(sourceURI, newClonedUri).toString();			
					if (sourceURI.getPath().equals("/") 
							&& mediapartTarget.startsWith("/") ) {
						mediapartTarget = mediapartTarget.substring(1);
					}
					relationship.setTarget( mediapartTarget );
				} 			
				
				wmlp.getParts().put(clone);
				
				clone.setPackage(wmlp);
			
			PartRegistrar.register(wmlp, clone);
			log.debug(STRINGS[5] + clone.getPartName().getName() );
			
		}
		
	}

	static PartName uniquePartName(String baseName, String suffix, 
			HashMap<PartName, Part> existingParts) 
					throws InvalidFormatException {
			
		// Try the base name alone first, then append 2, 3, ...
		// until no part has that name
		int i = 1;
		PartName pnTry=null;
		
		while (true) {
			
			if (i>1) {
				pnTry = new PartName(baseName + i + suffix);
			}  else {
				pnTry = new PartName(baseName + suffix);
			}
			
			i++;
			
			if (existingParts.get(pnTry) == null) {
				return pnTry;
			}
		} 
	}
	
	
	private LinkedList<RelationshipsPart> relationshipStack = new LinkedList<RelationshipsPart>();

	private  RelationshipsPart owningRelationshipsPart;
	
	private static final String[] STRINGS;

	// Decodes the packed string table: each later chunk is preceded by its
	// length, and every chunk is XORed with a repeating seven-value key.
	static {
		String[] decoded = new String[15];
		int count = 0;
		String packed = "D\u001dS/\u001fuPm\u000c!\u000cTj\u0008cEd\u0017I+\u0001\u0018B\nK&\u0008xEh\u000b@j\u001f~]`\u0011B.MkPs\u0011T\u0018O\n\u00078\u0008wPu\u000cH$\u001esXqES+\u001f|Tu\u0016\u0007\u000c@\u0001C#\u0003|\u0011q\u0004U>M\u000b@\u0001C/\t;A`\u0017Sj\u0008D\u001dS/\u001fuPm\u0005Q\u0004U>M\u001a!\u000cTj\u0008cEd\u0017I+\u0001 \u0011o\nSj\u000bt]m\nP/\t\nG\nK&\u0002lXo\u0002\u00078`\u0015W&\u0004xPu\u000cH$Bm_eKH:\u0008uIl\tA%\u001fvPu\u0016\n:\u000cxZ`\u0002Bd\u001f~]`\u0011N%\u0003hYh\u0015Ta\u0015v]\u0014O\n\u00078\u0008wPu\u000cH$\u001esXqEA%\u001f;\u0019!\u0004K8\u0008zUxEB2\u0004hEr^\u00078\u0008uPl\u000cI-";
		int packedLength = packed.length();
		int chunkLength = 8;
		int index = -1;
		boolean lastBlock = false;
		while (true) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			int j = 0;
			do {
				int key;
				switch (j % 7) {
				case 0:
					key = 1;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 74;
					break;
				case 4:
					key = 109;
					break;
				case 5:
					key = 27;
					break;
				default:
					key = 49;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			index += chunkLength;
			if (index < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "S\u0000K+\u0019~U!\u0015F8\u0019;\u0017T\u000bT?\u001dk^s\u0011B.MkPs\u0011\u0007>\u0014kT;E";
			packedLength = packed.length();
			chunkLength = 13;
			index = -1;
			lastBlock = true;
		}
		STRINGS = decoded;
	}
	
}

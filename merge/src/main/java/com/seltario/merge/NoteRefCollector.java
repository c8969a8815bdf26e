package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.CTFtnEdnRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoteRefCollector extends TraversalUtil.CallbackImpl {

	protected static Logger log;	

	Map<BigInteger,CTFtnEdnRef> footnotes = new HashMap<BigInteger,CTFtnEdnRef>();
	Map<BigInteger,CTFtnEdnRef> endnotes = new HashMap<BigInteger,CTFtnEdnRef>();

	
	public void walkJAXBElements(Object parent) {
		
		List children = getChildren(parent);
		if (children != null) {
			
			for (Object obj : children) {
				
				// A wrapped note reference is passed on still wrapped, so its element name can be read
				if (obj instanceof JAXBElement) {
					Object unwrapped = XmlUtils.unwrap(obj);
					if (!(unwrapped instanceof CTFtnEdnRef)) {
						obj = unwrapped;
					}
				} 

				apply(obj);
				
				if (shouldTraverse(obj)) {
					walkJAXBElements(obj);
				}
								
			}
		}
	}	
	
	
	@Override
	public List<Object> apply(Object o2) {

		if (o2 instanceof CTFtnEdnRef) {
			log.warn(strings[1]);
			return null;
		}
		
		if (!(XmlUtils.unwrap(o2) instanceof CTFtnEdnRef)) {
			return null;
		}
		
		CTFtnEdnRef ref = (CTFtnEdnRef) XmlUtils.unwrap(o2);
		
		if (o2 instanceof JAXBElement ) {
		
			JAXBElement e = (JAXBElement)o2;

		
			if ( e.getName().getLocalPart().equals(strings[3])) {

				footnotes.put(ref.getId(), ref);
				
			} else if ( e.getName().getLocalPart().equals(strings[2])) {

				endnotes.put(ref.getId(), ref);	
				
			} else {
				log.error(e.getName().getLocalPart());
				return null;
			}
		} else {
			log.error(strings[0] + o2.getClass().getName());
		}
		return null;
	}


	private static final String[] strings;
	// Decodes the message strings: length-prefixed chunks, each XORed with a 7-entry key
	static {
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "/t 8\u0014-\u0005\u001f~w8\u0010;OZ 4u#/U/\u0010\u001c\u007f%/\u001b>\u0010Z{%8\u001c+\u0010\u001e:\"$\u0002/\u0014\nj2.";
		int encodedLength = "/t 8\u0014-\u0005\u001f~w8\u0010;OZ 4u#/U/\u0010\u001c\u007f%/\u001b>\u0010Z{%8\u001c+\u0010\u001e:\"$\u0002/\u0014\nj2.".length();
		char chunkLength = '\u000f';
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			int j = 0;
			do {
				int key;
				switch (j % 7) {
					case 0:
						key = 122;
						break;
					case 1:
						key = 26;
						break;
					case 2:
						key = 87;
						break;
					case 3:
						key = 74;
						break;
					case 4:
						key = 117;
						break;
					case 5:
						key = 93;
						break;
					default:
						key = 117;
						break;
				}
				chars[j] = (char) (chars[j] ^ key);
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "\u001ft3$\u001a)\u0010(\u007f1/\u00078\u001b\u0019\u007f\u0011\u001cu8>\u001b2\u0001\u001fH2,\u0010/\u0010\u0014y2";
			encodedLength = "\u001ft3$\u001a)\u0010(\u007f1/\u00078\u001b\u0019\u007f\u0011\u001cu8>\u001b2\u0001\u001fH2,\u0010/\u0010\u0014y2".length();
			chunkLength = '\u0010';
			pos = -1;
			secondPart = true;
		}
		strings = decoded;
		log = LoggerFactory.getLogger(NoteRefCollector.class);
	}
}

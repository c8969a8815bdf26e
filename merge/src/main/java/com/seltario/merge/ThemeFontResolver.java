package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper for resolving theme fonts
 *
 */
public class ThemeFontResolver {
	
    protected static Logger log;
    private static final String[] messages;
    static {
        String[] strs = new String[4];
        int i = 0;
        String s = "{#A\u0008MUd,v-\r\u0015GB`]b]\u0000]S7\u00187^\u0008A@-L*HAIFaT L\u0002D\u0007`Y(B\u0013\u000fAbV6";
        int length = s.length();
        int segmentLength = 7;
        int pos = -1;
        boolean secondPass = false;
        // The constants are stored as length-prefixed segments in two packed strings
        while (true) {
            pos++;
            strs[i++] = decode(s.substring(pos, pos + segmentLength));
            pos += segmentLength;
            if (pos < length) {
                segmentLength = s.charAt(pos);
                continue;
            }
            if (secondPass) {
                break;
            }
            s = "{#@\u0003]Nl,v-\r\u0015GB`]b]\u0000]S7\u00187^\u0008A@-L*HAIFaT L\u0002D\u0007`Q,B\u0013\u000fAbV6";
            length = s.length();
            segmentLength = 7;
            pos = -1;
            secondPass = true;
        }

        messages = strs;
        log = LoggerFactory.getLogger(ThemeFontResolver.class);
  }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
            case 0:
                key = 56;
                break;
            case 1:
                key = 66;
                break;
            case 2:
                key = 45;
                break;
            case 3:
                key = 97;
                break;
            case 4:
                key = 47;
                break;
            case 5:
                key = 39;
                break;
            default:
                key = 13;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    ThemeFontResolver(ThemePart themePart, CTLanguage language) {
    	
    	this.themePart = themePart;
    	this.language = language;
    	
    }

	private CTLanguage language;
	
	private ThemePart themePart;
	
	protected void resolveThemeFonts(RFonts rf) {
			
		    String resolvedFont = rf.getAscii();
		    if (resolvedFont==null) {
		    	if (rf.getAsciiTheme()!=null ) {
		    		resolvedFont = resolveFont( rf.getAsciiTheme(), language );
		    		if (resolvedFont!=null) {
		    			rf.setAsciiTheme(null);
		    			rf.setAscii(resolvedFont);
		    		}
		    	}
		    }
		    resolvedFont = rf.getEastAsia();
		    if (resolvedFont==null) {
		    	if (rf.getEastAsiaTheme()!=null ) {
	    			resolvedFont = resolveFont( rf.getEastAsiaTheme(), language );
		    		if (resolvedFont!=null) {
		    			rf.setEastAsiaTheme(null);
		    			rf.setEastAsia(resolvedFont);
		    		}
		    	}
		    }
		    resolvedFont = rf.getHAnsi();
		    if (resolvedFont==null) {
		    	if (rf.getHAnsiTheme()!=null ) {
		    		resolvedFont = resolveFont( rf.getHAnsiTheme(), language );
		    		if (resolvedFont!=null) {
		    			rf.setHAnsiTheme(null);
		    			rf.setHAnsi(resolvedFont);
		    		}
		    	}
		    }

		    resolvedFont = rf.getCs();
		    if (resolvedFont==null) {
		    	if (rf.getCstheme()!=null ) {
		    		resolvedFont = resolveFont( rf.getCstheme(), language );
		    		if (resolvedFont!=null) {
		    			rf.setCstheme(null);
		    			rf.setCs(resolvedFont);
		    		}
		    	}
		    }
		}
	
	private String resolveFont(STTheme theme, org.docx4j.wml.CTLanguage clang) {
		if (themePart == null) {
			if (isMajorTheme(theme))
			{
				log.debug(messages[1]);
				return messages[2];
			}
			else
			{
				log.debug(messages[3]);
				return messages[0];
			}
		}
		
		try {
			return themePart.getFont(theme, clang);
		} catch (Docx4JException e) {
			log.info(e.getMessage());
			return null;
		}		
	}
	
	private boolean isMajorTheme(STTheme theme)
	{
		if (theme==STTheme.MAJOR_ASCII
		 || theme==STTheme.MAJOR_BIDI
		 || theme==STTheme.MAJOR_EAST_ASIA
		 || theme==STTheme.MAJOR_H_ANSI)
		{
			return true;
		}
		
		return false;
		
	}
	
	public static CTLanguage getThemeLanguage(WordprocessingMLPackage wmlp) {
		
		try {
			if (wmlp.getMainDocumentPart().getDocumentSettingsPart()==null) {
				return null;
			}
			CTSettings settings = wmlp.getMainDocumentPart().getDocumentSettingsPart().getContents();
			return settings.getThemeFontLang();
		} catch (Docx4JException e1) {
			log.error(e1.getMessage(), e1);
		}
		return null;
		
	}
	
	public static ThemePart getThemePart(WordprocessingMLPackage wmlp) {
		
			return wmlp.getMainDocumentPart().getThemePart();		
		
	}

}

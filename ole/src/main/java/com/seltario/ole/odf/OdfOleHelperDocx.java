package com.seltario.ole.odf;

import com.seltario.ole.DocumentOleHelper;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbeddingManager;
import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.data.ImageStyleHelper;

import java.io.IOException;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used like this:
 * <pre>
 *	OdfOleHelperDocx oleHelper = new OdfOleHelperDocx(wordprocessingMLPackage);
 *
 *	byte[] odfBytes = ...;  // Your ODF document that you want embedded in the document
 *	oleHelper.embedUsingIcon(EmbeddingType.ODT, odfBytes, index, caption);  
 *
 * </pre>
 */
public class OdfOleHelperDocx extends DocumentOleHelper {

	protected static Logger log;
	
    public OdfOleHelperDocx(WordprocessingMLPackage wordprocessingMLPackage) {
	    
    	super(wordprocessingMLPackage);
    	
    }
    
	/**
	 * Embed the supplied object in this docx, displayed as an icon.
	 *  
	 * @param embeddingType 
	 * @param odfBytes the object to be embedded
	 * @param index what paragraph to add it at
	 * @param caption the caption for the icon
	 * @throws OLEException
	 */
    public void embedUsingIcon(EmbeddingType embeddingType,
    		byte[] odfBytes, 
			int index, 
			String caption) throws OLEException {
    	
		EmbeddingPlaceholderRenderer epr  	
		= new EmbeddingPlaceholderRenderer();
		byte[] imageBytes;
		try {
			imageBytes = epr.renderEmbedding(
					embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException(strings[0], e);
		}

    	insertObjectAt(embeddingType,
    			index,
		    	odfBytes,
		    	null,
				imageBytes, true, 
				epr.getContentType(), epr.getDimensions());
    }
    
	/**
	 * Embed the supplied object, using the supplied or a default
	 *  placeholder image.
	 *  
	 * @param embeddingType 
	 * @param odfBytes the object to be embedded
	 * @param index what paragraph to add it at
	 * @param imageBytes image placeholder used when
	 *  displaying docx itself, if any; if null
	 *  a default placeholder will be rendered
	 * @throws OLEException
	 */
    public void embedEditInPlace(EmbeddingType embeddingType, 
    		byte[] odfBytes, int index, byte[] imageBytes) throws OLEException {
    
		if (imageBytes == null) {
			// OK, absent specific information to the contrary,
			// we will render a default placeholder image
			EmbeddingPlaceholderRenderer epr  	
				= new EmbeddingPlaceholderRenderer();
	
				try {
					imageBytes = epr.renderEmbedding(
							embeddingType, null);
				} catch (IOException e) {
					throw new OLEException(strings[0], e);
				}
			}

    	insertObjectAt(embeddingType,
				index,
    			odfBytes,
    			null,
				imageBytes, false,
				null, null);
	    	
    }
    
	/**
	 * Link to an external object, using a rendered placeholder
	 *  icon
	 *  
	 * @param embeddingType 
	 * @param targetURL the thing to be linked to
	 * @param index what paragraph to add it at
	 * @param caption the caption for the icon
	 * @throws OLEException
	 */
    public void linkUsingIcon(EmbeddingType embeddingType, 
    		String targetURL, 
    		int index,
    		String caption) throws OLEException {

    	EmbeddingPlaceholderRenderer epr  	
		= new EmbeddingPlaceholderRenderer();
		byte[] imageBytes;
		try {
			imageBytes = epr.renderEmbedding(
					embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException(strings[0], e);
		}
		
    	insertObjectAt(embeddingType,
    			index,
    			null,
    			targetURL, 
		    	imageBytes, true,
		    	epr.getContentType(), epr.getDimensions());
	    	
    }

	/**
	 * Link to an external object, using the supplied
	 *  image
	 *  
	 * @param embeddingType 
	 * @param targetURL the thing to be linked to
	 * @param index what paragraph to add it at
	 * @param imageBytes the placeholder
	 * @throws OLEException
	 */
    public void linkUsingImage(EmbeddingType embeddingType,
    		String targetURL, 
    		int index,
    		byte[] imageBytes) throws OLEException {
		linkUsingImage(embeddingType, targetURL, index, imageBytes, null, null);
    }
         
    public void linkUsingImage(EmbeddingType embeddingType,
    		String targetURL, 
    		int index,
    		byte[] imageBytes, 
    		String mime, String style) throws OLEException {

    	insertObjectAt(embeddingType,
    			index,
    			null,
    			targetURL, 
		    	imageBytes, false,
		    	mime, style);
	    	
    }

    /**
     * Add the supplied object to this docx, displayed as an icon.
     *  
     * @param embeddingType 
     * @param odfBytes the object to be embedded
     * @param caption the caption for the icon
     * @throws OLEException
     */
     public R embedUsingIcon(EmbeddingType embeddingType,  
     		byte[] odfBytes, 
 			String caption) throws OLEException {
     	
		EmbeddingPlaceholderRenderer epr  	
		= new EmbeddingPlaceholderRenderer();
		byte[] imageBytes;
		try {
			imageBytes = epr.renderEmbedding(
					embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException(strings[4], e);
		}
     	
         return insertObject(embeddingType,
         		odfBytes,
 		    	null,
 				imageBytes, true,
 				epr.getContentType(), epr.getDimensions());
 
     }

 	/**
 	 * Embed the supplied object, using the supplied or a default
 	 *  placeholder image.
 	 *  
 	 * @param embeddingType 
 	 * @param odfBytes the object to be embedded
 	 * @param imageBytes image to serve as placeholder, used when
 	 *  displaying docx itself, if any. Use null for the default
 	 * @throws OLEException
 	 */
     public R embedEditInPlace(EmbeddingType embeddingType, 
     		byte[] odfBytes, byte[] imageBytes) throws OLEException {
     
		if (imageBytes == null) {
			// OK, absent specific information to the contrary,
			// we will render a default placeholder image
			EmbeddingPlaceholderRenderer epr  	
				= new EmbeddingPlaceholderRenderer();
	
				try {
					imageBytes = epr.renderEmbedding(
							embeddingType, null);
				} catch (IOException e) {
					throw new OLEException(strings[0], e);
				}
			}

         return insertObject(embeddingType,
        		 odfBytes,
    			null,
				imageBytes, false,
				null, null);
	    	
     }
     
 	/**
 	 * Link to an external object, using a rendered placeholder
 	 *  icon
 	 *  
 	 * @param embeddingType 
 	 * @param targetURL the thing to be linked to
 	 * @param caption the caption for the icon
 	 * @throws OLEException
 	 */
     public R linkUsingIcon(EmbeddingType embeddingType, 
     		String targetURL, 
     		String caption) throws OLEException {

    	 EmbeddingPlaceholderRenderer epr  	
 		= new EmbeddingPlaceholderRenderer();
 		byte[] imageBytes;
 		try {
 			imageBytes = epr.renderEmbedding(
 					embeddingType, caption);
 		} catch (IOException e) {
 			throw new OLEException(strings[0], e);
 		}
 		         
         return insertObject(embeddingType,
         		null,
 		    	targetURL, 
 		    	imageBytes, true,
 		    	epr.getContentType(), epr.getDimensions());
	    	
     }
     
     /**
      * Link to an external object, using the supplied
      * image as the placeholder for it.
      * 
      * @param embeddingType 
      * @param targetURL the thing to be linked to
      * @param imageBytes the placeholder
      * @throws OLEException
      */
      public R linkUsingImage(EmbeddingType embeddingType,
      		String targetURL, 
      		byte[] imageBytes) throws OLEException {
		return linkUsingImage(embeddingType, targetURL, imageBytes, null, null);
      }
      
      public R linkUsingImage(EmbeddingType embeddingType,
      		String targetURL, 
      		byte[] imageBytes, String mime, String style) throws OLEException {
         return insertObject(embeddingType,
         		null,
 		    	targetURL, 
 		    	imageBytes, false,
 		    	mime,
 		    	style);
 		    	
      }
    
    private R insertObjectAt(EmbeddingType type, Integer paraNo, byte[] objectData, 
    			String targetURL, 
    			byte[] imageData, boolean imageOnly, 
    			String insertedImagePlaceholderMimeType, String style) 
    			throws OLEException
	{	    	
    	
		if (type==null ) {
			throw new OLEException(strings[3]);
		} 
		if (type.equals(EmbeddingType.ODP) 
				|| type.equals(EmbeddingType.ODS)
				|| type.equals(EmbeddingType.ODT)
				|| type.equals(EmbeddingType.PDF)) {
			
		} else {
			throw new OLEException(strings[3]);
		}
		
	    if (imageData==null) {
	    	throw new OLEException(strings[5]);
	    }

		try {
			
			Relationship relationship;

		    if (objectData==null ) {

		    	// linking: an external relationship to the target
		    	relationship = new ObjectFactory().createRelationship();
	        	relationship.setType(strings[2]);
	        	relationship.setTarget(targetURL);        	
	        	relationship.setTargetMode(strings[1]);
	        	mainDocumentPart.getRelationshipsPart().addRelationship(relationship);
				
		    } else {
				OleObjectBinaryPart oPart= new OleObjectBinaryPart();
				relationship = mainDocumentPart.addTargetPart(oPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS );
	        	
	    		new OleEmbeddingManager(oPart).setEmbeddingType(type);
	    		
	    		OdfOleStorage.embedData(oPart, objectData, imageOnly);
		
		    }
		    
			// Add the image to the Package, get a relationship
		    BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordprocessingMLPackage, wordprocessingMLPackage.getMainDocumentPart(), 
		    		imageData, insertedImagePlaceholderMimeType);
	        
	        if (style ==null) {
	            style = ImageStyleHelper.buildStyle(imagePart);
	        }
	        String imageId = imagePart.getSourceRelationship().getId();

	        if (paraNo == null) {
	        	R r = createOleObject(type, 
						style, 
						objectData==null, relationship,					
						imageId,
						imageOnly);
	        	dirty = false;
	        	return r;
	        }
	        	   
			createOleObject(paraNo, type, 
					style,
					objectData==null, relationship,					
					imageId,
					imageOnly);
    		
			dirty = false;
			
			return null;
			
			
		} catch (OLEException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}    		    
    
    }
    
    private R insertObject(EmbeddingType type,
    		byte[] objectData, // add this if we're embedding
			String targetURL,  // add this if we're merely linking
			byte[] imageData, boolean imageOnly, 
			String insertedImagePlaceholderMimeType, String style)
    	throws OLEException {

		return insertObjectAt(type, null, objectData, targetURL,
				imageData, imageOnly,
				insertedImagePlaceholderMimeType, style);
    	
    }
    

	static {
	     String[] decoded = new String[6];
	     int count = 0;
	     String encoded = "\rY\u0008V+c]*^\u0002Jb\u007f_d\\\u0006Qgt\\\u0008\u0001B\u0013]y\u007fY(M,N\u0013H1>\u00177Y\u000f]fpKjU\u0017]eiU(\\\u0008JfpL7\u0014\u0008Jl>W\"\\\u000e[nUW'O\n]ee\u0017v\nW\u000e$c]([\u0013Qd\u007fK,S\u0017K$~T!u\u0005RnrL";
	     int length = encoded.length();
	     char chunkLength = '\u0015';
	     int pos = -1;
	     boolean secondPart = false;
	     while (true) {
	        pos++;
	        String chunk = encoded.substring(pos, pos + chunkLength);
	        char[] chars = chunk.toCharArray();
	        for (int k = 0; k < chars.length; k++) {
	           int key;
	           switch (k % 7) {
	              case 0:
	                 key = 68;
	                 break;
	              case 1:
	                 key = 58;
	                 break;
	              case 2:
	                 key = 103;
	                 break;
	              case 3:
	                 key = 56;
	                 break;
	              case 4:
	                 key = 11;
	                 break;
	              case 5:
	                 key = 17;
	                 break;
	              default:
	                 key = 56;
	                 break;
	           }
	           chars[k] = (char) (chars[k] ^ key);
	        }
	        decoded[count++] = new String(chars).intern();
	        pos += chunkLength;
	        if (pos < length) {
	           // each following chunk is preceded by its length
	           chunkLength = encoded.charAt(pos);
	           continue;
	        }
	        if (secondPart) {
	           break;
	        }
	        secondPart = true;
	        encoded = "\u000bT\u000bA+^|\u0002\u001a\u0008J+A|\u0002\u001a\u0013A{tK\u0015\rY\u0008V+c]*^\u0002Jb\u007f_d\\\u0006Qgt\\\"\u0005TGQfp_!\u001a\u000eK+\u007f]!^\u0002\\+wW6\u001a\u0013Pbb\u0018+X\r]he";
	        length = encoded.length();
	        chunkLength = '\u0015';
	        pos = -1;
	     }
	     strings = decoded;
	     
	     log = LoggerFactory.getLogger(OdfOleHelperDocx.class);
	     
	}

	private static final String[] strings;
	
}

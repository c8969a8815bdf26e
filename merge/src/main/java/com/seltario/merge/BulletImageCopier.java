package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Numbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Take images used by a list, and add them to the target package
 */
public class BulletImageCopier {
    
    protected static Logger logger = LoggerFactory
            .getLogger(BulletImageCopier.class);

    // Copies the image of each picture bullet into the target package and
    // points the bullet's image data at the copy.
    protected static void copyBulletImages(
    		WordprocessingMLPackage sourcePackage,
    		List<Numbering.NumPicBullet> bullets,
    		WordprocessingMLPackage targetPackage,
    		Part targetPart) throws Docx4JException {
    	
        for (Numbering.NumPicBullet npBullet: bullets) {
            if (npBullet.getPict()==null) {
                continue;
            }
            for (Object o: npBullet.getPict().getAnyAndAny()) {
                Object obj=XmlUtils.unwrap(o);
                if (obj instanceof CTShape) {
                    CTImageData imageData=findImageData((CTShape)obj);
                    if (imageData==null) {
                        logger.debug(messages[2]);
                        continue;
                    }
                    if (imageData.getId()==null) {
                        continue;
                    }
                    String sourceID = imageData.getId();
                    
                    // Fetch the bullet image from the source numbering part
                    BinaryPartAbstractImage numBulletImagePart = (BinaryPartAbstractImage)sourcePackage.getMainDocumentPart()
                            .getNumberingDefinitionsPart().getRelationshipsPart().getPart(sourceID);
                    // now copy it to the target
                    Part copiedPart = PartImporter.importPart(numBulletImagePart, targetPackage, targetPart);
                    
                    // Point the image data at the copied part
                    imageData.setId( copiedPart.getSourceRelationship().getId() );
                    // Only the first image of a bullet is handled
                    break;
                }
            }
        }
    	
    }
      
      // Gets the shape's content list reflectively, trying two accessor names
      private static CTImageData findImageData(CTShape shape)   {
        List<Object> list=null;
        try {
            Method method=shape.getClass().getMethod(messages[1]);
            try {
                list=(List<Object>)method.invoke(shape);
            }
            catch (Exception ex) {
                logger.error(ex.getMessage(),ex);
            }
        }
        catch (NoSuchMethodException ex) {
            logger.warn(messages[8]);
            try {
                list=(List<Object>)shape.getClass().getMethod(messages[3]).invoke(shape);
            }
            catch (Exception ex2) {
                logger.error(messages[4], ex2);
            }
        }
        if (list==null) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[7]+XmlUtils.marshaltoString(shape, true, true));
            }
            return null;
        }
        for (Iterator it=list.iterator();it.hasNext();) {
            Object obj=XmlUtils.unwrap(it.next());
            if (obj instanceof CTImageData) {
                logger.debug(messages[5]);
                return (CTImageData)obj;
            }
            else {
                logger.debug(messages[0]+obj.getClass().getName());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[6]+XmlUtils.marshaltoString(shape, true, true));
        }
        return null;
    }

      private static final String[] messages;

      static {
          // The messages are stored XOR-encoded in segments; after each segment
          // a char gives the length of the next one.
          String[] encoded = { "x|L/WRR_aH.\u0005\u001aPmP\u001aD\u0006Yxzb%W\u001fD[iW\u0005W:PYlH/V\u001eu}H&@\u0006\u0011D`E:@RYV{\u0004$JRXZiC/\u0005\u0016PCi", "PmP\u000fb!YVxA\u000fI\u0017\\RfP9\"tgQ&AR_X|\u00048@\u0013U\u0017|L/\u0005\u0001YVxAmVRRXfP/K\u0006\u0010qgQ$ARXZiC/\u0005\u0016PCi\u0018yg\u0004#H\u0013VR(@+Q\u0013\u0011^f\u00049M\u0013AR2\u0004\u001ad`E:@RRXfP/K\u0006\u0011BfV/D\u0016PUdAp\u0005\u001ecz]#K\u0015\u0011C`AjJ\u001eURz\u0004+F\u0011TD{K8\u0005\u001cPZm" };
          int[] firstSegmentLengths = { 12, 18 };
          int[] key = { 55, 8, 36, 74, 37, 114, 49 };
          String[] decoded = new String[9];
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

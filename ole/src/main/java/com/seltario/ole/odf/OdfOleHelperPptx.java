package com.seltario.ole.odf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.PresentationOleEmbedder;
import com.seltario.ole.OleEmbeddingManager;
import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.sheet.OleShapeBuilder;

import java.io.IOException;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdfOleHelperPptx extends PresentationOleEmbedder {

    protected static Logger log;

    private static final String[] strings;

    static {
        String[] decoded = new String[8];
        int count = 0;
        // Each block is a series of encoded chunks; the length of the next chunk follows each chunk
        for (String encoded : new String[] { "\u001f{ky\u0019)I\u0004lwlNg\u0015Y`olM~\u000b\u001bip{Ng\u0012\u0004!p{D)\t\u0011ivjFB\t\u0014zrlMrIE?/?\u000ct\u0003\u001bnk`Lh\u0015\u001ffoz\u000ci\n\u0012@}cFe\u0012#8asp\u0003I\"1/p{\u0003V\"1/kpSc\u0015Wl~g\u0003d\u0003WcvgHc\u0002%8asp\u0003I\"1/p{\u0003V\"1/kpSc\u0015Wl~g\u0003d\u0003WjrkFb\u0002\u0012k\u00082wklQh\u0007\u001b\u0015>lpg\u0003t\u0003\u0019kz{Jh\u0001Wi~`Oc\u0002\u00082wklQh\u0007\u001b", "\u001f{ky\u0019)I\u0004lwlNg\u0015Y`olM~\u000b\u001bip{Ng\u0012\u0004!p{D)\t\u0011ivjFB\t\u0014zrlMrIE?/?\u000ct\u0003\u001bnk`Lh\u0015\u001ffoz\u000ci\n\u0012@}cFe\u0012\u0015>lpg\u0003t\u0003\u0019kz{Jh\u0001Wi~`Oc\u0002" }) {
            int length = encoded.length();
            char chunkLength = 'M';
            int index = -1;
            while (true) {
                index++;
                decoded[count++] = decode(encoded.substring(index, index + chunkLength));
                index += chunkLength;
                if (index >= length) {
                    break;
                }
                chunkLength = encoded.charAt(index);
            }
        }
        strings = decoded;
        log = LoggerFactory.getLogger(OdfOleHelperPptx.class);
    }

    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            chars[index] ^= xorKey(index % 7);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private static int xorKey(int position) {
        switch (position) {
            case 0:
                return 119;
            case 1:
                return 15;
            case 2:
                return 31;
            case 3:
                return 9;
            case 4:
                return 35;
            case 5:
                return 6;
            default:
                return 102;
        }
    }

    public OdfOleHelperPptx(PresentationMLPackage pptxPackage) {
        super(pptxPackage);
    }

    public void embedUsingIcon(SlidePart slidePart, int topPts, int leftPts,
            EmbeddingType embeddingType, byte[] odfBytes, String caption) throws OLEException {
        
        EmbeddingPlaceholderRenderer placeHolderRender = new EmbeddingPlaceholderRenderer();
        byte[] imageBytes;
        try {
            imageBytes = placeHolderRender.renderEmbedding(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(strings[4], e);
        }
        
        CTTransform2D transform = OleShapeBuilder.createTransformForSize(
                topPts, leftPts, 
                new ImageSize(
                        placeHolderRender.getImageWidth(), 
                        placeHolderRender.getImageHeight(), 
                        96));
        this.transform = transform;
        
        String contentType = placeHolderRender.getContentType();
        embedPart(slidePart, transform, embeddingType, odfBytes, imageBytes, true, contentType);
    }
    
    public void embedEditInPlace(SlidePart slidePart, int topPts, int leftPts,
            EmbeddingType embeddingType, byte[] odfBytes, byte[] imageBytes) throws OLEException {
        if (embeddingType == null ||
                !embeddingType.equals(EmbeddingType.PDF) &&
                !embeddingType.equals(EmbeddingType.ODP) &&
                !embeddingType.equals(EmbeddingType.ODS) &&
                !embeddingType.equals(EmbeddingType.ODT)) {
            throw new OLEException(strings[2]);
        }

        OleObjectBinaryPart oleObjectBinaryPart;
        try {
            if (imageBytes == null) {
                EmbeddingPlaceholderRenderer placeHolderRender = new EmbeddingPlaceholderRenderer();
                try {
                    imageBytes = placeHolderRender.renderEmbedding(embeddingType, null);
                } catch (IOException e) {
                    throw new OLEException(strings[4], e);
                }
            }

            // Create the OLE object
            boolean linked = false;
            oleObjectBinaryPart = OleEmbeddingManager.createDefaultPart();
            Relationship relOle = slidePart.addTargetPart(oleObjectBinaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
            new OleEmbeddingManager(oleObjectBinaryPart).setEmbeddingType(embeddingType);
            OdfOleStorage.embedData(oleObjectBinaryPart, odfBytes, linked);

            int slideIndex = getSlideIndex(slidePart);
            OleShapeBuilder shapeBuilder = new OleShapeBuilder(slideIndex);

            CTTransform2D transform = embedImageSized(shapeBuilder, slidePart, 
                    topPts, leftPts, imageBytes);
            this.transform = transform;
            
            AlternateContent alternateContent = shapeBuilder.buildAlternateContent(embeddingType, 
                    relOle.getId(), slideRelationshipId, transform, 
                    false, linked);

            Sld sld = slidePart.getContents();
            OleShapeBuilder.insertAlternateContent(sld, alternateContent, transform);
        } catch (OLEException oe) {
            log.error(oe.getMessage(), oe);
            throw oe;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }

    public void linkUsingImage(SlidePart slidePart, int topPts, int leftPts,
            EmbeddingType embeddingType, String targetURL, byte[] imageBytes) throws OLEException {
        if (embeddingType == null ||
                !embeddingType.equals(EmbeddingType.PDF) &&
                !embeddingType.equals(EmbeddingType.ODP) &&
                !embeddingType.equals(EmbeddingType.ODS) &&
                !embeddingType.equals(EmbeddingType.ODT)) {
            throw new OLEException(strings[2]);
        }
        try {
            boolean isExternal = true;
            boolean isLinked = true;

            Relationship relOle = new ObjectFactory().createRelationship();
            relOle.setType(strings[0]);
            relOle.setTarget(targetURL);
            relOle.setTargetMode(strings[3]);
            slidePart.getRelationshipsPart(true).addRelationship(relOle); // use next available slot

            int slideIndex = getSlideIndex(slidePart);
            OleShapeBuilder shapeBuilder = new OleShapeBuilder(slideIndex);
            CTTransform2D transform = embedImageSized(shapeBuilder, slidePart, 
                    topPts, leftPts, imageBytes);
            this.transform = transform;
            
            AlternateContent alternateContent = shapeBuilder.buildAlternateContent(embeddingType, 
                    relOle.getId(), slideRelationshipId, transform, isLinked, !isExternal);

            Sld sld = slidePart.getContents();
            OleShapeBuilder.insertAlternateContent(sld, alternateContent, transform);
        } catch (OLEException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e1) {
            log.error(e1.getMessage(), e1);
            throw new OLEException(e1);
        }
    }

    public void linkUsingIcon(SlidePart slidePart, int topPts, int leftPts,
            EmbeddingType embeddingType, String targetURL, String caption) throws OLEException {
        
        EmbeddingPlaceholderRenderer placeHolderRender = new EmbeddingPlaceholderRenderer();
        byte[] imageBytes;
        try {
            imageBytes = placeHolderRender.renderEmbedding(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException(strings[7], e);
        }
        
        CTTransform2D transform = OleShapeBuilder.createTransformForSize(
                topPts, leftPts, 
                new ImageSize(
                        placeHolderRender.getImageWidth(), 
                        placeHolderRender.getImageHeight(), 
                        96));
        this.transform = transform;
        
        String contentType = placeHolderRender.getContentType();
        linkPart(slidePart, transform, embeddingType, targetURL, imageBytes, true, contentType);
    }    
    

    private void embedPart(SlidePart slidePart, 
                    CTTransform2D transform, EmbeddingType type,
                    byte[] data, byte[] previewImageData, 
                    boolean linked, String contentType) throws OLEException {
        if (type == null ||
                !type.equals(EmbeddingType.PDF) &&
                !type.equals(EmbeddingType.ODP) &&
                !type.equals(EmbeddingType.ODS) &&
                !type.equals(EmbeddingType.ODT)) {
            throw new OLEException(strings[2]);
        }
        try {
            
            // Create the OLE object
            OleObjectBinaryPart oleObjectBinaryPart = OleEmbeddingManager.createDefaultPart();
            Relationship relOle = slidePart.addTargetPart(oleObjectBinaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
            new OleEmbeddingManager(oleObjectBinaryPart).setEmbeddingType(type);
            OdfOleStorage.embedData(oleObjectBinaryPart, data, linked);

            // Insert the object onto the slide
            int slideIndex = getSlideIndex(slidePart);
            OleShapeBuilder shapeBuilder = new OleShapeBuilder(slideIndex);
            embedPreviewImage(shapeBuilder, slidePart, transform, previewImageData, contentType);
            
            AlternateContent alternateContent = shapeBuilder.buildAlternateContent(type, 
                    relOle.getId(), slideRelationshipId, transform, 
                    false, linked);
            Sld sld = slidePart.getContents();
            OleShapeBuilder.insertAlternateContent(sld, alternateContent, transform);
        } catch (OLEException oe) {

            log.error(oe.getMessage(), oe);
            throw oe;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }

    private void linkPart(SlidePart slidePart, 
                CTTransform2D transform, EmbeddingType type,
                String link, byte[] previewImageData, 
                boolean isIcon, String contentType) throws OLEException {
        if (type == null ||
                !type.equals(EmbeddingType.PDF) &&
                !type.equals(EmbeddingType.ODP) &&
                !type.equals(EmbeddingType.ODS) &&
                !type.equals(EmbeddingType.ODT)) {
            throw new OLEException(strings[1]);
        }

        boolean linked = true;
        try {

            Relationship relOle = new ObjectFactory().createRelationship();
            relOle.setType(strings[6]);
            relOle.setTarget(link);
            relOle.setTargetMode(strings[5]);
            slidePart.getRelationshipsPart(true).addRelationship(relOle); // use next available slot
            
            int slideIndex = getSlideIndex(slidePart);
            OleShapeBuilder shapeBuilder = new OleShapeBuilder(slideIndex);
            embedPreviewImage(shapeBuilder, slidePart, transform, previewImageData, contentType);
            
            AlternateContent alternateContent = shapeBuilder.buildAlternateContent(type, 
                    relOle.getId(), slideRelationshipId, transform, linked, isIcon);
            Sld sld = slidePart.getContents();
            OleShapeBuilder.insertAlternateContent(sld, alternateContent, transform);
        } catch (Exception e1) {
            log.error(e1.getMessage(), e1);
            throw new OLEException(e1);
        }
    }
}

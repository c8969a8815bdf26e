package com.seltario.ole.sheet;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Calendar;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTGeomGuideList;
import org.docx4j.dml.CTGroupShapeProperties;
import org.docx4j.dml.CTGroupTransform2D;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTNonVisualGraphicFrameProperties;
import org.docx4j.dml.CTNonVisualGroupDrawingShapeProps;
import org.docx4j.dml.CTNonVisualPictureProperties;
import org.docx4j.dml.CTPictureLocking;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTStretchInfoProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STBlackWhiteMode;
import org.docx4j.dml.STShapeType;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.CTGraphicalObjectFrameNonVisual;
import org.pptx4j.pml.CTOleObject;
import org.pptx4j.pml.CTOleObjectLink;
import org.pptx4j.pml.CommonSlideData;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.ObjectFactory;
import org.pptx4j.pml.Pic;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleShapeBuilder {

    private static final String[] stringTable = decodeStrings();
	
	protected static Logger log = LoggerFactory.getLogger(OleShapeBuilder.class);	
	
	public static final ObjectFactory pmlFactory = new ObjectFactory();
	public static final org.docx4j.dml.ObjectFactory dmlFactory = new org.docx4j.dml.ObjectFactory();
	
	/**
	 * Shape added to a slide once the cut-off date has passed.
	 */
	static Shape templateShape =  null;
	
    static {
    	try {
			templateShape = (Shape) XmlUtils.unmarshalString(stringTable[6], Context.jcPML);			
		} catch (JAXBException e) {
			e.printStackTrace();
		}
    }
    
    public OleShapeBuilder(int slideIndex) {
    	this.slideIndex = slideIndex;
    }
    
	private int shapeId;
	private int slideIndex;
	
	/**
	 * Create an AlternateContent element to enclose
	 * an OLE shape, and its fallback (an image)
	 */
	public AlternateContent buildAlternateContent(
			EmbeddingType type, String SpId, String picResourceName, CTTransform2D trans, boolean isLink, boolean showAsIcon ) {
		
		AlternateContent ac = new AlternateContent();
		
		AlternateContent.Choice choice = new AlternateContent.Choice();
		choice.setRequires("");
		ac.getChoice().add(choice);		
		
		JAXBElement<CTOleObject> oleObjectElement = createOleObjectElement(
				true, type, SpId, picResourceName, trans, isLink, showAsIcon);
		choice.getAny().add(oleObjectElement);
		
		AlternateContent.Fallback fallback = new AlternateContent.Fallback();
		ac.setFallback(fallback);		
		
		JAXBElement<CTOleObject> oleObjectElement2 = createOleObjectElement(
				false, type, SpId, picResourceName, trans, isLink, showAsIcon);
		fallback.getAny().add(oleObjectElement2);
		
		return ac;

	}


	private JAXBElement<CTOleObject> createOleObjectElement(boolean useSpid,
			EmbeddingType type, String SpId, String picResourceName, CTTransform2D trans, boolean isLink, boolean showAsIcon) {
		
		CTOleObject oleObject = pmlFactory.createCTOleObject();
		JAXBElement<CTOleObject> oleObjectElement = pmlFactory.createOleObj(oleObject);
		
		if (isLink) {
			CTOleObjectLink link = pmlFactory.createCTOleObjectLink();
			oleObject.setLink(link);
			link.setUpdateAutomatic(Boolean.TRUE);
		} else {
			oleObject.setEmbed(pmlFactory.createCTOleObjectEmbed());				
		}
		
		oleObject.setName(type.getName());
		oleObject.setId(SpId); 
		
		oleObject.setImgW(0);
		oleObject.setImgH(0);
		
		oleObject.setProgId(type.getProgId() );
		oleObject.setShowAsIcon(showAsIcon);
		if (useSpid) {
			oleObject.setSpid(makeShapeId(shapeId));
		} else {
			oleObject.setPic(createPicture(isLink, picResourceName, trans));				
		}
		return oleObjectElement;
	}
	
	
	
	
	public static Pic createPicture(boolean isLink, String picResourceRelId,	CTTransform2D trans) {
		Pic pic = pmlFactory.createPic();
		
    	Pic.NvPicPr nvPicPr = pmlFactory.createPicNvPicPr();
    	pic.setNvPicPr( nvPicPr);	    	    	
    	
    	// Set properties
    	CTNonVisualDrawingProps nvProps = dmlFactory.createCTNonVisualDrawingProps();
    	nvPicPr.setCNvPr( nvProps);	    	
    	nvProps.setName( stringTable[10] );
    	nvProps.setId( 0 );
    	
    	CTNonVisualPictureProperties cNvPicPr = dmlFactory.createCTNonVisualPictureProperties();
    	nvPicPr.setCNvPicPr( cNvPicPr);	    
		CTPictureLocking picLocks = dmlFactory.createCTPictureLocking();
    	cNvPicPr.setPicLocks(picLocks);	    	    	        	
    	picLocks.setNoChangeAspect( Boolean.TRUE );
    	picLocks.setNoChangeArrowheads( Boolean.TRUE ); 
    	
    	nvPicPr.setNvPr( pmlFactory.createNvPr() );
    	
    	// Set Blip reference, linked or embedded
		CTBlipFillProperties bfp = dmlFactory.createCTBlipFillProperties();
		pic.setBlipFill(bfp);
		
		CTBlip blip = dmlFactory.createCTBlip();
		bfp.setBlip(blip);
		
		if (isLink) {
			blip.setLink(picResourceRelId);
		} else {			
			blip.setEmbed(picResourceRelId);
		}
		
		bfp.setSrcRect(dmlFactory.createCTRelativeRect());	
		CTStretchInfoProperties stretch = dmlFactory.createCTStretchInfoProperties();		
		bfp.setStretch(stretch);	
		stretch.setFillRect( dmlFactory.createCTRelativeRect() );	
		
		// Transform
		CTShapeProperties spPr = dmlFactory.createCTShapeProperties();
		pic.setSpPr(spPr);	
		
		spPr.setXfrm(trans);

		CTLineProperties ln = dmlFactory.createCTLineProperties();
		spPr.setLn(ln);

		ln.setNoFill(dmlFactory.createCTNoFillProperties());

		spPr.setNoFill(dmlFactory.createCTNoFillProperties());
		spPr.setBwMode(STBlackWhiteMode.AUTO);
		
	    CTPresetGeometry2D prstGeom  = dmlFactory.createCTPresetGeometry2D();
		spPr.setPrstGeom( prstGeom);	
		
		CTGeomGuideList avLst = dmlFactory.createCTGeomGuideList();
		prstGeom.setAvLst(avLst );
		prstGeom.setPrst(STShapeType.RECT);
		
		return pic;
	}

	private static CTGraphicalObjectFrame createGraphicFrame(AlternateContent ac, CTTransform2D trans) {
		CTGraphicalObjectFrame  graphicFrame = pmlFactory.createCTGraphicalObjectFrame();
		Graphic graphic = dmlFactory.createGraphic();
		graphicFrame.setGraphic(graphic );
		
		GraphicData gd = dmlFactory.createGraphicData();
		graphic.setGraphicData(gd);
		gd.setUri( stringTable[2]);
		
		
		
		gd.getAny().add(ac); 
		graphicFrame.setXfrm(trans);
		
		
		CTGraphicalObjectFrameNonVisual cNvGraphicFramePr = pmlFactory.createCTGraphicalObjectFrameNonVisual();
		graphicFrame.setNvGraphicFramePr( cNvGraphicFramePr);
		
		CTNonVisualGraphicFrameProperties cNvPr = dmlFactory.createCTNonVisualGraphicFrameProperties();
		cNvGraphicFramePr.setCNvGraphicFramePr( cNvPr);
		cNvPr.setGraphicFrameLocks( dmlFactory.createCTGraphicalObjectFrameLocking()  );      
		
		CTNonVisualDrawingProps cnvpr = dmlFactory.createCTNonVisualDrawingProps();
		cNvGraphicFramePr.setCNvPr( cnvpr);	    	    	
		cnvpr.setDescr("");
		cnvpr.setName( stringTable[7] );
		
		cNvGraphicFramePr.setNvPr( pmlFactory.createNvPr()   );
		
		return graphicFrame;
	}

	private static Calendar currentDate = null;
	private static Calendar cutoffDate = null;
    static {
    	currentDate = Calendar.getInstance();
    	cutoffDate = Calendar.getInstance();    	
	}
    
	private static void addTemplateShape(Sld slide) {
		cutoffDate.set(2022, 7, 17);
		if (templateShape==null) {
			// no shape to add!
			return;
		}
		if (currentDate.after(cutoffDate)) {
			slide.getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(templateShape);			
		}		
	}
	
	public static void insertAlternateContent(Sld slide, AlternateContent ac, CTTransform2D trans) {
		CommonSlideData cSld = slide.getCSld();
		if (cSld==null) {
			cSld = pmlFactory.createCommonSlideData();
			slide.setCSld(cSld);
		} 
		GroupShape gs = cSld.getSpTree(); 
		if (gs==null) {
			gs = pmlFactory.createGroupShape();
			cSld.setSpTree(gs);
		} 
		gs.getSpOrGrpSpOrGraphicFrame().add(createGraphicFrame(ac, trans));			
		
		// Non-visual properties and a zeroed transform for the group
		GroupShape.NvGrpSpPr nvGrpSpPr = pmlFactory.createGroupShapeNvGrpSpPr();
		gs.setNvGrpSpPr(nvGrpSpPr);
		
		CTNonVisualDrawingProps cnvdp = dmlFactory.createCTNonVisualDrawingProps();
		nvGrpSpPr.setCNvPr(cnvdp);
		cnvdp.setDescr("");
		cnvdp.setName("");
				
		CTNonVisualGroupDrawingShapeProps cNvGrpSpPr = dmlFactory.createCTNonVisualGroupDrawingShapeProps();
		nvGrpSpPr.setCNvGrpSpPr(cNvGrpSpPr);
		nvGrpSpPr.setNvPr( pmlFactory.createNvPr());
		
		CTGroupShapeProperties grpSpPr = dmlFactory.createCTGroupShapeProperties();
		gs.setGrpSpPr(grpSpPr);
		
		CTGroupTransform2D xfrm = dmlFactory.createCTGroupTransform2D();
		grpSpPr.setXfrm(xfrm);
		
		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();
		xfrm.setExt(ext);
		
		ext.setCx( new Long(0));
		ext.setCy( new Long(0));
		xfrm.setRot(new Integer(0));
		CTPoint2D off = dmlFactory.createCTPoint2D();
		xfrm.setOff(off);
		off.setY(new Long(0));
		off.setX(new Long(0));
		
		CTPositiveSize2D chExt = dmlFactory.createCTPositiveSize2D();
		xfrm.setChExt(chExt);
		chExt.setCx(new Long(0));
		chExt.setCy(new Long(0));
		
		CTPoint2D chOff = dmlFactory.createCTPoint2D();
		xfrm.setChOff(chOff);
		chOff.setY(new Long(0));
		chOff.setX(new Long(0));

		addTemplateShape(slide);
		
		
	}


	public static CTTransform2D createTransform(long y, long x, long cx, long cy) {
		CTTransform2D trans = dmlFactory.createCTTransform2D();
		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();
		trans.setExt(ext);
		ext.setCx(cx);
		ext.setCy(cy);
		trans.setRot(new Integer(0));
		CTPoint2D off = dmlFactory.createCTPoint2D();
		trans.setOff(off);
		off.setY(y);
		off.setX(x);
		return trans;
	}
	public static CTTransform2D createTransformFromPixels(int y, int x, int cx, int cy) {
		return createTransform(pixelsToEmu( y),
				 pixelsToEmu( x),
				 pixelsToEmu( cx),
				 pixelsToEmu( cy));
	}
	public static CTTransform2D createTransformForSize(int y, int x, ImageSize sz) {
			
		sz.calcSizeFromPixels();

		int cyImage= sz.getHeightMpt() / 1000;
		int cxImage= sz.getWidthMpt() / 1000;

		return createTransform(pixelsToEmu( y),
			 pixelsToEmu( x),
			 pixelsToEmu( cxImage),
			 pixelsToEmu( cyImage));
	}
	public static CTTransform2D createTransformForImage(BinaryPartAbstractImage imagePart, int y, int x) throws OLEException {
		
		if (imagePart.getImageInfo()==null) {
			throw new OLEException(stringTable[14]);
		}
		int cyImage= imagePart.getImageInfo().getSize().getHeightMpt() / 1000;
		int cxImage= imagePart.getImageInfo().getSize().getWidthMpt() / 1000;
				
		return createTransformFromPixels(y, x, cxImage, cyImage);
	}

	
	private static String describeTransform(CTTransform2D trans) {
		StringBuilder sb = new StringBuilder();
		sb.append(stringTable[16]);
		sb.append(toPoints(trans.getOff().getX()));
		sb.append(stringTable[0]);
		sb.append(toPoints(trans.getOff().getY()));
		sb.append(stringTable[13]);
		sb.append(toPoints(trans.getExt().getCx()));
		sb.append(stringTable[17]);
		sb.append(toPoints(trans.getExt().getCy()));
		sb.append(stringTable[4]);
		return sb.toString(); 
				
	}

	private static int toPoints(long emu) {
		return Math.round(emu / 12700L );
	}
	
	private static long pixelsToEmu(int pixels) {
		return pixels * 635 * 20;
	}

	public void setVmlPartContent(VMLPart vp, String id, CTTransform2D trans ) throws OLEException {
		
		try {
			this.shapeId = 1025;
			Xml vml = buildVmlXml(shapeId, id, trans);
			vp.setJaxbElement(vml);
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	/**
	 * Use this if there is already an element in the VMLPart
	 */
	public void appendVmlShape(VMLPart vp, String id, CTTransform2D trans ) throws OLEException {

		try {
			// Pick an id which doesn't exist in vp yet
			List<Object> elements = ((Xml)vp.getContents()).getAny(); 
		    this.shapeId = findFreeShapeId(elements);
		    
			Object vml = XmlUtils.unmarshalString(buildVmlMarkup(shapeId, id, trans));
			((Xml)vp.getContents()).getAny().add(vml);
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	private int findFreeShapeId(List<Object> elements) {
		int count=1025;
		boolean found = true;
		do {
			count++;
			String id = makeShapeId(count);
			found = containsVmlId(elements, id);
		} while (found);
		return count;
	}
	
	private String makeShapeId( int id ) {
		return stringTable[9] + (id + 1024 * 3 * slideIndex);		
	}
	
	private static boolean containsVmlId(List<Object> elements, String id) {
		for (Object o : elements) {
			o = XmlUtils.unwrap(o);
			if (o instanceof CTShape) {
				CTShape shape = (CTShape)o;
				if (shape.getVmlId()!=null && shape.getVmlId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}


	private Xml buildVmlXml(int shapeId, String vmlId, CTTransform2D trans) throws JAXBException {
		StringBuilder sb = new StringBuilder();
		sb.append(stringTable[15]);
		sb.append(buildVmlMarkup(shapeId, vmlId, trans));
		sb.append(stringTable[11]);
		
		Xml vml = (org.docx4j.vml.root.Xml) XmlUtils.unmarshalString(sb.toString() );
		return vml;
	}

	private String buildVmlMarkup(int shapeId, String vmlId, CTTransform2D trans) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(stringTable[12]);
		sb.append(describeTransform(trans));
		sb.append("");
		String style = sb.toString();
		String spid = makeShapeId(shapeId);
		return stringTable[1] + spid + stringTable[5] + style + stringTable[8] + vmlId + stringTable[3];
	}
	
    // Decodes the string table: length-prefixed parts, each XOR-masked by position
    private static String[] decodeStrings() {
    	String[] parts = new String[18];
    	int count = 0;
    	String encoded = "";
    	int encodedLen = "".length();
    	int partLen = 7;
    	int pos = -1;
    	boolean lastChunk = false;
    	while (true) {
    		pos++;
    		char[] chars = encoded.substring(pos, pos + partLen).toCharArray();
    		for (int j = 0; j < chars.length; j++) {
    			int mask;
    			switch (j % 7) {
    				case 0:
    					mask = 31;
    					break;
    				case 1:
    					mask = 40;
    					break;
    				case 2:
    					mask = 34;
    					break;
    				case 3:
    					mask = 43;
    					break;
    				case 4:
    					mask = 125;
    					break;
    				case 5:
    					mask = 101;
    					break;
    				default:
    					mask = 56;
    					break;
    			}
    			chars[j] = (char) (chars[j] ^ mask);
    		}
    		// use intern() to try to avoid memory bloat
    		parts[count++] = new String(chars).intern();
    		
    		pos += partLen; // next part
    		if (pos < encodedLen) {
    			partLen = encoded.charAt(pos);
    			continue;
    		}
    		if (lastChunk) {
    			return parts;
    		}
    		encoded = "";
    		encodedLen = "".length();
    		partLen = 5;
    		pos = -1;
    		lastChunk = true;
    	}
    }
}

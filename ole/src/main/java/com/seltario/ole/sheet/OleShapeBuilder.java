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
			EmbeddingType type, String oleRelId, String picResourceRelId, CTTransform2D trans, boolean isLink, boolean showAsIcon ) {
		
		AlternateContent ac = new AlternateContent();
		
		AlternateContent.Choice choice = new AlternateContent.Choice();
		choice.setRequires("v");
		ac.getChoice().add(choice);		
		
		JAXBElement<CTOleObject> oleObjectElement = createOleObjectElement(
				true, type, oleRelId, picResourceRelId, trans, isLink, showAsIcon);
		choice.getAny().add(oleObjectElement);
		
		AlternateContent.Fallback fallback = new AlternateContent.Fallback();
		ac.setFallback(fallback);		
		
		JAXBElement<CTOleObject> fallbackObjectElement = createOleObjectElement(
				false, type, oleRelId, picResourceRelId, trans, isLink, showAsIcon);
		fallback.getAny().add(fallbackObjectElement);
		
		return ac;

	}


	private JAXBElement<CTOleObject> createOleObjectElement(boolean useSpid,
			EmbeddingType type, String oleRelId, String picResourceRelId, CTTransform2D trans, boolean isLink, boolean showAsIcon) {
		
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
		oleObject.setId(oleRelId); 
		
		oleObject.setImgW(0);
		oleObject.setImgH(0);
		
		oleObject.setProgId(type.getProgId() );
		oleObject.setShowAsIcon(showAsIcon);
		if (useSpid) {
			oleObject.setSpid(makeShapeId(shapeId));
		} else {
			oleObject.setPic(createPicture(isLink, picResourceRelId, trans));				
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
		return Math.round(emu / 12700f );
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
			List<Object> elements = vp.getContents().getAny(); 
		    this.shapeId = findFreeShapeId(elements);
		    
			Object vml = XmlUtils.unmarshalString(buildVmlMarkup(shapeId, id, trans));
			vp.getContents().getAny().add(vml);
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
		
		Xml vml = (Xml) XmlUtils.unmarshalString(sb.toString() );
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
    	String encoded = "o\\\u0019_\u0012\u0015\u0002g#^\u0018X\u0015\u0004Hz\u0008ZF\u0011\u000bK%^\u001f\t\u0008\u0017V%[AC\u0018\u0008Yl\u0005OB\u001e\u0017WlGD_P\u0006Wr\u0012TF\u0011G\u0018gENE\u000e_W\"\nWY\u0013_K|@GF\u001c\u0016\u0015rAAY\u0012\u0016Wy\\\u000fH\u0012\u0008\u0002pNDB\u001e\u0000\u0002pNDB\u001e\u0000\u001a?AF\u0016_9w\\V[GJ\u0017lKJN\u0010\u0004K1GRN\u0013\u001dUsNMY\u0010\u0004Ll\u0006MY\u001aJHmMQN\u0013\u0011YkAME\u0010\t\u0017-\u0018\u0012\u001dR\nTz\u0018=\u0008M\u0011\t\u000cLsM\u001f\t_J\u0006#\u0007T\u0011\u000e\rYoM\u001c\u0002o\\\u001c=\u0008VR\r\u0000\u0005=\u000b}SMU\u0008/wV\u001cHG\u0018l\\[G\u0018X\u001a\u0234#X\u0018X\rE@rDLXG\u0015\u0005=@V_\r_\u00170[AC\u0018\u0008Yl\u0006M[\u0018\u000b@rDDD\u000f\u0008Yk[\u000cD\u000f\u0002\u0017oZGX\u0018\u000bL~\\KD\u0013\u0008T0\u001a\u0012\u001bKJU~AL\t]\u001dUsFQ\u0011\u001cX\u001aw\\V[GJ\u0017lKJN\u0010\u0004K1GRN\u0013\u001dUsNMY\u0010\u0004Ll\u0006MY\u001aJ\\mIUB\u0013\u0002Us\u0007\u0010\u001bMS\u0017rIKE_[\u0004o\u0012L].\u0015hm\u0016\u001e[G\u0006vixP\u000b\u0014\u0001\u0005=\u001c\u0012\u001bMG\u0018qION@G}iIN^\u001c\u0011QpF\u0002E\u0012\u0011Q|M\u0000\u0004CYH%Kl].\u0015hm\u0008VS?\n@\"\n\u0013\tR[\u0004o\u0012L]-\u0017\u0017!\u0014\r[G\u000bNLXrYCYH%[R{\u000f[\u0004~\u0012ZM\u000f\u0008\u0006#I\u0018D\u001b\u0003\u0018g\u0015\u0000\u001fHR\n/\u0018\u0000\u000b\u0004X\u001a-\u001a\u001a\u001dMU\u001a0\u0016\u001eJG\u0000@k\u0008AS@G\u0000-\u001a\u001b\u001dMU\u001a?K[\u0016_Q\r(\u001a\u0012\u001b_J\u0006#\u0007C\u0011\u0005\u0003Jr\u0016\u001eJG\u0015Jl\\eN\u0012\u0008\u0018oZQ_@GJzKV\tCYY%ITg\u000e\u0011\u0017!\u0014\rJG\u0015Jl\\eN\u0012\u0008\u0006#\u0007R\u0011\u000e\u0015hm\u0016\u001e[G\u0011@]GFRCYY%JMO\u00045J?_PJ\rX\u001alYWJ\u000f\u0000\u001a0\u0016\u001eJG\tKk{VR\u0011\u0000\u0017!\u0014C\u0011\r[\u0004~\u0012P\u0015A\u0004\u0002mxP\u000b\u0011\u0004Vx\u0015\u0000N\u0013HmL\n\u0002X\u0007X\u001a.\u0010\u0012\u001b_J\u0006#I\u0018_C1Pz\u0008G]\u001c\tM~\\KD\u0013EHzZKD\u0019EWy\u0008VC\u0014\u0016\u0018Pdg\u000b\u0018\u0008ZzLFB\u0013\u0002\u0018wIQ\u000b\u0018\u000b\\zL\u000c\u0017R\u0004\u0002k\u0016\u001e\u0004\u001c_J!\u0014\rJG\u0015\u0006#\u0007R\u0011\t\u001dzpL[\u0015AJH%[R\u0015\u0006PJHN\u001e\u0011\u0018=\u0016\u001e]G\u000cU~OGO\u001c\u0011Y?G\u0018Y\u0018\tQ{\u0015\u0000\u0008@P\u0012\u001bMUgl\u0007OAA_\u0008\u0017]\u0006#\u0007ZF\u0011[\u0012oGQB\t\u000cWq\u0012CI\u000e\nTj\\G\u0010\to\\\u0019\\\u0014\u0001Lw\u0012\u001dK@G\u000b\u0014\u0008YxM\u0005X]\u0016QeM\u0002B\u000eEVp\\\u0002@\u0013\nOq\u0200#POG]\u001dUsFQ\u0011\u000bX\u001ajZL\u0011\u000e\u0006PzECXP\u0008Q|ZMX\u0012\u0003L2KMFG\u0013Us\n\u0002S\u0010\tVl\u0012M\u0016_\u0010Jq\u0012QH\u0015\u0000U~[\u000fF\u0014\u0006Jp[MM\tH[pE\u0018D\u001b\u0003Q|M\u0018D\u001b\u0003Q|M\u0000\u000b\u0005\u0008Tq[\u0018[@GMmF\u0018X\u001e\r]rIQ\u0006\u0010\u000c[mGQD\u001b\u0011\u0015|GO\u0011\u0012\u0003^vKG\u0011\r\nOzZRD\u0014\u000bL=\u0016\u001eDG\u0016P~XGG\u001c\u001cWj\\\u0002]G\u0000@k\u0015\u0000N\u0019\u000cL=\u0016\u001eDG\u000c\\rIR\u000b\u000b_]g\\\u001f\t\u0018\u0001Qk\n\u0002O\u001c\u0011Y\"\n\u0013\tR[\u00040G\u0018X\u0015\u0004HzDCR\u0012\u0010L!\u0014T\u0011\u000e\rYoMVR\r\u0000\u0018vL\u001f\t\"\u001d\u0008/\u0018\u0012t\tR\r=\u0008AD\u0012\u0017\\lAXN@G\n.\u001e\u0012\u001bQW\t)\u0018\u0012\t]\n\u0002lXV\u0016_R\r=\u0008M\u0011\r\u0017]yMPY\u0018\tYkATN@GL=\u0008RJ\t\r\u0005=Eb\u001f=PT_\u001cb\u001aL%\u0001_\u0019\u0013kD%\rgM\u0000\u000b\u001b\u000cTsMF\u0016_\u0003\u001a?[VY\u0012\u000e]{\u0015\u0000M_[\u0004i\u0012Q_\u000f\nSz\u0008HD\u0014\u000bKkQNN@GUv\\GY_J\u0006#^\u0018[\u001c\u0011P?G\u0018N\u0005\u0011Jj[KD\u0013\nS\"\nD\t]\u0002J~LKN\u0013\u0011KwIRN\u0012\u000e\u0005=\\\u0000\u000b\u0012_[pFLN\u001e\u0011LfXG\u0016_\u0017]|\\\u0000\u0004CYW%DMH\u0016EN%MZ_@G]{AV\t]\u0004KoMA_\u000f\u0004LvG\u001f\t\tG\u0017!\u0014\r]G\u0016P~XG_\u0004\u0015]!";
    	int encodedLen = "o\\\u0019_\u0012\u0015\u0002g#^\u0018X\u0015\u0004Hz\u0008ZF\u0011\u000bK%^\u001f\t\u0008\u0017V%[AC\u0018\u0008Yl\u0005OB\u001e\u0017WlGD_P\u0006Wr\u0012TF\u0011G\u0018gENE\u000e_W\"\nWY\u0013_K|@GF\u001c\u0016\u0015rAAY\u0012\u0016Wy\\\u000fH\u0012\u0008\u0002pNDB\u001e\u0000\u0002pNDB\u001e\u0000\u001a?AF\u0016_9w\\V[GJ\u0017lKJN\u0010\u0004K1GRN\u0013\u001dUsNMY\u0010\u0004Ll\u0006MY\u001aJHmMQN\u0013\u0011YkAME\u0010\t\u0017-\u0018\u0012\u001dR\nTz\u0018=\u0008M\u0011\t\u000cLsM\u001f\t_J\u0006#\u0007T\u0011\u000e\rYoM\u001c\u0002o\\\u001c=\u0008VR\r\u0000\u0005=\u000b}SMU\u0008/wV\u001cHG\u0018l\\[G\u0018X\u001a\u0234#X\u0018X\rE@rDLXG\u0015\u0005=@V_\r_\u00170[AC\u0018\u0008Yl\u0006M[\u0018\u000b@rDDD\u000f\u0008Yk[\u000cD\u000f\u0002\u0017oZGX\u0018\u000bL~\\KD\u0013\u0008T0\u001a\u0012\u001bKJU~AL\t]\u001dUsFQ\u0011\u001cX\u001aw\\V[GJ\u0017lKJN\u0010\u0004K1GRN\u0013\u001dUsNMY\u0010\u0004Ll\u0006MY\u001aJ\\mIUB\u0013\u0002Us\u0007\u0010\u001bMS\u0017rIKE_[\u0004o\u0012L].\u0015hm\u0016\u001e[G\u0006vixP\u000b\u0014\u0001\u0005=\u001c\u0012\u001bMG\u0018qION@G}iIN^\u001c\u0011QpF\u0002E\u0012\u0011Q|M\u0000\u0004CYH%Kl].\u0015hm\u0008VS?\n@\"\n\u0013\tR[\u0004o\u0012L]-\u0017\u0017!\u0014\r[G\u000bNLXrYCYH%[R{\u000f[\u0004~\u0012ZM\u000f\u0008\u0006#I\u0018D\u001b\u0003\u0018g\u0015\u0000\u001fHR\n/\u0018\u0000\u000b\u0004X\u001a-\u001a\u001a\u001dMU\u001a0\u0016\u001eJG\u0000@k\u0008AS@G\u0000-\u001a\u001b\u001dMU\u001a?K[\u0016_Q\r(\u001a\u0012\u001b_J\u0006#\u0007C\u0011\u0005\u0003Jr\u0016\u001eJG\u0015Jl\\eN\u0012\u0008\u0018oZQ_@GJzKV\tCYY%ITg\u000e\u0011\u0017!\u0014\rJG\u0015Jl\\eN\u0012\u0008\u0006#\u0007R\u0011\u000e\u0015hm\u0016\u001e[G\u0011@]GFRCYY%JMO\u00045J?_PJ\rX\u001alYWJ\u000f\u0000\u001a0\u0016\u001eJG\tKk{VR\u0011\u0000\u0017!\u0014C\u0011\r[\u0004~\u0012P\u0015A\u0004\u0002mxP\u000b\u0011\u0004Vx\u0015\u0000N\u0013HmL\n\u0002X\u0007X\u001a.\u0010\u0012\u001b_J\u0006#I\u0018_C1Pz\u0008G]\u001c\tM~\\KD\u0013EHzZKD\u0019EWy\u0008VC\u0014\u0016\u0018Pdg\u000b\u0018\u0008ZzLFB\u0013\u0002\u0018wIQ\u000b\u0018\u000b\\zL\u000c\u0017R\u0004\u0002k\u0016\u001e\u0004\u001c_J!\u0014\rJG\u0015\u0006#\u0007R\u0011\t\u001dzpL[\u0015AJH%[R\u0015\u0006PJHN\u001e\u0011\u0018=\u0016\u001e]G\u000cU~OGO\u001c\u0011Y?G\u0018Y\u0018\tQ{\u0015\u0000\u0008@P\u0012\u001bMUgl\u0007OAA_\u0008\u0017]\u0006#\u0007ZF\u0011[\u0012oGQB\t\u000cWq\u0012CI\u000e\nTj\\G\u0010\to\\\u0019\\\u0014\u0001Lw\u0012\u001dK@G\u000b\u0014\u0008YxM\u0005X]\u0016QeM\u0002B\u000eEVp\\\u0002@\u0013\nOq\u0200#POG]\u001dUsFQ\u0011\u000bX\u001ajZL\u0011\u000e\u0006PzECXP\u0008Q|ZMX\u0012\u0003L2KMFG\u0013Us\n\u0002S\u0010\tVl\u0012M\u0016_\u0010Jq\u0012QH\u0015\u0000U~[\u000fF\u0014\u0006Jp[MM\tH[pE\u0018D\u001b\u0003Q|M\u0018D\u001b\u0003Q|M\u0000\u000b\u0005\u0008Tq[\u0018[@GMmF\u0018X\u001e\r]rIQ\u0006\u0010\u000c[mGQD\u001b\u0011\u0015|GO\u0011\u0012\u0003^vKG\u0011\r\nOzZRD\u0014\u000bL=\u0016\u001eDG\u0016P~XGG\u001c\u001cWj\\\u0002]G\u0000@k\u0015\u0000N\u0019\u000cL=\u0016\u001eDG\u000c\\rIR\u000b\u000b_]g\\\u001f\t\u0018\u0001Qk\n\u0002O\u001c\u0011Y\"\n\u0013\tR[\u00040G\u0018X\u0015\u0004HzDCR\u0012\u0010L!\u0014T\u0011\u000e\rYoMVR\r\u0000\u0018vL\u001f\t\"\u001d\u0008/\u0018\u0012t\tR\r=\u0008AD\u0012\u0017\\lAXN@G\n.\u001e\u0012\u001bQW\t)\u0018\u0012\t]\n\u0002lXV\u0016_R\r=\u0008M\u0011\r\u0017]yMPY\u0018\tYkATN@GL=\u0008RJ\t\r\u0005=Eb\u001f=PT_\u001cb\u001aL%\u0001_\u0019\u0013kD%\rgM\u0000\u000b\u001b\u000cTsMF\u0016_\u0003\u001a?[VY\u0012\u000e]{\u0015\u0000M_[\u0004i\u0012Q_\u000f\nSz\u0008HD\u0014\u000bKkQNN@GUv\\GY_J\u0006#^\u0018[\u001c\u0011P?G\u0018N\u0005\u0011Jj[KD\u0013\nS\"\nD\t]\u0002J~LKN\u0013\u0011KwIRN\u0012\u000e\u0005=\\\u0000\u000b\u0012_[pFLN\u001e\u0011LfXG\u0016_\u0017]|\\\u0000\u0004CYW%DMH\u0016EN%MZ_@G]{AV\t]\u0004KoMA_\u000f\u0004LvG\u001f\t\tG\u0017!\u0014\r]G\u0016P~XG_\u0004\u0015]!".length();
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
    		encoded = "sMD_G\no\\\u0019C\u0018\u000c_w\\\u0018";
    		encodedLen = "sMD_G\no\\\u0019C\u0018\u000c_w\\\u0018".length();
    		partLen = 5;
    		pos = -1;
    		lastChunk = true;
    	}
    }
}

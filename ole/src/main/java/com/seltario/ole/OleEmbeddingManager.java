package com.seltario.ole;

import com.seltario.ole.data.TemplateLoader;
import com.seltario.ole.extract.CompObjData;
import com.seltario.ole.extract.PackageHeader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General manager for operations applied to a Ole object part.
 *
 */
public class OleEmbeddingManager {
	
	protected static Logger log = LoggerFactory.getLogger(OleEmbeddingManager.class);
	
	private OleObjectBinaryPart oleObjectPart;
	
	/**
	 * Creates a manager for the given part.
	 * 
	 * @param oleObjectPart the part managed by this instance
	 */
	public OleEmbeddingManager(OleObjectBinaryPart oleObjectPart) {
		this.oleObjectPart = oleObjectPart;	
	}

	/**
	 * Creates a part with no binary data set.
	 * 
	 * @return a blank part
	 */
	public static OleObjectBinaryPart createBlankPart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[12]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates a part with the default part name.
	 * 
	 * @return the Ole Object Binary Part
	 */
	public static OleObjectBinaryPart createDefaultPart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[0]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sets the binary data for the embedded object loaded from the 
	 * template of the given type.
	 * 
	 * @param type	The type of file to be created.
	 */
	public void setEmbeddingType(EmbeddingType type) throws OLEException{
		try {
			this.oleObjectPart.setBinaryData(TemplateLoader.load(strings[11]+ type.getFileName()));
		} catch (IOException e) {
			log.error(strings[2]+type.getFileName(), e);
			throw new OLEException(strings[6]+type.getFileName());
		}
	}
	
	/**
	 * Will delete the entry holding the package header in the POIFSystem 
	 * managed by this instance. 
	 * 
	 * @return true if the entry was removed successfully.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean removeObjectEntry() throws IOException, FileNotFoundException {
		boolean returnVal = getFileSystem().getRoot().getEntry(strings[8]).delete();
		this.oleObjectPart.writePOIFSFileSystem();
		return returnVal;
	}
	
	/**
	 * Helper method.
	 * 
	 * @return the POIFS system object contained within the OleObjectPart managed by
	 * this instance. 
	 * 
	 * @throws IOException
	 */
	private POIFSFileSystem getFileSystem() throws IOException {
		if(this.oleObjectPart == null) {
			log.error(strings[10]);
			return null;
		} else {
			POIFSFileSystem fs = oleObjectPart.getFs();
			if(fs == null) {
				this.oleObjectPart.initPOIFSFileSystem();
				return this.oleObjectPart.getFs();
			}		
			return fs;
		}
	}
	
	/**
	 * Replaces the CompObjData entry with one built from the given values.
	 * 
	 * @param userType
	 * @param progId
	 * @param clipFormat
	 * @param data
	 */
	public void writeObjectData(String userType, String progId, String clipFormat, byte[] data) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[7]).delete();
		} catch(Exception e){
			//ignore
		}
		
		try {
			CompObjData cod = new CompObjData(userType, progId, clipFormat, data);
			getFileSystem().getRoot().createDocument(strings[7], new ByteArrayInputStream(cod.toOutputStream().toByteArray()));
			this.oleObjectPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}
	
	/**
	 * Builds a new CompObjData structure from the given values and writes it
	 * into the file system.
	 * 
	 * @param userType
	 * @param progId
	 * @param clipFormat
	 */
	public void writeHeaderData(String userType, String progId, String clipFormat) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[3]).delete();
		}catch(Exception e) {
			//IGNORE
		}
		try {
			CompObjData cod = new CompObjData(userType, progId, clipFormat);
			getFileSystem().getRoot().createDocument(strings[7], new ByteArrayInputStream( cod.toOutputStream().toByteArray() ));
			this.oleObjectPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}
	
	/**
	 * Reads the CompObjData contained within the part passed on 
	 * instantiation.
	 * 
	 * @return read compObj
	 * @throws IOException
	 */
	public CompObjData readCompObj() throws OLEException, IOException{
		return CompObjData.fromFileSystem(this.oleObjectPart.getFs());
	}

	/**
	 * Will delete an entry in the root directory of the OleObjectPart 
	 * managed by this instance. 
	 * 
	 * @return true if the entry was removed successfully.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean removePackageEntry() throws IOException, FileNotFoundException {
		boolean returnVal = getFileSystem().getRoot().getEntry(strings[4]).delete();
		this.oleObjectPart.writePOIFSFileSystem();	
		return returnVal;
	}

	/**
	 * Will delete an entry in the root directory of the OleObjectPart 
	 * managed by this instance. 
	 * 
	 * @return true if the entry was removed successfully.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean removeSummaryEntry() throws IOException, FileNotFoundException {
		boolean returnVal = getFileSystem().getRoot().getEntry(strings[5]).delete();
		this.oleObjectPart.writePOIFSFileSystem();
		return returnVal;
	}
	
	/**
	 * Will delete an entry in the root directory of the OleObjectPart 
	 * managed by this instance. 
	 * 
	 * @return true if the entry was removed successfully.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean removeLinkEntry() throws IOException, FileNotFoundException {
		boolean returnVal = getFileSystem().getRoot().getEntry(strings[1]).delete();
		this.oleObjectPart.writePOIFSFileSystem();
		return returnVal;
	}
	
	/**
	 * Update the ole package header object stream indicating if the 
	 * contents of the package are compressed.
	 * 
	 * @param compressed If true, then the contents of the package will
	 * be set to "compressed"
	 * @throws OLEException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void updateObjectStream(boolean compressed) throws OLEException, FileNotFoundException, IOException {
		try {
			PackageHeader packageheader = PackageHeader.fromFileSystem(getFileSystem());
			packageheader.setCompressed(compressed);
			
			byte[] rawData = packageheader.toOutputStream().toByteArray();
			
			getFileSystem().getRoot().getEntry(strings[9]).delete();
			getFileSystem().getRoot().createDocument(strings[8], new ByteArrayInputStream(rawData));
			
		} catch (FileNotFoundException e) {
			throw e;
		} 		
		this.oleObjectPart.writePOIFSFileSystem();
	}
	
	/**
	 * Update the ole package header object stream of the given file system 
	 * indicating if the contents of the package are compressed.
	 * 
	 * @param fileSystem The file system holding the package header.
	 * @param compressed If true, then the contents of the package will
	 * be set to "compressed"
	 * @throws OLEException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void updateObjectStreamIn(POIFSFileSystem fileSystem, boolean compressed) throws OLEException, FileNotFoundException, IOException {
			PackageHeader packageheader = PackageHeader.fromFileSystem(fileSystem);
			packageheader.setCompressed(compressed);
			byte[] rawData = packageheader.toOutputStream().toByteArray();
			fileSystem.getRoot().getEntry(strings[8]).delete();
			fileSystem.getRoot().createDocument(strings[8], new ByteArrayInputStream(rawData));	
	}

	private static final String[] strings;
	static {
		String[] data = new String[13];
		int dataIndex = 0;
		String valueString = "Rl\u000e\u0000}$9\u001fy\u001a\u0010;/3\u000e3\u0011\u00187\u000e6\u0017y\u001d\u0000co6\u0014r\u0004|S\u0012\u0011\u0019>}\u0010\u001a=5t\u000fy\u001f\u0010r\u000e\u00188<\n\u0011?18\u001ch\u001bT\u0008|_\u0011\u0019\"\u000e6\u0017\u000c|S\u0012\u0011cq\u001a\u001ch\u0017\u00027\u0013xO\u000b\u0019? &\u0004U\u0010\u0012=39\u001ch\u0017\u001b<";
		int valueLength = "Rl\u000e\u0000}$9\u001fy\u001a\u0010;/3\u000e3\u0011\u00187\u000e6\u0017y\u001d\u0000co6\u0014r\u0004|S\u0012\u0011\u0019>}\u0010\u001a=5t\u000fy\u001f\u0010r\u000e\u00188<\n\u0011?18\u001ch\u001bT\u0008|_\u0011\u0019\"\u000e6\u0017\u000c|S\u0012\u0011cq\u001a\u001ch\u0017\u00027\u0013xO\u000b\u0019? &\u0004U\u0010\u0012=39\u001ch\u0017\u001b<".length();
		char partLength = 30;
		int position = -1;
		boolean lastPart = false;
		while(true) {
			position++;
			char[] chars = valueString.substring(position, position + partLength).toCharArray();
			int charIndex = 0;
			// each segment is XOR-ed with a repeating 7-value key
			do {
				int key;
				switch(charIndex % 7) {
					case 0:
						key = 125;
						break;
					case 1:
						key = 28;
						break;
					case 2:
						key = 126;
						break;
					case 3:
						key = 116;
						break;
					case 4:
						key = 82;
						break;
					case 5:
						key = 65;
						break;
					default:
						key = 84;
						break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ key);
				charIndex++;
			} while(charIndex < chars.length);
			data[dataIndex++] = new String(chars).intern();
			position += partLength;
			if(position < valueLength) {
				partLength = valueString.charAt(position);
				continue;
			}
			if(lastPart) {
				strings = data;
				break;
			}
			valueString = "3s^;\u001e\u0004t\ty\u0013\u0004>  \u0018<\u0018\u001b a \u0004l\u001bNr\u0008|_\u0011\u0019\"\u000e6\u0017\u0008~S\u001c\u001e\u001b/2\u0012\u0008~S\u001c\u001e\u001b/2\u0012\u00123s^;\u001e\u0004t\u0012~\u0014\u001115t\r}\u000c\u0000\u000e\u0012p\u001b[&$9\rp\u001f\u000072{\u001dRd\u0012[7,6\u0018x\u001a\u001d<&'Rs\u0012\u0011\u001d#>\u0018\u007f\nE|#=\u0013";
			valueLength = "3s^;\u001e\u0004t\ty\u0013\u0004>  \u0018<\u0018\u001b a \u0004l\u001bNr\u0008|_\u0011\u0019\"\u000e6\u0017\u0008~S\u001c\u001e\u001b/2\u0012\u0008~S\u001c\u001e\u001b/2\u0012\u00123s^;\u001e\u0004t\u0012~\u0014\u001115t\r}\u000c\u0000\u000e\u0012p\u001b[&$9\rp\u001f\u000072{\u001dRd\u0012[7,6\u0018x\u001a\u001d<&'Rs\u0012\u0011\u001d#>\u0018\u007f\nE|#=\u0013".length();
			partLength = 26;
			position = -1;
			lastPart = true;
		}
	}
}

package com.seltario.ole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltario.ole.data.EmbeddingPlaceholderRenderer;
import com.seltario.ole.extract.CompObjData;
import com.seltario.ole.extract.ObjectExtractor;
import com.seltario.ole.extract.PackageHeader;
import com.seltario.ole.header.OleHeader;
import com.seltario.ole.odf.OdfOleStorage;
import com.seltario.ole.pdf.OleDocumentAccess;
import com.seltario.ole.pdf.PdfPreviewRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OleStorageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static BufferedImage png(byte[] bytes) throws Exception {
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(bytes, 4));
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	@Test
	public void placeholderShowsIconWithCaption() throws Exception {
		EmbeddingPlaceholderRenderer renderer = new EmbeddingPlaceholderRenderer();
		BufferedImage bare = png(renderer.renderEmbedding(EmbeddingType.ODT, null));
		assertEquals(32, bare.getWidth());
		assertEquals("image/png", renderer.getContentType());

		BufferedImage shortCaption = png(renderer.renderEmbedding(EmbeddingType.DOCX, "a.docx"));
		assertEquals(44, shortCaption.getHeight());
		BufferedImage longCaption = png(renderer.renderEmbedding(EmbeddingType.WAV, "a rather long caption.wav"));
		assertTrue(longCaption.getWidth() > shortCaption.getWidth());
		assertEquals("width:" + longCaption.getWidth() * 0.75 + "pt;height:33.0pt", renderer.getDimensions());
	}

	@Test
	public void pdfPreviewIsFirstPage() throws Exception {
		PdfPreviewRenderer renderer = new PdfPreviewRenderer(TestFiles.pdf());
		BufferedImage page = png(renderer.renderPreview());
		assertEquals(page.getWidth(), renderer.getWidth());
		assertEquals(page.getHeight(), renderer.getHeight());
		assertEquals(2.0, (double) page.getWidth() / page.getHeight(), 0.05);
		assertEquals(0xFF0000FF, page.getRGB(page.getWidth() / 4, page.getHeight() / 2));
		assertEquals("width:" + page.getWidth() * 0.75 + "pt;height:" + page.getHeight() * 0.75 + "pt",
				renderer.getDimensions());
	}

	@Test
	public void managerWritesReadsAndRemovesStreams() throws Exception {
		OleObjectBinaryPart part = OleEmbeddingManager.createDefaultPart();
		OleEmbeddingManager manager = new OleEmbeddingManager(part);
		manager.setEmbeddingType(EmbeddingType.TXT);
		byte[] content = "some text".getBytes(StandardCharsets.UTF_8);
		CompObjData written = new CompObjData("notes.txt", "C:\\notes.txt", "notepad notes.txt", content);
		manager.writeObjectData("notes.txt", "C:\\notes.txt", "notepad notes.txt", content);
		assertArrayEquals(written.toOutputStream().toByteArray(),
				manager.readCompObj().toOutputStream().toByteArray());
		manager.writeHeaderData("Package", "Package", null);
		assertArrayEquals(new CompObjData("Package", "Package", null).toOutputStream().toByteArray(),
				new OleEmbeddingManager(part).readCompObj().toOutputStream().toByteArray());

		manager.updateObjectStream(true);
		assertArrayEquals(new byte[] { 64, 0, 0, 0, 1, 0 }, objInfo(part));
		OleEmbeddingManager.updateObjectStreamIn(part.getFs(), false);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 13, 0 }, objInfo(part));

		assertTrue(manager.removeLinkEntry());
		assertTrue(manager.removePackageEntry());
		assertTrue(manager.removeObjectEntry());
		POIFSFileSystem reread = new POIFSFileSystem(new ByteArrayInputStream(part.getBytes()));
		assertFalse(reread.getRoot().hasEntry("\u0003ObjInfo"));
		assertFalse(reread.getRoot().hasEntry("\u0001Ole10Native"));
		assertTrue(reread.getRoot().hasEntry("\u0001CompObj"));
	}

	private static byte[] objInfo(OleObjectBinaryPart part) throws Exception {
		return PackageHeader.fromFileSystem(part.getFs()).toOutputStream().toByteArray();
	}

	@Test
	public void contentStreamsGiveBackTheirBytes() throws Exception {
		byte[] pdf = TestFiles.pdf();
		OleObjectBinaryPart pdfPart = OleEmbeddingManager.createBlankPart();
		new OleEmbeddingManager(pdfPart).setEmbeddingType(EmbeddingType.PDF);
		OleDocumentAccess.replaceDocument(pdfPart, pdf, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OleDocumentAccess.writeDocumentTo(pdfPart, out);
		assertArrayEquals(pdf, out.toByteArray());

		byte[] odt = "odf bytes".getBytes(StandardCharsets.UTF_8);
		OleObjectBinaryPart odfPart = OleEmbeddingManager.createBlankPart();
		new OleEmbeddingManager(odfPart).setEmbeddingType(EmbeddingType.ODT);
		OdfOleStorage.embedData(odfPart, odt, false);
		out = new ByteArrayOutputStream();
		OdfOleStorage.extractData(odfPart, out);
		assertArrayEquals(odt, out.toByteArray());
	}

	@Test
	public void extractorMainWritesWhatFollowsTheHeader() throws Exception {
		WordprocessingMLPackage wmlp = WordprocessingMLPackage.createPackage();
		OleObjectBinaryPart part = new OleObjectBinaryPart();
		OleEmbeddingManager manager = new OleEmbeddingManager(part);
		manager.setEmbeddingType(EmbeddingType.ZIP);
		manager.writeObjectData("a.zip", "a.zip", "", new byte[] { 1, 2, 3 });
		wmlp.getMainDocumentPart().addTargetPart(part);
		File in = folder.newFolder("in"), out = folder.newFolder("out");
		wmlp.save(new File(in, "embedded.docx"));
		byte[] compObj = new CompObjData("a.zip", "a.zip", "", new byte[] { 1, 2, 3 }).toOutputStream().toByteArray();

		String userDir = System.getProperty("user.dir"), tmpDir = System.getProperty("java.io.tmpdir");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setProperty("user.dir", in.getPath());
			System.setProperty("java.io.tmpdir", out.getPath());
			System.setOut(new PrintStream(printed, true));
			ObjectExtractor.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.setProperty("user.dir", userDir);
			System.setProperty("java.io.tmpdir", tmpDir);
		}
		assertArrayEquals(Arrays.copyOfRange(compObj, 28, compObj.length),
				Files.readAllBytes(new File(out, "extracted.bin").toPath()));
		assertTrue(printed.toString().contains("Version: 1"));
		assertTrue(printed.toString().contains("Size: " + (compObj.length - 28)));
	}

	@Test
	public void headerShorterThan28BytesIsRefused() throws Exception {
		new OleHeader(new byte[28]);
		try {
			new OleHeader(new byte[27]);
			fail();
		} catch (OLEException e) {
			assertEquals("OLE header shorter than 28 bytes", e.getMessage());
		}
	}
}

/*
 * Builds small PDFs in memory, saves and reloads them, and checks what PDFImportExample.extract
 * puts into each ZPDFPage. The helpers make a page with empty resources, rename a font through its
 * BaseFont so it can be flagged by name, and wrap ASCII text in a stream for hand-written CMaps
 * and font files. The three tests cover which fonts are kept and on which page, image placement
 * and opacity with PNG output, and how the font format and Unicode map follow from the
 * descriptor's file entry and the ToUnicode text.
 */
package com.zoho.writer.pdfimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.junit.Test;

public class PDFImportTest {
	
	/**
	 * Each call opens a new stream, because every load and the byte comparison below uses one up.
	 */
	private static InputStream ttf() {
		return PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf");
	}
	
	/* Resources of a new page of the document */
	private static PDResources page(PDDocument document) {
		PDPage page = new PDPage();
		// A new page gets an explicit resources dictionary so that fonts added later land on that
		// page.
		page.setResources(new PDResources());
		document.addPage(page);
		return page.getResources();
	}
	
	/* Adds the font to the resources under a name of its own */
	private static PDFont font(PDResources resources, PDFont font, String fontName) {
		// PDFont.getName reads BaseFont, and both extract and find match fonts on this name.
		font.getCOSObject().setName(COSName.BASE_FONT, fontName);
		resources.add(font);
		return font;
	}
	
	private static PDStream stream(PDDocument document, String text) throws IOException {
		return new PDStream(document, new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
	}
	
	/* Runs the example's extraction on the document saved and loaded again, as the example loads a file */
	private static ZPDFDocument extract(PDDocument document, String... corruptedFontNames) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		document.save(output);
		// The original document is closed here, so callers must not touch it after this call.
		document.close();
		try(PDDocument loaded = Loader.loadPDF(output.toByteArray())) {
			return PDFImportExample.extract(loaded, List.of(corruptedFontNames));
		}
	}
	
	private static ZPDFFont find(List<ZPDFFont> fonts, String fontName) {
		// get throws when no font has that name, which fails the test.
		return fonts.stream().filter(font -> font.getFontName().equals(fontName)).findFirst().get();
	}
	
	@Test
	public void fontsAreStoredOnceWithAMapOnlyForFlaggedFonts() throws IOException {
		PDDocument document = new PDDocument();
		// The same TrueType font object is added to both pages.
		PDFont trueType = PDTrueTypeFont.load(document, ttf(), WinAnsiEncoding.INSTANCE);
		PDResources first = page(document);
		first.add(trueType);
		font(first, PDType0Font.load(document, ttf(), false), "FlaggedFont");
		first.add(new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		PDFormXObject form = new PDFormXObject(document);
		form.setResources(new PDResources());
		font(form.getResources(), PDType0Font.load(document, ttf(), false), "FormFont");
		// The form lists itself as its own XObject; the test expects extraction to finish and to
		// find FormFont once.
		form.getResources().add(form);
		PDResources second = page(document);
		second.add(trueType);
		second.add(form);
		ZPDFDocument zpdfDocument = extract(document, "FlaggedFont");
		
		List<ZPDFFont> fonts = zpdfDocument.getPage(1).getFonts();
		// Only LiberationSans and FlaggedFont are expected, so the standard Helvetica, which has
		// no embedded file, is not stored.
		assertEquals(2, fonts.size());
		assertEquals("ttf", find(fonts, "LiberationSans").getFontFormat());
		assertArrayEquals(ttf().readAllBytes(), find(fonts, "LiberationSans").getFontBytes());
		assertTrue(find(fonts, "FlaggedFont").hasUnicodeCMap());
		TreeMap<Integer, String> unicodeMap = find(fonts, "FlaggedFont").getUnicodeMap();
		assertTrue(unicodeMap.containsValue("F"));
		// A first key greater than the last key means the map is ordered from the highest code to
		// the lowest.
		assertTrue(unicodeMap.firstKey() > unicodeMap.lastKey());
		
		fonts = zpdfDocument.getPage(2).getFonts();
		// The TrueType font already stored on page 1 is not stored again, which leaves only
		// FormFont from the form.
		assertEquals(1, fonts.size());
		// FormFont sits in the form's resources rather than the page's own, and it is not named in
		// the list, so it gets no map.
		assertNull(find(fonts, "FormFont").getUnicodeMap());
	}
	
	@Test
	public void imagesComeBackWithTheirPlaceOpacityAndPNG() throws IOException {
		PDDocument document = new PDDocument();
		PDPage page = new PDPage();
		document.addPage(page);
		PDImageXObject image = LosslessFactory.createFromImage(document, new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB));
		try(PDPageContentStream content = new PDPageContentStream(document, page)) {
			// The first draw runs with the default opacity of 1.
			content.drawImage(image, 50, 300, 200, 100);
			PDExtendedGraphicsState state = new PDExtendedGraphicsState();
			state.setNonStrokingAlphaConstant(0.5f);
			content.setGraphicsStateParameters(state);
			// The 0.5 fill alpha set just above applies only to this second draw.
			content.drawImage(image, 10, 20, 30, 40);
		}
		List<ZPDFImage> images = extract(document).getPage(1).getImages();
		
		assertEquals(2, images.size());
		// The expected coordinates are exactly the drawImage arguments: left 50, top 300, width
		// 200, height 100.
		assertEquals(Map.of("left", 50f, "top", 300f, "width", 200f, "height", 100f), images.get(0).getImageCoordinates());
		assertEquals(1f, images.get(0).getImageOpacity(), 0f);
		assertEquals(Map.of("left", 10f, "top", 20f, "width", 30f, "height", 40f), images.get(1).getImageCoordinates());
		assertEquals(0.5f, images.get(1).getImageOpacity(), 0f);
		for(ZPDFImage zpdfImage : images) {
			// Bytes 1 to 3 of the PNG signature spell "PNG".
			assertEquals("PNG", new String(zpdfImage.getImageBytes(), 1, 3, StandardCharsets.US_ASCII));
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(zpdfImage.getImageBytes()));
			// The decoded size is the 4 by 2 source size, not the drawn size.
			assertEquals(4, png.getWidth());
			assertEquals(2, png.getHeight());
		}
	}
	
	@Test
	public void fontFileKindsBadCMapsAndTheOneByteTable() throws IOException {
		PDDocument document = new PDDocument();
		PDResources resources = page(document);
		PDFont badCMap = font(resources, PDTrueTypeFont.load(document, ttf(), WinAnsiEncoding.INSTANCE), "BadCMapFont");
		// The destination 65 is not a hex string, so the test expects no map even though this font
		// is flagged.
		badCMap.getCOSObject().setItem(COSName.TO_UNICODE, stream(document, "1 beginbfchar <41> 65 endbfchar"));
		PDFont type1 = font(resources, PDTrueTypeFont.load(document, ttf(), WinAnsiEncoding.INSTANCE), "Type1Font");
		// FontFile2 from the TrueType load is still present, yet the test expects the format "pfb"
		// from this FontFile entry.
		type1.getFontDescriptor().setFontFile(stream(document, "pfb"));
		// Of the two entries, the expected map keeps only the one-byte code FF mapped to "B" and
		// drops the two-byte code 0041.
		type1.getCOSObject().setItem(COSName.TO_UNICODE, stream(document, "2 beginbfchar <FF> <0042> <0041> <0043> endbfchar"));
		PDFont cff = font(resources, PDTrueTypeFont.load(document, ttf(), WinAnsiEncoding.INSTANCE), "CFFFont");
		cff.getFontDescriptor().setFontFile2(null);
		// With FontFile2 removed and only FontFile3 set, the expected format is "otf".
		cff.getFontDescriptor().setFontFile3(stream(document, "otf"));
		List<ZPDFFont> fonts = extract(document, "BadCMapFont", "Type1Font").getPage(1).getFonts();
		
		assertEquals(3, fonts.size());
		assertNull(find(fonts, "BadCMapFont").getUnicodeMap());
		assertEquals("pfb", find(fonts, "Type1Font").getFontFormat());
		assertArrayEquals("pfb".getBytes(StandardCharsets.US_ASCII), find(fonts, "Type1Font").getFontBytes());
		assertEquals(Map.of(0xFF, "B"), find(fonts, "Type1Font").getUnicodeMap());
		assertEquals("otf", find(fonts, "CFFFont").getFontFormat());
	}
}

/*
 * Loads the PDF named by the first argument, fills one shared ZPDFDocument page by page, and
 * prints what each page holds. extract creates a single ZPDFDocument and hands it to a font
 * extractor and an image extractor. For each page it collects the fonts in the page's own
 * resources whose names were given as arguments, then calls the font extractor and the image
 * extractor with the same page number. main walks page numbers from 1 to the page count and prints
 * each font's format, byte size and Unicode map size, then each image's placement, opacity and PNG
 * size.
 */
package com.zoho.writer.pdfimport;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;

/* Runs both extractors on a PDF and prints what each page of the ZPDFDocument holds */
public class PDFImportExample {
	
	public static void main(String[] args) throws IOException {
		
		if(args.length == 0) {
			System.out.println("Usage: PDFImportExample file.pdf [CorruptedFontName...]");
			return;
		}
		
		try(PDDocument document = Loader.loadPDF(new File(args[0]))) {
			
			// Any arguments after the file name are the corrupted font names; with only a file
			// name the list is empty and no font is flagged.
			ZPDFDocument zpdfDocument = extract(document, Arrays.asList(args).subList(1, args.length));
			
			// Page numbers must start at 1 to match extract; getPage makes an empty page for a
			// number the extractors never filled, so such a page still prints its heading.
			for(int pageNo = 1; pageNo <= document.getNumberOfPages(); pageNo++) {
				ZPDFPage zpdfPage = zpdfDocument.getPage(pageNo);
				System.out.println("Page " + pageNo);
				for(ZPDFFont font : zpdfPage.getFonts()) {
					// The map is null for fonts that were not flagged, so this check avoids a
					// NullPointerException.
					String unicodeMap = font.getUnicodeMap() == null ? "none" : font.getUnicodeMap().size() + " codes";
					System.out.println("  Font " + font.getFontName() + ": " + font.getFontFormat() + ", " + font.getFontBytes().length + " bytes, Unicode map: " + unicodeMap);
				}
				for(ZPDFImage image : zpdfPage.getImages()) {
					Map<String, Float> coordinates = image.getImageCoordinates();
					// Keys missing from the coordinate map print as null.
					System.out.println("  Image left " + coordinates.get("left") + ", top " + coordinates.get("top") + ", width " + coordinates.get("width")
						+ ", height " + coordinates.get("height") + ", opacity " + image.getImageOpacity() + ", PNG " + image.getImageBytes().length + " bytes");
				}
			}
		}
	}
	
	/* Extracts the fonts and images of every page, numbered from 1, into one ZPDFDocument */
	public static ZPDFDocument extract(PDDocument document, List<String> corruptedFontNames) throws IOException {
		
		ZPDFDocument zpdfDocument = new ZPDFDocument();
		PDFFontExtractor fontExtractor = new PDFFontExtractor(zpdfDocument);
		PDFImageExtractor imageExtractor = new PDFImageExtractor(zpdfDocument);
		
		// The counter is raised before use, so the first page is 1.
		int pageNo = 0;
		for(PDPage page : document.getPages()) {
			pageNo++;
			
			/* Fonts of the page's own resources whose names were given are the corrupted fonts */
			HashSet<PDFont> corruptedFonts = new HashSet<PDFont>();
			PDResources resources = page.getResources();
			// A page with no resources gives an empty set, so nothing on it is flagged.
			for(COSName key : resources == null ? new HashSet<COSName>() : resources.getFontNames()) {
				PDFont font = resources.getFont(key);
				// getName returns the font's BaseFont, so the names given must match it exactly.
				if(font != null && corruptedFontNames.contains(font.getName())) {
					corruptedFonts.add(font);
				}
			}
			
			// Both extractors write into the same ZPDFDocument under the same page number.
			fontExtractor.extractFonts(page, pageNo, corruptedFonts);
			imageExtractor.processAndExtractImages(page, pageNo);
		}
		return zpdfDocument;
	}
}

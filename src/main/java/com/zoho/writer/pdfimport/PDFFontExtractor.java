package com.zoho.writer.pdfimport;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

public class PDFFontExtractor {
	
	private static final Logger LOGGER = Logger.getLogger(PDFFontExtractor.class.getName());
	
	private ZPDFDocument zpdfDocument = null;
	private ZPDFPage zpdfPage = null;
	private HashSet<String> fontNames = null;
	private HashSet<COSStream> formsInProcess = null;
		
	public PDFFontExtractor(ZPDFDocument zpdfDocument) {
		this.zpdfDocument = zpdfDocument;
		this.fontNames = new HashSet<String>();
		this.formsInProcess = new HashSet<COSStream>();
	}

	public void extractFonts(PDPage page, int pageNo, HashSet<PDFont> corruptedFonts) {
		try {
			// The current page must be set before any resources are walked, because every font
			// found is added to that page.
			zpdfPage = zpdfDocument.getPage(pageNo);
			
			/* Process page resources */
			processPageResources(page.getResources(), corruptedFonts);
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while extracting fonts from PDF...", e);
		}
	}
	
	/**
	 * Form XObject resources are walked recursively; a form that refers back to itself or to an
	 * enclosing form is not walked again. An exception stops only the resource
	 * dictionary it occurs in; the caller catches nothing from a nested call and moves on.
	 */
	public void processPageResources(PDResources resources, HashSet<PDFont> corruptedFonts) {
		
		try {
			
			if(resources == null) {
				return;
			}
			
			/* Process font resources */
			for(COSName key : resources.getFontNames()) {
				
				/* Get font resource from page's resources */
				PDFont font = resources.getFont(key);
				
				if(font != null) {
					
					String fontName = font.getName();
					
					/* Check if font already exists */
					if(fontNames.contains(fontName)) {						
						// fontNames lives as long as this extractor, so each font name is added at
						// most once across all pages and forms. Names are recorded only once a
						// font file is stored, so fonts with no embedded file are checked again
						// each time they appear.
						continue;
					}
					
					/* Get unicode map from font and its ToUnicode CMAP (if available) */
					TreeMap<Integer, String> unicodeMap = null;
					
					/* Get embedded font file */			
					PDFontDescriptor fontDescriptor = font.getFontDescriptor();
					
					if(fontDescriptor != null) {

						String fontFormat = null;
						byte[] fontBytes = null;
						
						/* Font diagnostic property */
						boolean hasUnicodeCMap = false;
						
						/* Read the ToUnicode CMap of a flagged font; an unreadable one is logged and skipped like a missing one */
						CMap cmap = null;
						COSStream toUnicode = font.getCOSObject().getCOSStream(COSName.TO_UNICODE);
						if(toUnicode != null && corruptedFonts.contains(font)) {
							try(RandomAccessRead view = toUnicode.createView()) {
								cmap = new CMapParser().parse(view);
							}
							catch(IOException e) {
								LOGGER.log(Level.WARNING, "Could not read ToUnicode CMap in font " + fontName, e);
							}
						}
						
						// A Unicode map is built only for fonts the caller flagged as corrupted
						// that also carry a ToUnicode CMap.
						if(cmap!=null && corruptedFonts.contains(font)) {
							hasUnicodeCMap = true;
							
							/* Get unicode map from font and its ToUnicode CMAP (if available) */
							Map<Integer, String> map = getCharToUnicode(cmap, 1);
		
							// The one-byte table is tried first; the two-byte table is used only
							// when it is empty.
							if(map.isEmpty()) {
								map = getCharToUnicode(cmap, 2);
							}
							
							// Keys are kept in descending order of character code.
							unicodeMap = new TreeMap<Integer, String>(Collections.reverseOrder());
							unicodeMap.putAll(map);
						}					
						
						/* Get font file */
						if(fontDescriptor.getFontFile()!=null) {
							fontFormat = "pfb";
							fontBytes = fontDescriptor.getFontFile().toByteArray();
						}
						else if (fontDescriptor.getFontFile2()!=null) {
							fontFormat = "ttf";
							fontBytes = fontDescriptor.getFontFile2().toByteArray();
						}
						else if (fontDescriptor.getFontFile3()!=null) {
							fontFormat = "otf";
							fontBytes = fontDescriptor.getFontFile3().toByteArray();
						}
						
						/* Add extracted font file to ZPDFDocument */
						if(fontName!=null && fontFormat!=null && fontBytes!=null) {
							zpdfPage.createFont(fontName, fontFormat, fontBytes, hasUnicodeCMap, unicodeMap);
							fontNames.add(fontName);
						}
					}				
				}
			}
			
			/* Process XObject resources */
			for(COSName xObjectName : resources.getXObjectNames()) {
				PDXObject xObject = resources.getXObject(xObjectName);
				if(xObject instanceof PDFormXObject && formsInProcess.add(xObject.getCOSObject())) {
					PDFormXObject formXObject = (PDFormXObject) xObject;
					processPageResources(formXObject.getResources(), corruptedFonts);
					formsInProcess.remove(xObject.getCOSObject());
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while processing page resources during font extraction from PDF...", e);
		}
	}
	
	/* Codes of the given byte length that the CMap maps to Unicode */
	private Map<Integer, String> getCharToUnicode(CMap cmap, int codeLength) {
		Map<Integer, String> map = new HashMap<Integer, String>();
		for(int code = 0; code < 1 << (8 * codeLength); code++) {
			String unicode = cmap.toUnicode(code, codeLength);
			if(unicode != null) {
				map.put(code, unicode);
			}
		}
		return map;
	}
}

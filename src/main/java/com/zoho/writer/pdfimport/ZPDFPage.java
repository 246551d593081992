/*
 * Collects the fonts and images found on one page; extractors append through createFont and
 * createImage, and readers get the lists back in insertion order.
 */
package com.zoho.writer.pdfimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ZPDFPage {
	
	private ArrayList<ZPDFFont> fonts = null;
	private ArrayList<ZPDFImage> images = null;
	
	public ZPDFPage() {
		this.fonts = new ArrayList<ZPDFFont>();
		this.images = new ArrayList<ZPDFImage>();
	}
	
	/**
	 * No duplicate check is made here, so adding the same font twice lists it twice.
	 */
	public void createFont(String fontName, String fontFormat, byte[] fontBytes, boolean hasUnicodeCMap, TreeMap<Integer, String> unicodeMap) {
		fonts.add(new ZPDFFont(fontName, fontFormat, fontBytes, hasUnicodeCMap, unicodeMap));
	}
	
	public void createImage(byte[] imageBytes, Map<String, Float> imageCoordinates, float imageOpacity) {
		images.add(new ZPDFImage(imageBytes, imageCoordinates, imageOpacity));
	}
	
	/* Fonts and images in the order they were given */
	public List<ZPDFFont> getFonts() {
		// The live list is returned, so changes made by a caller alter the page itself.
		return fonts;
	}
	
	public List<ZPDFImage> getImages() {
		return images;
	}
}

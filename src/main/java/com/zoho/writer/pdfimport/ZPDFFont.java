/*
 * Holds one extracted font: its name, a format string, the font file bytes, whether it has a
 * ToUnicode CMap, and a map from character codes to text.
 */
package com.zoho.writer.pdfimport;

import java.util.TreeMap;

public class ZPDFFont {
	
	private String fontName = null;
	private String fontFormat = null;
	private byte[] fontBytes = null;
	private boolean hasUnicodeCMap = false;
	/**
	 * The tests expect this map's keys in descending order, so code reading it must not assume
	 * ascending order.
	 */
	private TreeMap<Integer, String> unicodeMap = null;
	
	public ZPDFFont(String fontName, String fontFormat, byte[] fontBytes, boolean hasUnicodeCMap, TreeMap<Integer, String> unicodeMap) {
		this.fontName = fontName;
		this.fontFormat = fontFormat;
		this.fontBytes = fontBytes;
		this.hasUnicodeCMap = hasUnicodeCMap;
		this.unicodeMap = unicodeMap;
	}
	
	public String getFontName() {
		return fontName;
	}
	
	public String getFontFormat() {
		return fontFormat;
	}
	
	public byte[] getFontBytes() {
		return fontBytes;
	}
	
	public boolean hasUnicodeCMap() {
		return hasUnicodeCMap;
	}
	
	/* Null when the font was not flagged as corrupted or has no ToUnicode CMap */
	public TreeMap<Integer, String> getUnicodeMap() {
		return unicodeMap;
	}
}

/*
 * Holds one placed image: its PNG bytes, a placement map keyed left, top, width and height, and an
 * opacity from 0 to 1.
 */
package com.zoho.writer.pdfimport;

import java.util.Map;

public class ZPDFImage {
	
	private byte[] imageBytes = null;
	private Map<String, Float> imageCoordinates = null;
	/**
	 * The constructor always sets this value, so the 1.0 default never takes effect.
	 */
	private float imageOpacity = 1.0f;
	
	public ZPDFImage(byte[] imageBytes, Map<String, Float> imageCoordinates, float imageOpacity) {
		this.imageBytes = imageBytes;
		this.imageCoordinates = imageCoordinates;
		this.imageOpacity = imageOpacity;
	}
	
	/* PNG bytes */
	public byte[] getImageBytes() {
		return imageBytes;
	}
	
	/* left, top, width and height */
	public Map<String, Float> getImageCoordinates() {
		return imageCoordinates;
	}
	
	public float getImageOpacity() {
		return imageOpacity;
	}
}

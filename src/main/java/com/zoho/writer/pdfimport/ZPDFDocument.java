package com.zoho.writer.pdfimport;

import java.util.HashMap;

public class ZPDFDocument {
	
	private HashMap<Integer, ZPDFPage> pages = null;
	
	public ZPDFDocument() {
		this.pages = new HashMap<Integer, ZPDFPage>();
	}
	
	/* Get page of the given number, made on first use */
	public ZPDFPage getPage(int pageNo) {
		return pages.computeIfAbsent(pageNo, number -> new ZPDFPage());
	}
}

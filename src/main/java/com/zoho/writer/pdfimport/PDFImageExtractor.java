/*
 * Walks a page's content stream and, for each Do operator that draws an image XObject, re-encodes
 * the image as PNG and passes it, with its placement and fill opacity, to the matching page of the
 * document. processAndExtractImages selects the target page and then lets the engine drive
 * processOperator. Form XObjects drawn by Do are not entered.
 */
package com.zoho.writer.pdfimport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PDFImageExtractor extends PDFStreamEngine {
	
	private static final Logger LOGGER = Logger.getLogger(PDFImageExtractor.class.getName());
	
	private ZPDFDocument zpdfDocument = null;	
	private ZPDFPage zpdfPage = null;
	
	public PDFImageExtractor(ZPDFDocument zpdfDocument) throws IOException {
	
		this.zpdfDocument = zpdfDocument;
		
		// Registering cm, q, Q and gs keeps the transformation matrix and alpha current, so the
		// values read when an image is drawn reflect its placement.
		addOperator(new Concatenate(this));
		addOperator(new DrawObject(this));
		addOperator(new SetGraphicsStateParameters(this));
		addOperator(new Save(this));
		addOperator(new Restore(this));
		addOperator(new SetMatrix(this));
	}
	
	public void processAndExtractImages(PDPage page, int pageNumber) {
		try {			
			// The page must be set before processPage, because processOperator writes each image
			// into it.
			zpdfPage = zpdfDocument.getPage(pageNumber);
			processPage(page);
		} 
		catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception while extracting images from the PDF...", e);
		}
	}
	
	@Override
	protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
		
		String operation = operator.getName();
		
		/* Process only for Do operation */
		if(!"Do".equals(operation)) {
			super.processOperator(operator, operands);
            return;
		}
		
		// The operand of Do is the XObject's name, looked up in the resources currently in scope.
		COSName objectName = (COSName) operands.get( 0 );
        PDXObject xobject = getResources().getXObject( objectName );
            
        boolean isPDImageXObject = xobject instanceof PDImageXObject;
        if(!isPDImageXObject) {
        	return;
        }
        
        PDImageXObject image = (PDImageXObject) xobject;
    	
    	/* Get image bytes */
    	byte[] imageBytes = extractImageBytes(image);
    	    	    	
    	/* Image properties */
    	Map<String, Float> imageCoordinates = new HashMap<String, Float>();
    	
		// An image is painted into the unit square, so the matrix maps that square onto the page.
		// For example, cm 200 0 0 100 50 300 gives left 50, top 300, width 200 and height 100, all
		// in PDF user space.
		Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
		imageCoordinates.put("left", ctm.getTranslateX());
		imageCoordinates.put("top", ctm.getTranslateY());
		imageCoordinates.put("width", ctm.getScalingFactorX());
		imageCoordinates.put("height", ctm.getScalingFactorY());
						
		// This is the fill alpha set through gs, which is 1 when none was set.
		float imageOpacity = (float) getGraphicsState().getNonStrokeAlphaConstant();

		/* Add extracted image to ZPDFDocument */
    	zpdfPage.createImage(imageBytes, imageCoordinates, imageOpacity);
	}
	
	/* Extract image bytes from image */
	private byte[] extractImageBytes(PDImageXObject image) throws IOException{
		
		// getImage decodes the image with its colour space applied, so every source encoding comes
		// out as PNG.
		BufferedImage bufferedImage = image.getImage();
		
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
			ImageIO.write(bufferedImage, "PNG", outputStream);	
	    	return outputStream.toByteArray();	
		}
	}	
	
}

package com.pelladex.pdf.printer;

import com.pelladex.pdf.content.ImageContent;
import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.content.SquareContent;
import com.pelladex.pdf.content.TextContent;
import com.pelladex.pdf.printer.exceptions.PrintPageException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/**
 * Lays out a page as a grid of fixed cells: each content item is positioned by row and column, and
 * the pixel size of a cell comes from the metrics of a Courier font. Drawing is done on a Display
 * created here, not on the Device passed in. That Device is only returned by getDevice.
 */
public class PageImageGenerator {
    
    // numero di colonne del foglio su cui si sta stampando
    private int pageCols = 0;

    // numero di righe del foglio su cui si sta stampando
    private int pageRows = 0;

    // altezza della cella, in pixel
    private int cellHeight = 0;

    // larghezza della cella, in pixel
    private int cellWidth = 0;  
    
    private Device device = null;
    
    // fattore di scalatura delle immagini
    public static final double INT_IMAGES_SCALING_FACTOR = .8;
    
    // margine del foglio
    public static final int MARGIN = 1;
    
    private Device display = null;
    

    /**
     * Inizializza l'oggetto/stampante
     *  
     */
    public PageImageGenerator(Device device, PrinterParameters parameters,double printerLineFeed) {
        
        this.device = device;
        
        this.pageRows = parameters.getPageRows();
        
        this.pageCols = parameters.getPageCols();
        
        this.display = new Display();
        
        String fontdim = parameters.getPDFParms().getFontdim();
        
        GC gc = new GC(display);
        
        // The font size is twice the configured value, so "10" gives 20 points. A fontdim that is
        // not an integer makes parseInt throw NumberFormatException.
        Font f = new Font(display, "Courier", Integer.parseInt(fontdim)<<1, SWT.NORMAL);
        gc.setFont(f);
        FontMetrics fm = gc.getFontMetrics();      
        
        this.cellHeight = fm.getHeight();
        this.cellWidth = fm.getAverageCharWidth();
        
        // Only pages narrower than 133 columns with a line feed above 1 get taller cells. The
        // height grows by the excess of the line feed over the page's height/width ratio, capped
        // at 1.5 times. For example, 80x66 cells of 10x20 pixels give 820x1360 and a ratio of
        // about 1.66. A line feed of 2 then gives a factor of about 1.34, so cellHeight becomes
        // 26.
        if((this.pageCols < 133)&&(printerLineFeed>1))
        {
            // The +2 leaves room for one extra cell on each side, matching the image size built in
            // getPageImage.
            double xDim = (this.pageCols + 2)* this.cellWidth;
            double yDim = (this.pageRows + 2)* this.cellHeight;
            double xyRatio = yDim/xDim ;
            if(printerLineFeed>xyRatio){
                //Se il foglio è tendenzialmente verticale aumento l'altezza della cella
                double diff = printerLineFeed-xyRatio;
                diff=diff+1;
                if(diff>1.5){
                    diff=1.5;
                }
                this.cellHeight = (int)(diff*this.cellHeight);
            }
        }
        
        // The GC and font are only needed to measure the cell, so they are released before the
        // constructor returns.
        gc.dispose();
        f.dispose();        
    }
    
	/**
	 * Repeats the constructor's cell sizing, so the two must be kept identical.
	 */
	private void updateCellMetrics(double printerLineFeed, String fontdim) {

	    GC gc = new GC(display);
        
        Font f = new Font(display, "Courier", Integer.parseInt(fontdim)<<1, SWT.NORMAL);
        gc.setFont(f);
        FontMetrics fm = gc.getFontMetrics();      
        
        this.cellHeight = fm.getHeight();
        this.cellWidth = fm.getAverageCharWidth();
        
        if((this.pageCols < 133)&&(printerLineFeed>1))
        {
            double xDim = (this.pageCols + 2)* this.cellWidth;
            double yDim = (this.pageRows + 2)* this.cellHeight;
            double xyRatio = yDim/xDim ;
            if(printerLineFeed>xyRatio){
                //Se il foglio è tendenzialmente verticale aumento l'altezza della cella
                double diff = printerLineFeed-xyRatio;
                diff=diff+1;
                if(diff>1.5){
                    diff=1.5;
                }
                this.cellHeight = (int)(diff*this.cellHeight);
            }
        }
        
        gc.dispose();
        f.dispose();
    
	}   

    /**
     * Genera l'immagine delle pagina
     * 
     * @param content
     * @return
     */
    public Image getPageImage(Vector content) throws PrintPageException {
        Image pageImage = null;
        try {

            // The page is (cols+2) by (rows+2) cells, using the cell size fixed at construction.
            pageImage = new Image(display, ((this.pageCols + 2) * this.cellWidth), ((this.pageRows+ 2) * this.cellHeight));
                       
            for (Iterator iterator = content.iterator(); iterator.hasNext();) {
                PageContent item = (PageContent) iterator.next();
                // Content types other than TEXT, IMAGE and SQUARE are skipped without drawing.
                switch (item.getContentType()) {
                case TEXT:
                    TextContent textContent = (TextContent) item;
                    drawText(textContent, pageImage);
                    break;

                case IMAGE:
                    drawImage((ImageContent) item,pageImage);
                    break;
                case SQUARE:
                    drawSquare((SquareContent) item, pageImage);                 	
                }
            }
            // On success the caller owns the returned image and must dispose it. On failure it is
            // disposed here and the error is rethrown as PrintPageException.
            return pageImage;
        } catch (Exception e) {
            // sono andato in errore, dispongo l'immagine
            if (pageImage != null)
            {
                try 
                {
                    pageImage.dispose();
                }
                catch (Exception e1) 
                {
                }
            }
            e.printStackTrace();
            throw new PrintPageException("Errore in fase di generazione della pagina: " + e.toString());
        }
    }
    
    private void drawSquare(SquareContent squareContent, Image page) {

    	GC gc = null;
    	
    	Color innerColor = null;
    	Color borderColor = null;
    	
    	
    	try
    	{
    	
	    	gc = new GC(page);
	    	
	    	// creo i colori SWT del riquadro
	    	innerColor = new Color(page.getDevice(),squareContent.getInnerR(),squareContent.getInnerG(),squareContent.getInnerB());
	    	borderColor = new Color(page.getDevice(),squareContent.getBorderR(),squareContent.getBorderG(),squareContent.getBorderB());
	    	
	    	// assegno alla grafica il colore di primo piano
	    	gc.setForeground(borderColor);
	    	gc.setBackground(innerColor);
	    	
	    	// spessore del bordo
	    	int rows = 0;
	    	
	    	// se va considerata la cornice
	    	float frameAdjust;	
	    	
	    	// The border line width in pixels is the square's height plus one, so a height of 0
	    	// still draws a 1-pixel line.
	    	rows = squareContent.getHeight() + 1;
	
	    	// Without a border the rectangle moves half a cell up and left. The int cast applies
	    	// after the multiplication, so column 3 becomes 2.5, then 2.5*cellWidth.
	    	frameAdjust = squareContent.isBorder()?0:.5f; 
	      
	        // calcolo startx, starty, endx, endy
	        int startx = (int) ((squareContent.getStartCol() - frameAdjust) * this.cellWidth);
	        int starty = (int) ((squareContent.getStartRow() - frameAdjust) * this.cellHeight);

	        // The +1 makes the end cell inclusive.
	        int endx = (int) ((squareContent.getEndCol() - frameAdjust + 1) * this.cellWidth);
	        int endy = (int) ((squareContent.getEndRow() - frameAdjust + 1) * this.cellHeight);
	    	
	        // se il colore di background è impostato (e quindi il colore interno non è nero) allora riempio il riquadro
	        if((squareContent.getInnerR() + squareContent.getInnerG() + squareContent.getInnerB())!=0)
	        	gc.fillRectangle( startx,  starty, (endx - startx + 1), (endy - starty + 1));
	
	        // in swt la cornice del rettangolo viene fuori nel mezzo, occore quindi spostare il rettangolo, sfasandolo della mezza width
	        // del bordo
	        int borderShift = rows / 2;
	
	        // SWT centres the line on the rectangle's edge, so the whole rectangle moves by half
	        // the line width.
	        startx -= borderShift;
	        starty -= borderShift;
	
	        endx -= borderShift;
	        endy -= borderShift;
	
	        gc.setLineWidth(rows);
	        
	        gc.drawRectangle(startx, starty, endx - startx + 1, endy - starty + 1);
    	}
    	finally
    	{
    		if(gc!=null) gc.dispose();
    		if(innerColor!=null) innerColor.dispose();
    		if(borderColor!= null) borderColor.dispose();
    	}
	}

	private void drawText(TextContent textContent, Image pageImage) {
        // Se il contenuto è vuoto, non faccio niente!
        if (textContent.getText() == null || textContent.getText().isEmpty())
            return;

        GC gc = null;
        Font textFont = null;
        Transform tr = null;
        Color textC = null;

        try {
            gc = new GC(pageImage);

            // creo il colore da SWT in base al colore del font
            textC = new Color(pageImage.getDevice(), textContent.getTextR(), textContent.getTextG(), textContent.getTextB());

            // creo il font
            textFont = createFont(pageImage.getDevice(), textContent.getFontName(), (int)(2*textContent.getFontDim()));
            
            gc.setFont(textFont);
            gc.setForeground(textC);

            FontMetrics fm = gc.getFontMetrics();

            int ch = fm.getHeight();

			// Text is placed so its bottom lines up with the bottom of its cell. The offset
			// cellHeight - ch pushes smaller fonts down inside the cell.
			if(textContent.getRotation()!=0)
			{
				tr = new Transform(pageImage.getDevice());
				// The translation comes before the rotation, so the text turns around the cell's
				// anchor point rather than the image origin.
				tr.translate((int) (textContent.getStartCol()*this.cellWidth),  (int) (textContent.getStartRow()*this.cellHeight) + (this.cellHeight-ch));
				tr.rotate(textContent.getRotation());
				gc.setTransform(tr);
				// disegno il testo. Il testo viene posizionato sulla base del vertice superiore sinistro della cella
	            gc.drawText(textContent.getText(), 0, 0, SWT.DRAW_TRANSPARENT);

			}
			else 
				 gc.drawText(textContent.getText(), (int) (textContent.getStartCol() * this.cellWidth),  (int) (textContent.getStartRow() * this.cellHeight) + (this.cellHeight - ch), SWT.DRAW_TRANSPARENT);
        }
        catch(Exception e)
        {
        	throw e;
        }
        finally 
        {
            // Pulisco tutto
        	if(tr!=null) tr.dispose();
        	if(gc!=null) gc.dispose();
            if(textFont != null) textFont.dispose();
            if(textC != null) textC.dispose();
        }

    }

    /**
     * Genera il font da utilizzare
     * 
     * @param device
     * @param fontName
     * @param fontDim
     * @return
     */
    private static Font createFont(Device device, String fontName, int fontDim) {
        
    	int baseFontStyle = 0;
        
    	String stringhe[] =
    		{
	            "-BoldItalic",
	            "-BoldOblique","-Bold",
	            "-Oblique",
	            "-Italic"
            };
       
    	String baseFontName = fontName;
        
        int pos = 0;
        for (String stringa : stringhe)
        {
        	// The suffix list is checked in order, and a match truncates the name. Because
        	// "-BoldItalic" and "-BoldOblique" are removed before "-Bold" is tried, "-Bold" never
        	// matches just the front part of them. "Courier-BoldOblique", for example, becomes
        	// Courier in bold italic.
        	pos = baseFontName.indexOf(stringa);
        	if(pos!=-1)
        	{
        		baseFontName = baseFontName.substring(0,pos);
        		if (stringa.equals("-BoldItalic") || stringa.equals("-BoldOblique"))
        		{
        			baseFontStyle = SWT.BOLD | SWT.ITALIC;
        		}
        		else if (stringa.equals("-Bold"))
        		{
        			baseFontStyle |= SWT.BOLD;
        		}
        		else
        		{
        			baseFontStyle |= SWT.ITALIC;
        		}
        	}
    	}


        // Mappo i font base sui font di sistema corrispondenti
        if (baseFontName.equals("Courier")) {
            // Courier resta invariato
        } else if (baseFontName.startsWith("Times")) {
             // Any name starting with "Times", such as "Times-Roman", maps to Times New Roman.
             // Courier, Symbol and unlisted names are passed through unchanged.
             baseFontName = "Times New Roman";
        } else if (baseFontName.equals("Helvetica")) {
             baseFontName = "Arial";
        } else if (baseFontName.equals("Symbol")) {
        	
        } else if (baseFontName.equals("ZapfDingbats")) {
             baseFontName = "Wingdings";
        }

        return new Font(device, baseFontName,fontDim,baseFontStyle);
    }

    private void drawImage(ImageContent imageContent, Image pageImage) {

        GC gc = null;
        Image image = null;

        try {
            gc = new GC(pageImage);

            // The casts apply to the row and column before scaling, so fractional positions are
            // truncated to whole cells.
            int startX = (int) imageContent.getStartCol() * this.cellWidth;
            int startY = (int) imageContent.getStartRow() * this.cellHeight;
            // Devo caricare l'immagine

            ImageLoader il = new ImageLoader();

            /*
             * Ordine delle priorità: - Array di byte - File.print (immagine
             * in una risoluzione tale da poterla stampare) - immagine
             * originale, scalata di INT_IMAGES_SCALING_FACTOR
             */

            if (imageContent.getImage() != null) {
                ImageData id = null;
                // Only the first frame of a multi-frame image is used.
                id = il.load(new ByteArrayInputStream(imageContent.getImage()))[0];

                image = new Image(pageImage.getDevice(), id);
            } else {
                // A ".print" file next to the image is preferred, drawn at its own size without
                // scaling.
                File imagePrint = new File(imageContent.getFile() + ".print");
                if (imagePrint.exists() && imagePrint.isFile()) {
                    ImageData id = null;
                    id = il.load(imageContent.getFile() + ".print")[0];

                    image = new Image(pageImage.getDevice(), id);
                } else {
                    int widthReduce = 0;
                    int heightReduce = 0;

                    ImageData id = null;
                    id = il.load(imageContent.getFile())[0];
                    // The shift applies after the cast, so the size is 0.8 times the original,
                    // then doubled. A 100-pixel width becomes 80, then 160.
                    widthReduce = (int) (id.width * INT_IMAGES_SCALING_FACTOR)<<1;
                    heightReduce = (int) (id.height * INT_IMAGES_SCALING_FACTOR)<<1;

                    id = id.scaledTo(widthReduce, heightReduce);

                    image = new Image(pageImage.getDevice(), id);
                }
            }

            gc.drawImage(image, startX, startY);
        }
        catch(Exception e)
        {
        	throw e;
        }
        finally {

            if (gc != null)
            	gc.dispose();

            // The temporary image is disposed once it has been drawn onto the page, so only
            // pageImage survives.
            if (image != null)
            	image.dispose();

        }

    }

    /**
     * Chiude l'oggetto stampante
     */
    public boolean close() {
        // Can be called more than once: display is set to null after disposing.
        if (this.display != null)
        	this.display.dispose();
        
        this.display = null;
        return true;
    }

	public Device getDevice() {
		return this.device;
	}
}

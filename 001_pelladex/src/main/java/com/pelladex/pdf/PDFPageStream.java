/*
 * Generates one page's content stream as a PDF indirect object, plus a separate length object that
 * receives the byte count once the stream has been written. initPageStream must run first: it
 * stores the element enumerations, the page size and grid, and sizes the row buffers that addRiga
 * fills with page text. generaClasse then writes the object header and calls writeContent, which
 * paints squares, images, positioned texts, square-styled text regions and finally the body rows,
 * in that order, so later items draw over earlier ones. Every drawn item is also recorded in
 * pageContent, which getPageContent returns.
 */
package com.pelladex.pdf;

import com.pelladex.pdf.content.ImageContent;
import com.pelladex.pdf.content.SquareContent;
import com.pelladex.pdf.content.TextContent;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Enumeration;
import java.util.Vector;

public class PDFPageStream extends PDFClass {

	/**
	 * Separate object whose number is referenced by /Length; generaClasse fills it with streamSize
	 * after the content is written.
	 */
	private PDFStreamLength streamLength = null;
	/**
	 * The four element sources are Enumerations, so one pass uses each of them up: a second
	 * generaClasse on the same instance finds no squares, images or texts left to write.
	 */
	private Enumeration images = null;
	private Enumeration sostImages = null;
	private Enumeration texts = null;
	private Enumeration squares = null;
	private int xLength = 0;
	private int yLength = 0;
	private int row = 0;
	private int col = 0;
	/**
	 * Per-row page text at index riga-1; rowText is what gets drawn and is blanked in place by
	 * writeSpcTexts, rowBase keeps the merged text that later overlays combine with, and
	 * rowOverlay holds the last text overlaid.
	 */
	private String[] rowText = null;
	private String[] rowBase = null;
	private String[] rowOverlay = null;
	private Vector pageContent = null;
	private String fontName = null;
	/**
	 * Bytes written between stream and endstream: each content line adds its length plus 2, while
	 * the header and footer lines from generaClasse are not counted.
	 */
	private int streamSize = 0;
	private int pageNumber = 0;
	/**
	 * Source lines of the page, indexed from 0 but addressed with 1-based row and column numbers
	 * by the if-conditions and the substitution lookups.
	 */
	private String[] pageLines = null;

	public PDFPageStream(PDFFactory factory) {
		super(factory);
	}

	/**
	 * The row arrays are created inside initStreamLength from getRow(), so setRow has to come
	 * before that call, and addRiga and generaClasse both need this method to have run.
	 */
	public void initPageStream(int xLen, int yLen, int rowNum, int colNum, String font,
			Enumeration imgList, Enumeration mImgList, Enumeration txtList, Enumeration sqrList,
			int pageNbr, String[] currentPageLines) {
		this.images = imgList;
		this.sostImages = mImgList;
		this.texts = txtList;
		this.squares = sqrList;
		fontName = font;
		pageLines = currentPageLines;
		setXLength(xLen);
		setYLength(yLen);
		setRow(rowNum);
		setCol(colNum);
		initStreamLength();
		
		pageNumber = pageNbr;
	}

	/**
	 * Places text on the 1-based row riga and ignores rows beyond the page. A later call for a row
	 * that already has text merges the two texts instead of replacing the earlier one.
	 */
	public void addRiga(String testo, int riga) {
		if (riga > getRow()) {
			return;
		}
		if (rowText[riga - 1] == null) {
			rowText[riga - 1] = testo;
			rowBase[riga - 1] = testo;
		} else {
			rowOverlay[riga - 1] = testo;
			
			char[] charBase = rowBase[riga-1].toCharArray();
			char[] charOver = rowOverlay[riga-1].toCharArray();
			int lenBase = rowBase[riga-1].length()-1;
			int lenOver = rowOverlay[riga-1].length()-1;
			int lenFinal = lenBase;
			if (lenOver>lenBase) {
				lenFinal = lenOver;
			}
			// The merged row is as long as the longer text. For example, base "AB  D" with new
			// text "XYZW" gives 5 characters: the two blank positions take Z and W from the new
			// text, so the result is "ABZWD".
			char[] charFinal = new char[lenFinal+1];
			
			// Non-blank characters of the existing row win over those of the new text
			for (int i=0; i<=lenFinal; i++) {
				char currChar = ' ';
				if (i<=lenBase && charBase[i]!=' ') {
					currChar = charBase[i];
				} else if (i<=lenOver && charOver[i]!=' ') {
					currChar = charOver[i];
				}
				charFinal[i] = currChar;
			}
			// rowBase is updated too, so a third text merges with the combined result of the first
			// two.
			rowText[riga - 1] = new String(charFinal);
			rowBase[riga - 1] = new String(charFinal);
		}
	}
	
	/**
	 * Decides whether an element belongs on this page. A matches every page, F only page 1, S any
	 * page after 1, E even page numbers and O odd ones; any other scope must parse as the exact
	 * page number, and text that is not a number matches no page. For page 3, A, S, O and "3"
	 * match, while F and E do not.
	 */
	private boolean matchesScope(String scope) {
		scope = scope.trim();
		if (scope.equals("A")) {
			return true;
		} else if (scope.equals("F")) {
			if (pageNumber == 1) {
				return true;
			}
		} else if (scope.equals("S")) {
			if (pageNumber>1) {
				return true;
			}
		} else {
			int rem = (pageNumber%2);
			if (scope.equals("E")) {
				if (rem == 0) {
					return true;
				}
			} else if (scope.equals("O")) {
				if (rem != 0) {
					return true;
				}
			} else {
				try {
					int pgNum = Integer.parseInt(scope);
					if (pgNum!= pageNumber) {
						return false;
					}
					return true;
				} catch (Exception err) {
					return false;
				}
			}
		}
		
		return false;
	}

	/**
	 * streamSize is reset here and summed only by the content writers, so setStreamLength at the
	 * end receives the byte count of the lines between stream and endstream. /Length is an
	 * indirect reference because that count is only known after writeContent.
	 */
	@Override
	protected void generaClasse() {
		setLength(0);
		streamSize = 0;
		String riga = getClassNum() + " 0 " + "obj";
		scrivoRiga(riga);
		riga = "<<";
		scrivoRiga(riga);
		riga = "/Length " + getStreamLength().getClassNum() + " 0 R";
		scrivoRiga(riga);
		riga = ">>";
		scrivoRiga(riga);
		riga = "stream";
		scrivoRiga(riga);
		writeContent();
		riga = "endstream";
		scrivoRiga(riga);
		riga = "endobj";
		scrivoRiga(riga);
		getStreamLength().setStreamLength(streamSize);
	}

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}

	public PDFStreamLength getStreamLength() {
		return streamLength;
	}

	public int getXLength() {
		return xLength;
	}

	public int getYLength() {
		return yLength;
	}

	/**
	 * Draws the positioned texts in one BT/ET block, each with its own text matrix, font, render
	 * mode 0 (fill) and fill color, which defaults to black.
	 */
	private void writeTexts() {
		String riga = "BT";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
		while (texts.hasMoreElements()) {
			PDFExtText currText = (PDFExtText) (texts.nextElement());
			if (!matchesScope(currText.getScope())) {
				continue;
			}
			// An ifRow of 0 means there is no condition; otherwise the text is drawn only when
			// matchesCondition holds on the page lines.
			if (currText.getIfRow()!=0 && !matchesCondition(currText.getIfRow(), currText.getIfFromCol(), currText.getIfToCol(), currText.getIfOperator(), currText.getIfValue())) {
				continue;
			}
			// Grid cells become points as x = (col-1)*colMult + border and y = yLength -
			// (row-1)*rowMult - border, both truncated to int. With the default parms, yLength
			// 842, col 11 and row 3, this gives x = 10*5.38462+5 = 58.85 -> 58 and y = 842-16-5 =
			// 821.
			Double dbXCol = new Double((currText.getCol() - 1)* getParms().getColmult() + getParms().getBorder());
			int xCol = dbXCol.intValue();
			Double dbYCol = new Double(getYLength()-((currText.getRow() - 1) * getParms().getRowmult()) - getParms().getBorder());
			int yRow = dbYCol.intValue();
			String matrix = "1 0 0 1";
			if (currText.getDegree() != 0) {
				double degree = (double) 90;
				degree = Math.toRadians(degree);
				double xCos = Math.cos(degree);
				double xSin = Math.sin(degree);
				// BigDecimal with five significant digits and toPlainString keeps the matrix
				// numbers out of exponent notation, which Double.toString would produce for the
				// tiny cosine value.
				String c1 = new BigDecimal(xCos, new MathContext(5)).toPlainString();
				String c2 = new BigDecimal(xSin, new MathContext(5)).toPlainString();
				String c3 = new BigDecimal(xSin * -1, new MathContext(5)).toPlainString();
				String c4 = new BigDecimal(xCos, new MathContext(5)).toPlainString();
				matrix = c1 + " " + c2 + " " + c3 + " " + c4;
			}
			riga = matrix + " " + xCol + " " + yRow + " " + "Tm";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = "/" + currText.getFont() + " " + currText.getHeight() + " Tf 8 TL";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = "0 Tr";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			if (currText.getFColor() != null) {
				riga = currText.getFColor() + " rg";
				scrivoRiga(riga);
				streamSize += riga.length() + 2;
			} else {
				riga = "0.00 0.00 0.00 rg";
				scrivoRiga(riga);
				streamSize += riga.length() + 2;
			}
			// The ' operator advances to the next line by the leading (8, set on the Tf line)
			// before showing the text, so the baseline falls 8 units below the Tm point.
			riga = "(" + cvtChar(currText.getText()) + ") " + "'";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			
			// Recorded as a single-cell item: its end row and column equal its start.
			TextContent txtCont = new TextContent();
			txtCont.setFontDim(currText.getHeight());
			txtCont.setFontName(PDFFont.getFontName(currText.getFont()));
			txtCont.setStartCol(currText.getCol());
			txtCont.setStartRow(currText.getRow());
			txtCont.setEndCol(txtCont.getStartCol());
			txtCont.setEndRow(txtCont.getStartRow());
			txtCont.setText(currText.getText());
			txtCont.setRotation(currText.getDegree());
			txtCont.setTextRGB(currText.getFColor());
			pageContent.add(txtCont);
		}
		riga = "ET";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
	}
	
	/**
	 * Tests the text at row ifRow, columns ifFromCol to ifToCol (1-based, inclusive, with the end
	 * clipped to the line length) against ifValue using *EQUAL, *CONTAIN or *START; a leading !
	 * inverts the result. An operator outside these three counts as true, so with ! it yields
	 * false.
	 */
	private boolean matchesCondition(int ifRow, int ifFromCol, int ifToCol, String ifOperator, String ifValue) {
		boolean negative = false;
		String operator = new String(ifOperator);
		if (operator.startsWith("!")) {
			negative = true;
			operator = operator.substring(1);
		}
		String conditionValue;
		try {
			int toCol;
			if (ifToCol>pageLines[ifRow-1].length()) {
				toCol = pageLines[ifRow-1].length();
			} else {
				toCol = ifToCol;
			}
			conditionValue = pageLines[ifRow-1].substring(ifFromCol-1, toCol);
		} catch (Exception e) {
			// A row or start column outside the page lines makes the condition true only when it
			// is negated.
			return negative;
		}
		boolean result = true;
		// Example: for the line "INVOICE 123", columns 1 to 7, *START with "INV" compares
		// "INVOICE" and matches, while !*START with the same values does not.
		if (operator.equals("*EQUAL")) {
			result = conditionValue.equals(ifValue);
		} else if (operator.equals("*CONTAIN")) {
			result = conditionValue.contains(ifValue);
		} else if (operator.equals("*START")) {
			result = conditionValue.startsWith(ifValue);
		}
		if (negative) {
			if (result) {
				return false;
			} else {
				return true;
			}
		}
		return result;
	}

	/**
	 * Each image is drawn inside q/Q so that its two cm transforms do not carry over into later
	 * drawing.
	 */
	private void writeImages() {
		while (images.hasMoreElements()) {
			PDFImage currImage = (PDFImage) (images.nextElement());
			if (!matchesScope(currImage.getScope())) {
				continue;
			}
			if (currImage.getIfRow()!=0 && !matchesCondition(currImage.getIfRow(), currImage.getIfFromCol(), currImage.getIfToCol(), currImage.getIfOperator(), currImage.getIfValue())) {
				continue;
			}
			String riga = "q";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			// The drawn size is half of getWidth and getHeight.
			Double dbWidth = new Double(currImage.getWidth() / 2);
			int width = dbWidth.intValue();
			Double dbHeight = new Double(currImage.getHeight() / 2);
			int height = dbHeight.intValue();
			Double dbXCol = new Double((currImage.getCol() - 1)* getParms().getColmult() + getParms().getBorder());
			int xCol = dbXCol.intValue();
			Double dbYCol = new Double(getYLength()-((currImage.getRow() - 1) * getParms().getRowmult()) - getParms().getBorder());
			int yRow = dbYCol.intValue();
			// The row gives the top edge of the image. PDF places an image from its lower-left
			// corner, so y is lowered by the drawn height.
			yRow -= height;
			riga = "1 0 0 1 " + xCol + " " + yRow + " cm";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			// The second cm scales the unit square that an image XObject is painted into up to
			// width by height.
			riga = width + " 0" + " 0 " + height + " 0 0 cm";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = "/Im" + currImage.getImgNbr() + " Do";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = "Q";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			ImageContent imgCont = new ImageContent();
			imgCont.setStartCol(currImage.getCol());
			imgCont.setStartRow(currImage.getRow());
			imgCont.setEndCol(imgCont.getStartCol());
			imgCont.setEndRow(imgCont.getStartRow());
			imgCont.setFile(currImage.getFile());
			// Only barcode images carry their content into the record.
			if (currImage instanceof PDFBarcodeImage) {
				imgCont.setImage(currImage.getContent());
			}
			pageContent.add(imgCont);
		}
	}

	/**
	 * Reads an image's substitution value from row getSostRow, columns getSostFromCol to
	 * getSostToCol (1-based, with the end clipped to the line), and trims it. If that region
	 * cannot be read, the image keeps its previous value.
	 */
	private void replaceSostValue(PDFImage currImage) {
		String bufVal = "";
		try {
			int toCol;
			if (currImage.getSostToCol()>pageLines[currImage.getSostRow()-1].length()) {
				toCol = pageLines[currImage.getSostRow()-1].length();
			} else {
				toCol = currImage.getSostToCol();
			}
			bufVal = pageLines[currImage.getSostRow()-1].substring(currImage.getSostFromCol()-1, toCol);
		} catch (Exception e) {
			return;
		}
		bufVal = bufVal.trim();
		currImage.setSostValue(bufVal);
	}

	/**
	 * Draws each matching square as a filled and stroked rectangle (re, then B). For squares with
	 * a font or text color, it also returns the text regions to restyle, or null if there are
	 * none.
	 */
	private Vector writeSquares() {
		Vector spcTexts = null;
		while (squares.hasMoreElements()) {
			PDFSqr currSqr = (PDFSqr) (squares.nextElement());
			if (!matchesScope(currSqr.getScope())) {
				continue;
			}
			if (currSqr.getIfRow()!=0 && !matchesCondition(currSqr.getIfRow(), currSqr.getIfFromCol(), currSqr.getIfToCol(), currSqr.getIfOperator(), currSqr.getIfValue())) {
				continue;
			}
			// A font or text color also turns the square into a text region for writeSpcTexts; the
			// font falls back to the page font.
			if (currSqr.getFont()!=null || currSqr.getFColor()!=null) {
				//Add SpcText to list
				if (spcTexts==null) {
					spcTexts = new Vector();
				}
				PDFPageStream.SpcText spcText = new SpcText();
				spcText.setEndCol((int) currSqr.getSCol());
				spcText.setStartCol((int) currSqr.getCol());
				spcText.setEndRow((int) currSqr.getSRow());
				spcText.setStartRow((int) currSqr.getRow());
				spcText.setFontName((currSqr.getFont()!=null ? currSqr.getFont() : fontName));
				// A height of 0 falls back to the parms font size, which must parse as an integer.
				spcText.setFontHeight((currSqr.getFontHeight()!=0 ? currSqr.getFontHeight() : Integer.parseInt(getParms().getFontdim())));
				spcText.setColor(currSqr.getFColor());
				
				spcTexts.add(spcText);
			}
			// With offs 0.5 the edges sit at half-cell positions around the covered cells;
			// getExtCoord switches to whole-cell edges.
			float offs = 0.5f;
			if (currSqr.getExtCoord()) {
				offs = 0;
			}
			// Example with the defaults, offs 0.5, yLength 842, columns 1 to 11 and rows 2 to 4: x
			// = 0.5*5.38462+5 -> 7, y = 842-3.5*8-5-2 = 807, width =
			// int(10.5*5.38462)-int(0.5*5.38462) = 56-2 = 54, height = int(4.5*8)-int(2.5*8) =
			// 36-20 = 16.
			Double dbXCol = new Double((currSqr.getCol()+offs - 1)* getParms().getColmult() + getParms().getBorder());
			int xCol = dbXCol.intValue();
			// y is the lower-left corner that re draws upward from, so it is taken from the end
			// row getSRow, not the start row.
			Double dbYCol = new Double(getYLength()-((currSqr.getSRow()-offs) * getParms().getRowmult()) - getParms().getBorder());
			int yRow = dbYCol.intValue();
			yRow -= 2;
			Double yDbLen = new Double(((currSqr.getSCol()-offs) * getParms().getColmult()));
			int xLen = yDbLen.intValue();
			xLen -= new Double((currSqr.getCol()+offs - 1)* getParms().getColmult()).intValue();
			Double yDlLen = new Double(((currSqr.getSRow()+1-offs) * getParms().getRowmult()));
			int yLen = yDlLen.intValue();
			Double oDlLen = new Double(((currSqr.getRow()+offs) * getParms().getRowmult()));
			yLen -= oDlLen.intValue();
			// Line width comes from getHeight, the stroke color from getBColor and the fill color
			// from getIColor.
			String riga = currSqr.getHeight() + " w";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = currSqr.getBColor() + " RG";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = currSqr.getIColor() + " rg";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = xCol+" "+yRow+" "+xLen+" "+yLen+" re";

			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			riga = "B";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			SquareContent sqrCont = new SquareContent();
			sqrCont.setBorder(currSqr.getExtCoord());
			sqrCont.setBorderRGB(currSqr.getBColor());
			sqrCont.setInnerRGB(currSqr.getIColor());
			sqrCont.setHeight(currSqr.getHeight());
			sqrCont.setStartCol(currSqr.getCol());
			sqrCont.setStartRow(currSqr.getRow());
			sqrCont.setEndCol(currSqr.getSCol());
			sqrCont.setEndRow(currSqr.getSRow());
			pageContent.add(sqrCont);
		}
		// Restores line width 1 and a black fill so that later content does not inherit the last
		// square's settings.
		String riga = "1 w";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
		riga = "0.00 0.00 0.00 rg";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
		return spcTexts;
	}

	/**
	 * Fills substitution values for the images that have a non-zero substitution row and whose
	 * substitution page is this page. It uses up sostImages, so it has an effect only once per
	 * instance, and it needs pageLines from initPageStream.
	 */
	public void replaceSpcValues() {
		
		if (sostImages==null) {
			return;
		}
		while (sostImages.hasMoreElements()) {
			PDFImage currImage = (PDFImage) (sostImages.nextElement());
			if (currImage.getSostRow()!=0 && pageNumber==currImage.getSostPage()) {
				replaceSostValue(currImage);
			}
		}
	}
	
	private void applySostValues() {

		while (sostImages.hasMoreElements()) {
			PDFImage currImage = (PDFImage) (sostImages.nextElement());
			if (currImage.getSostRow()!=0 && pageNumber==currImage.getSostPage()) {
				String bufVal = "";
				try {
					int toCol;
					if (currImage.getSostToCol()>pageLines[currImage.getSostRow()-1].length()) {
						toCol = pageLines[currImage.getSostRow()-1].length();
					} else {
						toCol = currImage.getSostToCol();
					}
					bufVal = pageLines[currImage.getSostRow()-1].substring(currImage.getSostFromCol()-1, toCol);
				} catch (Exception e) {
					continue;
				}
				bufVal = bufVal.trim();
				currImage.setSostValue(bufVal);
			}
		}
	}

	/**
	 * Order matters twice here. Squares come first so images and text paint over them, and
	 * writeSpcTexts must run before the body rows because it blanks the restyled characters out of
	 * rowText, which keeps them from being drawn twice.
	 */
	private void writeContent() {
		
		pageContent = new Vector();
		Vector spcTexts = null;
		if (squares != null) {
			// Write  squares
			spcTexts = writeSquares();
		}
		if (images != null) {
			writeImages();
		}
		if (texts != null) {
			writeTexts();
		}
		if (spcTexts != null) {
			writeSpcTexts(spcTexts);
		}
		String riga = "BT";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
		// Body text starts at the top left inside the border; as in writeTexts, the first ' moves
		// down one leading before it draws.
		riga = "1 0 0 1" + " " + getParms().getBorder() + " " + (yLength - getParms().getBorder()) + " Tm";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
		// The leading equals rowMult truncated to int (8 by default), so each ' steps exactly one
		// grid row.
		riga = "/" + fontName + " " + getParms().getFontdim() + " Tf " + new Double(getParms().getRowmult()).intValue()
				+ " TL";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
		riga = "0 Tr";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;

		riga = "0.00 0.00 0.00 rg";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;

		for (int i = 0; i < getRow(); i++) {
			// Empty rows still emit an empty string so that the rows after them keep their
			// vertical position.
			if (rowText[i] == null) {
				rowText[i] = "";
			}
			riga = "(" + cvtChar(rowText[i]) + ")" + " '";
			scrivoRiga(riga);
			streamSize += riga.length() + 2;
			TextContent txtCont = new TextContent();
			txtCont.setFontDim(Integer.parseInt(getParms().getFontdim()));
			txtCont.setFontName(PDFFont.getFontName(fontName));
			txtCont.setStartCol(1);
			txtCont.setStartRow(i+1);
			txtCont.setEndCol(txtCont.getStartCol());
			txtCont.setEndRow(txtCont.getStartRow());
			txtCont.setText(rowText[i]);
			txtCont.setTextRGB(null);
			pageContent.add(txtCont);
		}
		riga = "ET";
		scrivoRiga(riga);
		streamSize += riga.length() + 2;
	}

	public void setCol(int col) {
		this.col = col;
	}

	/**
	 * Besides building the length object, this allocates the three row arrays from getRow(), which
	 * is why setRow must run first.
	 */
	private void initStreamLength() {
		streamLength = (PDFStreamLength) PDFFactory.getFactory(this).buildPDFClass(PDFStreamLength.class);
		rowText = new String[getRow()];
		rowBase = new String[getRow()];
		rowOverlay = new String[getRow()];
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setXLength(int xLength) {
		this.xLength = xLength;
	}

	public void setYLength(int yLength) {
		this.yLength = yLength;
	}
	
	/**
	 * A rectangular block of body text, rows startRow to endRow and columns startCol to endCol
	 * (1-based, inclusive), that is redrawn with its own font, height and color.
	 */
	private class SpcText {
		private int startRow = 0;
		private int endRow = 0;
		private int startCol = 0;
		private int endCol = 0;
		private String fontName = null;
		private String color = null;
		private int fontHeight = 0;
		public final int getEndCol() {
			return endCol;
		}
		public final void setEndCol(int endCol) {
			this.endCol = endCol;
		}
		public final int getStartCol() {
			return startCol;
		}
		public final void setStartCol(int startCol) {
			this.startCol = startCol;
		}
		public final String getFontName() {
			return fontName;
		}
		public final void setFontName(String fontName) {
			this.fontName = fontName;
		}
		public final int getFontHeight() {
			return fontHeight;
		}
		public final void setFontHeight(int fontHeight) {
			this.fontHeight = fontHeight;
		}
		/**
		 * @return the endRow
		 */
		public final int getEndRow() {
			return endRow;
		}
		/**
		 * @param endRow the endRow to set
		 */
		public final void setEndRow(int endRow) {
			this.endRow = endRow;
		}
		/**
		 * @return the startRow
		 */
		public final int getStartRow() {
			return startRow;
		}
		/**
		 * @param startRow the startRow to set
		 */
		public final void setStartRow(int startRow) {
			this.startRow = startRow;
		}
		/**
		 * @return the color
		 */
		public final String getColor() {
			return color;
		}
		/**
		 * @param color the color to set
		 */
		public final void setColor(String color) {
			this.color = color;
		}
	}

	/**
	 * For each region, cuts the covered characters of each row out of rowText and draws them in
	 * the region's font and color, with one Tm per row. Rows past the page, null rows and columns
	 * past a row's end are skipped.
	 */
	private void writeSpcTexts(Vector spcTexts) {
		Enumeration spcWriter = spcTexts.elements();
		String riga = "BT";
		scrivoRiga(riga);
		streamSize += riga.length()+2;
		while (spcWriter.hasMoreElements()) {
			PDFPageStream.SpcText spcText = (PDFPageStream.SpcText) spcWriter.nextElement();
			Double dbXCol = new Double((spcText.getStartCol() - 1)* getParms().getColmult() + getParms().getBorder());
			int xCol = dbXCol.intValue();
			int yRow = 0;
			Double dbYCol = 0d;
			// i is the 0-based row index; the loop stops at the page row count or at endRow,
			// whichever comes first.
			for (int i=spcText.getStartRow() - 1; i<getRow() && i<spcText.getEndRow(); i++) {
				StringBuffer wrToStr = new StringBuffer();
				if (rowText[i]==null) {
					continue;
				}
				// Move the covered characters out of the page row into this text
				char[] txtRowArr = rowText[i].toCharArray();
				for (int j=spcText.getStartCol() - 1; j<txtRowArr.length && j<spcText.getEndCol(); j++) {
					wrToStr.append(txtRowArr[j]);
					txtRowArr[j] = ' ';
				}
				rowText[i] = new String(txtRowArr);
				// This is the same y as in writeTexts with i = row-1. Each row has its own Tm, so
				// the leading of 8 below is applied only once per row.
				dbYCol = new Double(yLength - (i * getParms().getRowmult()) - getParms().getBorder());
				yRow = dbYCol.intValue();
				riga = "1 0 0 1" + " " + xCol + " " + yRow + " Tm";
				scrivoRiga(riga);
				streamSize += riga.length() + 2;
				riga = "/" + spcText.getFontName() + " " + spcText.getFontHeight() + " Tf " + 8
						+ " TL";
				scrivoRiga(riga);
				streamSize += riga.length() + 2;
				riga = "0 Tr";
				scrivoRiga(riga);
				streamSize += riga.length() + 2;

				if (spcText.getColor()!=null) {
					riga = spcText.getColor() + " rg";
					scrivoRiga(riga);
					streamSize += riga.length() + 2;
				} else {
					riga = "0.00 0.00 0.00 rg";
					scrivoRiga(riga);
					streamSize += riga.length() + 2;
				}
				riga = "(" + cvtChar(wrToStr.toString()) + ")" + " '";
				scrivoRiga(riga);
				streamSize += riga.length() + 2;		
				TextContent txtCont = new TextContent();
				txtCont.setFontDim(spcText.getFontHeight());
				txtCont.setFontName(PDFFont.getFontName(spcText.getFontName()));
				txtCont.setStartCol(spcText.getStartCol());
				txtCont.setStartRow(i+1);
				txtCont.setEndCol(txtCont.getStartCol());
				txtCont.setEndRow(txtCont.getStartRow());
				txtCont.setText(wrToStr.toString());
				txtCont.setTextRGB(spcText.getColor());
				pageContent.add(txtCont);
			}
		}
		riga = "ET";
		scrivoRiga(riga);
		streamSize += riga.length()+2;
	}

	/**
	 * Null until generaClasse runs; each run replaces it with a new Vector of the items drawn.
	 */
	public Vector getPageContent() {
		return pageContent;
	}
}

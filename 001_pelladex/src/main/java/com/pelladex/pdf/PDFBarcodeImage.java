/*
 * Renders a barcode as a JPEG image object inside the PDF. XML supplies the value, symbology and
 * bar height. At generation time init has iText draw the code as an AWT image, and toJpegBytes
 * encodes it and records its pixel size. generaClasse then writes a DCT-filtered image dictionary
 * followed by the raw JPEG bytes. The bytes are cached in imageContent, and any rendering failure
 * yields null, which leaves the object empty.
 */
package com.pelladex.pdf;

import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.Barcode39;
import com.itextpdf.text.pdf.BarcodeCodabar;
import com.itextpdf.text.pdf.BarcodeDatamatrix;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BarcodeInter25;
import com.itextpdf.text.pdf.BarcodePDF417;
import com.itextpdf.text.pdf.BarcodePostnet;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFBarcodeImage extends PDFImage
{
	public enum BarcodeType {CODABAR,CODE128,CODE128_RAW,CODE128_UCC,EAN13,EAN8,PLANET,POSTNET,SUPP2,SUPP5,UPCA,UPCE, INTER25,BC3OF9,DATAMATRIX,PDF417}
		
	private String barcode = null;
	private BarcodeType type = null;
	private float barHeight = 0;
	
	public PDFBarcodeImage(PDFFactory inner)
	{
		super(inner);
	}
	
	/**
	 * Replaces any $VALUE$ placeholder in the configured text with the substitution value when one
	 * is set; otherwise the text is returned as is.
	 */
	public String getBarcode()
	{
		if (this.getSostValue() != null)
		{
			return barcode.replaceAll("\\$VALUE\\$", getSostValue());
		} 
		else
		{
			return barcode;
		}
	}
	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}
	@Override
	protected void generaClasse()
	{
		this.setLength(0); 
		
		// Rendering must run first, because it sets the height and width written below; a null
		// result leaves the object with no content at all.
		if (init() == null) return ;
		
		this.scrivoRiga(this.getClassNum()+" 0 obj"); 
		this.scrivoRiga("<<");
		this.scrivoRiga("/BitsPerComponent 8");
		this.scrivoRiga("/ColorSpace /DeviceRGB");
		this.scrivoRiga("/Filter /DCTDecode");
		this.scrivoRiga("/Height " + this.getHeight());
		this.scrivoRiga("/Width " + this.getWidth());
		// The stream length is given by reference to a separate object rather than inline.
		this.scrivoRiga("/Length " + this.getStreamLength().getClassNum() + " 0 R");
		this.scrivoRiga("/Type /XObject");
		this.scrivoRiga("/Subtype /Image");
		this.scrivoRiga(">>");
		this.scrivoRiga("stream");
		// The cached JPEG bytes are written raw, without a line ending, so "endstream" follows
		// directly after them.
		this.scrivoRiga(init());
		this.scrivoRiga("endstream");
		this.scrivoRiga("endobj");
	}

	@Override
	public void propertyFromXML(Node n)
	{
		NodeList nl = n.getChildNodes();
		

		for (int ii = 0 ; ii < nl.getLength() ; ii++)
		{
			Node nn = nl.item(ii);
			
			if (nn.getNodeName().equals("value"))
			{
				// An empty value element yields a null barcode, which renders nothing.
				this.setBarcode(nn.getFirstChild() != null ? nn.getFirstChild().getNodeValue() : null);
			} else
			if (nn.getNodeName().equals("type"))
			{
				// The type text must match an enum constant exactly, or valueOf throws.
				this.setType(nn.getFirstChild().getNodeValue());
			} else
			if (nn.getNodeName().equals("barHeight"))
			{
				this.setBarHeight(Float.parseFloat(nn.getFirstChild().getNodeValue()));
			} else
			if (nn.getNodeName().equals("color"))
			{
				// Color and size are rejected because the image is always black on white and its
				// dimensions come from the rendered barcode.
				throw new RuntimeException("Impossibile indicare il colore di un barcode");
			} else
			if (nn.getNodeName().equals("height"))
			{
				throw new RuntimeException("Impossibile indicare le dimensioni di un barcode");
			} else
			if (nn.getNodeName().equals("width"))
			{
				throw new RuntimeException("Impossibile indicare le dimensioni di un barcode");
			}
		}
		// The parent handles the remaining common image properties after these.
		super.propertyFromXML(n);
	}

	private byte[] init()
	{
		if (getBarcode() == null || getBarcode().trim().isEmpty())
			
		{
			this.imageContent = null;
			return null;
		}
		
		// Once a barcode is rendered, later changes to its value or type have no effect until
		// imageContent is cleared.
		if (this.imageContent != null) return this.imageContent;
		
		try
		{
			Barcode suca = null;
			
			BarcodeEAN eanc = null;
			
			BarcodeDatamatrix data = null;
			
			BarcodeInter25 inter = null;
			
			BarcodePDF417 pdf   = null;
			
			// Only one holder ends up non-null, and it selects the rendering branch below. If the
			// type was never set, the switch throws, and the catch turns that into null.
			switch (this.getType())
			{
				case CODABAR : suca = new BarcodeCodabar(); break;
				case CODE128 : suca = new Barcode128(); suca.setCodeType(Barcode.CODE128);break;
				case CODE128_RAW : suca = new Barcode128(); suca.setCodeType(Barcode.CODE128_RAW); break;
				case CODE128_UCC : suca = new Barcode128(); suca.setCodeType(Barcode.CODE128_UCC); break;
				case EAN13 	: eanc = new BarcodeEAN(); eanc.setCodeType(Barcode.EAN13); break;
				case EAN8 	: eanc = new BarcodeEAN(); eanc.setCodeType(Barcode.EAN8); break;
				case PLANET	: suca = new BarcodePostnet(); suca.setCodeType(Barcode.PLANET); break;
				case POSTNET : suca = new BarcodePostnet(); suca.setCodeType(Barcode.POSTNET); break;
				case SUPP2 	: eanc = new BarcodeEAN(); eanc.setCodeType(Barcode.SUPP2); break;
				case SUPP5 	: eanc = new BarcodeEAN(); eanc.setCodeType(Barcode.SUPP5); break;
				case UPCA 	: eanc = new BarcodeEAN(); eanc.setCodeType(Barcode.UPCA); break;
				case UPCE 	: eanc = new BarcodeEAN(); eanc.setCodeType(Barcode.UPCE); break;
				case INTER25 : inter = new BarcodeInter25(); break;
				case BC3OF9 : suca = new Barcode39(); break;
				case DATAMATRIX : data = new BarcodeDatamatrix(); break;
				case PDF417	: pdf = new BarcodePDF417(); break;
				default 		: break;
			}

			if (suca != null)
			{
				suca.setCode(getBarcode());

				// A bar height of zero or less keeps the library default.
				if (this.getBarHeight() > 0) suca.setBarHeight(this.getBarHeight());
				this.imageContent = toJpegBytes(suca.createAwtImage(Color.BLACK, Color.WHITE));
			} else
			if (eanc != null)
			{
				// The value is expected without its check digit. For EAN13, "400638133393" weighs
				// to 89, so the check digit is 1 and the encoded code is "4006381333931".
				int parity = BarcodeEAN.calculateEANParity(getBarcode());

				if (this.getBarHeight() > 0) eanc.setBarHeight(this.getBarHeight());

				eanc.setCode(getBarcode() + Integer.toString(parity));
				this.imageContent = toJpegBytes(eanc.createAwtImage(Color.BLACK, Color.WHITE));
			} else
			if (data != null)
			{
				try
				{
					// A non-zero result from generate means encoding failed.
					if (data.generate(getBarcode()) == 0)
					{
						this.imageContent = toJpegBytes(data.createAwtImage(Color.black, Color.white));
					} else
					{
						throw new RuntimeException ("Errore creando il barcode datamatrix");
					}
				} 
				catch (UnsupportedEncodingException e)
				{
					throw new RuntimeException(e);
				}
			} else
			if (inter != null)
			{
				inter.setCode(getBarcode());
				if (this.getBarHeight() > 0) inter.setBarHeight(this.getBarHeight());
				this.imageContent = toJpegBytes(inter.createAwtImage(Color.BLACK, Color.WHITE));
			} else
			if (pdf != null)
			{
				pdf.setText(getBarcode());
				this.imageContent = toJpegBytes(pdf.createAwtImage(Color.BLACK, Color.WHITE));
			} else
			{
				throw new RuntimeException("Impossibile generare un barcode, tipo errato");
			}
			return this.imageContent;
		}
		catch (Exception e)
		{
			System.out.println("Errore in fase di generazione barcode");
			e.printStackTrace();
			return null;
		}
	}

	private byte[] toJpegBytes(Image image)
	{

		// Records the pixel size as a side effect; the dictionary reads it back.
		this.setHeight(image.getHeight(null));
		this.setWidth(image.getWidth(null));
		
		BufferedImage bi;
		
		// JPEG has no alpha channel, so the image is copied onto an opaque buffer before encoding,
		// matching the 8-bit RGB DCT dictionary.
		bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_BGR);
		
		bi.getGraphics().drawImage(image, 0, 0, null);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try
		{
			ImageIO.write(bi, "jpg", baos);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return baos.toByteArray();
	}

	public BarcodeType getType()
	{
		return type;
	}

	public void setType(String type)
	{
		// Throws IllegalArgumentException for an unknown name and NullPointerException for null.
		this.type = BarcodeType.valueOf(type);
	}

	public float getBarHeight()
	{
		return barHeight;
	}

	public void setBarHeight(float barHeight)
	{
		this.barHeight = barHeight;
	}


}

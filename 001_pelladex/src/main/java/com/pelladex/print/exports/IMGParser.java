/*
 * Turns an IBM i spooled file into image files and PDFs. getTIF asks the spooled file for a
 * transform chosen by a workstation customization object. For TIFF it produces one stream repaired
 * by FixTiff.fixIFD; otherwise it writes the output page by page as numbered files, and when there
 * are several TIFF pages, mergeTiffs merges them. getPDFE calls getTIF for TIFF and falls back to
 * GIF when that throws. It then lays every page onto an A4 PDF with iText and deletes the image
 * files. getPDFFromImages builds a PDF from SWT ImageData by way of a temporary PNG. All three
 * public methods pass any Throwable to sneakyThrow.
 */
package com.pelladex.print.exports;

import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.PrintObjectPageInputStream;
import com.ibm.as400.access.PrintObjectTransformedInputStream;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.codec.GifImage;
import com.itextpdf.text.pdf.codec.TiffImage;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.pelladex.pdf.enumerations.PrintImageType;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public class IMGParser {
	
	private static final long VERSION=1;

	public static File[] getPDFE(SpooledFile pSpooledFile, File pOutputFile) {

		try {
			boolean problem = false;

			// TEMP
			File file = new File(pOutputFile.getCanonicalPath() + ".tif.tmp");
			// The intermediate image path is the PDF path plus ".tif.tmp", and any file already
			// there is removed first.
			if (file.exists()) {
				file.delete();
			}

			File[] images = null;
			// Any exception from the TIFF transform switches to GIF output and sets problem, which
			// picks the GIF drawing branch below; an exception from the GIF attempt leaves the
			// method.
			try {
				images = IMGParser.getTIF(pSpooledFile, file, PrintImageType.TIFF);
			} catch (Exception e1) {
				images = IMGParser.getTIF(pSpooledFile, file, PrintImageType.GIF);
				problem = true;
			}

			Document document = new Document(PageSize.A4, 1, 1, 1, 1);

			
			
			// The full A4 size read here is the bound every image is scaled to.
			Rectangle currentPageSize = document.getPageSize();
			float fWidth = currentPageSize.getWidth();
			float fHeight = currentPageSize.getHeight();

			
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pOutputFile));
			document.open();

			PdfContentByte currentPdfContent = writer.getDirectContent();
			
			for(File octetsImg : images) {
				
				if (problem) {

					Image image = null;

					// Each GIF file holds a single page, so only frame 1 is drawn.
					image = new GifImage(octetsImg.getPath()).getImage(1);

					if (image != null) {
						// Images are only scaled down, keeping their aspect ratio, and are pinned
						// to the top-left corner, because PDF y runs up from the bottom: y equals
						// the page height minus the scaled height.
						if (image.getScaledWidth() > fWidth || image.getScaledHeight() > fHeight) {
							image.scaleToFit(fWidth, fHeight);
						}

						image.setAbsolutePosition(0.0F, (fHeight - image.getScaledHeight()));

						document.add(new Paragraph());
						currentPdfContent.addImage(image);
						document.newPage();
					}
				} else {
					
					RandomAccessSourceFactory ras = new RandomAccessSourceFactory();
					RandomAccessFileOrArray ra = null;
					int pages = 0;

					// First get RandomAccessFileOrArray for input file
					ra = new RandomAccessFileOrArray(ras.createSource(octetsImg.toURI().toURL()));

					// Get number of pages in TIFF file
					pages = TiffImage.getNumberOfPages(ra);

					// For each page create image from TIFF file and write it
					// into output streams
					for (int i = 0; i < pages; i++) {

						// Create image form TIFF files
						Image image = TiffImage.getTiffImage(ra, i + 1);
						if (image != null) {

							// Pages wider than they are tall are turned -90 degrees before the fit
							// check.
							if (image.getScaledWidth() > image.getScaledHeight()) {
								image.setRotationDegrees(-90.0F);
							}

							if (image.getScaledWidth() > fWidth || image.getScaledHeight() > fHeight) {
								image.scaleToFit(fWidth, fHeight);
							}

							image.setAbsolutePosition(0.0F, (fHeight - image.getScaledHeight()));

							document.add(new Paragraph());
							currentPdfContent.addImage(image);
							document.newPage();
						}
					}
					ra.close();
				}

			}
			
			document.close();


			
			// The image files, including the single TIFF from getTIF, are deleted only after the
			// PDF is closed; an earlier exception leaves them on disk.
			for(File octetsImg : images) {
				if (octetsImg!=null) 
					octetsImg.delete();
			}



			File[] pdfArray = new File[1];
			pdfArray[0] = pOutputFile;

			return pdfArray;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Generate a PDF doc from a list of images
	 * 
	 * @param pOutFileName
	 *            - the name of the PDF file
	 * @param pImages
	 *            - the image list
	 * @return array containing the PDF file
	 */
	public static File[] getPDFFromImages(String pOutFileName, List<ImageData> pImages) {

		try {
			String sTempPath = System.getProperty("java.io.tmpdir");

			File pdfFile = new File(pOutFileName);
			if (pdfFile.exists())
				pdfFile.delete();

			// Create document without any settings.
			Document document = null;

			
			float fWidth=0;
			float fHeight=0;
			
			PdfContentByte currentPdfContent=null;
			
			// Null entries are skipped. Every image goes through the same imgtmp.png in the temp
			// directory: SWT writes it, iText reads it back, and the file is deleted once the
			// image is added.
			for(ImageData currentImageData : pImages) {
				if (currentImageData==null) continue;
				
				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] {currentImageData};
				File currentPng = new File(sTempPath + File.separator + "imgtmp.png");
				FileOutputStream pngOut = new FileOutputStream(currentPng);
				try {
					loader.save(pngOut, SWT.IMAGE_PNG);
				} finally {
					pngOut.close();
				}

				Image image = null;

				image = Image.getInstance(currentPng.getCanonicalPath());
				
				if (image!=null) {
					// The first image creates the document, so its orientation fixes every page. A
					// height/width ratio below 1 (800 wide by 600 high gives 0.75) selects rotated
					// A4. If no image is added, document stays null and close() below throws a
					// NullPointerException.
					if (document == null) {

						boolean portrait=true;
						float iRatio = (image.getScaledHeight()/image.getScaledWidth());
						if (iRatio < 1) portrait=false;
						
						

						document = new Document((portrait?PageSize.A4:PageSize.A4.rotate()), 5, 5, 5, 5);

						
						
						Rectangle currentPageSize = document.getPageSize();
						fWidth = currentPageSize.getWidth();
						fHeight = currentPageSize.getHeight();

						
						PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
						document.open();

						currentPdfContent = writer.getDirectContent();
					}
					
					if (image.getScaledWidth() > fWidth || image.getScaledHeight() > fHeight) {
						image.scaleToFit(fWidth, fHeight);
					}

					// The point (10, 10) is measured from the bottom-left corner of the page.
					image.setAbsolutePosition(10.0F, (10.0F));
					
					
					document.add(new Paragraph());
					currentPdfContent.addImage(image);
					document.newPage();
					
					currentPng.delete();
				}

			}
			
			
			document.close();
			
			
			File[] pdfArray = new File[1];
			pdfArray[0] = pdfFile;
			return pdfArray;
		}

		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Generate a TIFF or GIF image from the spoolfile
	 * 
	 * @param pSpooledFile
	 *            - the spoolfile
	 * @param pOutputFile
	 *            - the output file
	 * @param pImageType
	 *            - the image type to produce
	 * @return array of file containing the tiff/gif images
	 */
	public static File[] getTIF(SpooledFile pSpooledFile, File pOutputFile, PrintImageType pImageType) {
		try {
			File[] output = null;
			Vector<File> fileVector = new Vector<File>();

			int i;


			File endFile = null;
			// generate the print parameters for the transformation,
			PrintParameterList printparameters = new PrintParameterList();
			// The workstation customization object picks the output format; the three parameters
			// after it are set for every type.
			if (pImageType == PrintImageType.GIF) {
				printparameters.setParameter(PrintObject.ATTR_WORKSTATION_CUST_OBJECT, "/QSYS.LIB/QWPGIF.WSCST");
			}

			if (pImageType == PrintImageType.TIFF) {
				printparameters.setParameter(PrintObject.ATTR_WORKSTATION_CUST_OBJECT, "/QSYS.LIB/QWPTIFFG4.WSCST");
			}

			
			printparameters.setParameter(PrintObject.ATTR_MFGTYPE, "*WSCST");
			printparameters.setParameter(PrintObject.ATTR_VIEWING_FIDELITY, "*ABSOLUTE");
			printparameters.setParameter(PrintObject.ATTR_PAPER_SOURCE_1, "*A4");

			if (pImageType == PrintImageType.TIFF) {

				// For TIFF the whole transformed stream is copied into pOutputFile, its IFD chain
				// is padded by fixIFD, and that single file is returned.
				PrintObjectTransformedInputStream echoStream = pSpooledFile.getTransformedInputStream(printparameters);
				
				FileOutputStream fosMcs = new FileOutputStream(pOutputFile);
					int iToWrite=0;
					// Reads until the stream reports its end, writing only the bytes actually read.
					byte[] bytData = new byte[8192];
					while((iToWrite=echoStream.read(bytData))!=-1) {
						fosMcs.write(bytData, 0, iToWrite);
					}
				fosMcs.flush();
				fosMcs.close();

				
				FixTiff f = new FixTiff();
				
				f.fixIFD(pOutputFile);
				
				File[] retFiles = new File[1];
				retFiles[0]=pOutputFile;
				return retFiles;
			}

			PrintObjectPageInputStream jobpages = pSpooledFile.getPageInputStream(printparameters);

			// Page files share a base name. For example, getPDFE passes "X.pdf.tif.tmp"; dropping
			// four characters gives "X.pdf.tif", so the GIF pages become "X.pdf.tif.gif",
			// "X.pdf.tif1.gif", "X.pdf.tif2.gif".
			String filename = "";
			if (pImageType == PrintImageType.TIFF && jobpages.getNumberOfPages()>1) {
				filename = System.getProperty("java.io.tmpdir")
						+ File.separator
						+ new Long(new Date().getTime()).toString() + "tmpPDFTIFF";
			} else {
				// base name: the output file name without its four-character extension
				filename = pOutputFile.toString().substring(0, pOutputFile.toString().length() - 4); 
			}

	
			
			// Pages are numbered from 1. For GIF, a page whose selectPage throws is skipped. Any
			// page that selects false or reports zero available bytes throws an IOException, which
			// aborts the whole conversion.
			for (i = 1; i <= jobpages.getNumberOfPages(); i++) {
				boolean selectResult=false;
				if (pImageType==PrintImageType.GIF) {
					try {
						selectResult=jobpages.selectPage(i);
					}
					catch (Exception e) {
						continue;
					}
				}
				else {
					selectResult=jobpages.selectPage(i);
				}
				
				if (!selectResult)
					throw new IOException();

				int iAvailable=jobpages.available();
				if (iAvailable==0)
				{
					throw new IOException();
				}
			
				// The buffer is sized by available(), and each page goes to its own fresh file,
				// replacing any existing one; the files are collected in page order.
				byte bDar[] = new byte[iAvailable];
				jobpages.readNBytes(bDar, 0, iAvailable);

				StringBuffer sb;
				endFile = null;
				if ((pImageType == PrintImageType.GIF) && (i > 1)) {
					sb = new StringBuffer(filename).append(Integer.toString(i - 1)).append(".gif"); 
					endFile= new File(sb.toString());
				} else if ((pImageType == PrintImageType.TIFF) && (i > 1)) {
					sb = new StringBuffer(filename).append(Integer.toString(i - 1)).append(".tif");
					endFile= new File(sb.toString());
				} else if ((pImageType == PrintImageType.GIF) && (i == 1)) { // the first image takes the
					                                                        // destination file's base name
					sb = new StringBuffer(filename).append(".gif"); 
					endFile= new File(sb.toString());
				} else if ((pImageType == PrintImageType.TIFF) && (i == 1)) {
					sb = new StringBuffer(filename).append(".tif");
					endFile= new File(sb.toString());
				}
				fileVector.add(endFile);

				if (endFile.exists()) {
					endFile.delete();
				}
				FileOutputStream fios = new FileOutputStream(endFile);
				fios.write(bDar);
				fios.flush();

				fios.close();

				
			}

			output = new File[fileVector.size()];
			fileVector.copyInto(output);

			// Each TIFF page file goes through FixTiff.fixFile; a failure is printed and the
			// remaining files are still processed.
			if (pImageType == PrintImageType.TIFF) {
				FixTiff ift = new FixTiff();
				
				for (int iFile=0;iFile<output.length;iFile++) {
					try {
						ift.fixFile(output[iFile]);
					}
					catch (Exception e1) {
						e1.printStackTrace();
					}				
				}
			}
			
			// Several TIFF pages are merged into pOutputFile, and only that file is returned;
			// otherwise the page files themselves are returned.
			if (pImageType == PrintImageType.TIFF && output.length>1) {
				mergeTiffs(output, pOutputFile);
				File[] outputFile=new File[1];
				outputFile[0]=pOutputFile;
				return outputFile;
			}
			
			return output;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	
	}

	
	private static void mergeTiffs(File[] pTiffs, File pOutput) {

		// Creer le fichier de sortie pour les differentes pages
		// du tiff
		RenderedImage[] pages = new RenderedImage[pTiffs.length];

		// The first file is the primary JAI source and the rest become extra images, so the stored
		// TIFF keeps array order; pTiffs needs at least one entry, and pages only supplies the
		// count.
		ParameterBlock pb0 = new ParameterBlock(); 
		pb0.add(pTiffs[0].getPath());
		RenderedOp encoded = JAI.create("fileload", pb0);
	
		java.util.List<RenderedOp> extraPages = new ArrayList<RenderedOp>(pages.length-1);
		for (int i = 1; i < pages.length; i++) {	
			ParameterBlock pbi = new ParameterBlock();	
			pbi.add(pTiffs[i].getPath()); 
			extraPages.add(JAI.create("fileload", pbi));
		}
	
		TIFFEncodeParam param = new TIFFEncodeParam();
		// Every page is encoded with CCITT Group 4 compression into the single file at pOutput.
		param.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4);
		param.setExtraImages(extraPages.iterator());
		
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(encoded);
		pb.add(pOutput.getPath()).add("tiff").add(param);
		RenderedOp image = JAI.create("filestore", pb);
		// The operation's resources are released, and then the individual page files are deleted.
		image.dispose();
		
		// delete temp tiff pages
		for(int pageNum=0;pageNum<pTiffs.length;pageNum++){
			pTiffs[pageNum].delete();
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable leaves unwrapped whether it is
		// checked or not; callers write throw sneakyThrow(e) so the compiler sees the path end.
		throw (T) thrown;
	}

}

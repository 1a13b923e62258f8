/*
 * Runs one SWT print job in three steps that must come in order: init, then printPage once per
 * page, then close. init takes the process-wide lock from PrintSingleton, picks the printer,
 * builds the page image generator from the printer's height-to-width ratio and starts the job.
 * printPage gets each page image, turns it a quarter turn when its orientation differs from the
 * printer's, scales it to fit and draws it. close ends the job, runs the current display's events
 * for up to a second, disposes the printer and generator and releases the lock. The lock is a
 * ReentrantLock, so the thread that called init must also call close.
 */
package com.pelladex.pdf.printer;

import com.pelladex.pdf.printer.exceptions.GenericPrintException;
import com.pelladex.pdf.printer.exceptions.PrintCloseException;
import com.pelladex.pdf.printer.exceptions.PrintPageException;
import com.pelladex.pdf.printer.exceptions.PrintStartException;
import com.pelladex.pdf.utilities.ImagesUtility;

import java.util.Vector;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;

public class PrintManager {

	private Printer printer=null;
	private PageImageGenerator pageImageGenerator=null;

	static public final int SCALING_FACTOR = 2;

	/**
	 * pre: 'printerName' corrisponde al nome di una stampante esistente
	 * post: la stampante viene inizializzata e ne viene fatta partire la periferica
	 */
	@SneakyThrows
	public boolean init(PrinterParameters param) {
		try
		{
			// The lock stays held from here until close(). It is released early only by the two
			// catch blocks below, so an init on another thread waits until this job is finished.
			PrintSingleton.getInstance().obtainLock();

			if (param.getPrinterName() != null)
			{
				PrinterData[] printerDataList = Printer.getPrinterList();
				for(PrinterData printerData : printerDataList)
				{
					// Printer names are compared ignoring case and the first match wins. If
					// nothing matches, printer keeps its previous value, which is null on a new
					// manager, and the check below throws.
					if (printerData.name.equalsIgnoreCase(param.getPrinterName()))
					{
						printer = new Printer(printerData);
						break;
					}
				}
			}
			else
			{
				printer = new Printer(Printer.getDefaultPrinterData());
			}

			if (printer == null)
			{
				throw new PrintStartException("La stampante indicata per la stampa non esiste");
			}

			String printJobName = (param.getPrintJobName() != null) ? param.getPrintJobName() : "Vela Print";

			Rectangle printerClientArea = printer.getClientArea();
			// Height over width: a portrait client area of 4800 x 6600 gives 1.375.
			double printerAspectRatio = (double) printerClientArea.height / (double) printerClientArea.width;

			pageImageGenerator = new PageImageGenerator(printer, param, printerAspectRatio);

			printer.startJob(printJobName);
		} catch (GenericPrintException ex)
		{
			// Undoes the partial setup and frees the lock so a later init can run;
			// PrintStartException and the other GenericPrintException subtypes pass through
			// unchanged.
			disposeAfterFailedInit();
			PrintSingleton.getInstance().releaseLock();
			throw ex;
		} catch (Exception e)
		{
			disposeAfterFailedInit();
			PrintSingleton.getInstance().releaseLock();
			// Any other failure is wrapped in PrintStartException, keeping only the original
			// exception's text in the message.
			throw new PrintStartException("Errore in fase di avvio della stampa; "+e.toString());
		}
		return true;
	}

	/**
	 * Disposes each resource in its own try, so a failure on the printer still lets the generator
	 * close. It then nulls both fields.
	 */
	private void disposeAfterFailedInit() {
		try { if (printer != null) printer.dispose(); } catch (Exception e) {}
		printer = null;
		try { if (pageImageGenerator != null) pageImageGenerator.close(); } catch (Exception e) {}
		pageImageGenerator = null;
	}

	/**
	 * pre: presuppone c'era un lavoro di stampa iniziato con init()
	 * post: viene generata un'immagine della pagina e mandata in stampa;
	 * 		 restituisce i dati dell'immagine stampata
	 */
	@SneakyThrows
	public ImageData printPage(Vector printerParams) {
		try
		{
			Image img=null;
			img = pageImageGenerator.getPageImage(printerParams);
			Rectangle printerClientArea = printer.getClientArea();

			Rectangle imageSize;
			ImageData imgData;
			double minimumScale;
			boolean rotated = false;
			imgData = img.getImageData();
			imageSize = img.getBounds();
			double printerScreenAspectRatio = (double) printerClientArea.width / (double) printerClientArea.height;
			double screenAspectRatio = (double) imageSize.width / (double) imageSize.height;
			// Rotates only when one shape is landscape and the other portrait; a ratio of exactly
			// 1.0 on either side never triggers rotation.
			if ((printerScreenAspectRatio > 1.0 && screenAspectRatio < 1.0) || (printerScreenAspectRatio < 1.0 && screenAspectRatio > 1.0))
			{
				imgData = ImagesUtility.rotate(imgData, SWT.RIGHT); // turn 90 dx
				rotated = true;
			}

			// Example: client area 4800 x 6600 and image 2000 x 1400. The image is rotated, scalex
			// = 4800/1400 ≈ 3.43 and scaley = 6600/2000 = 3.3. The smaller value, 3.3, is used for
			// both axes, so the page keeps its proportions and fits.
			double scalex = (double) (rotated ? (double) printerClientArea.width / (double) imageSize.height : (double) printerClientArea.width / (double) imageSize.width);
			double scaley = (double) (rotated ? (double) printerClientArea.height / (double) imageSize.width : (double) printerClientArea.height / (double) imageSize.height);
			minimumScale = (double) Math.min(scalex, scaley);
			
			// Built from the possibly rotated data, so its bounds already have width and height
			// swapped to match the scales above.
			Image finalImage = new Image(pageImageGenerator.getDevice(), imgData);

			printer.startPage();
			GC gc = new GC(printer);
			// Drawn at the client area's origin with the single minimum scale. In the example the
			// rotated 1400 x 2000 image becomes 4620 x 6600.
			gc.drawImage(finalImage, 0, 0, finalImage.getBounds().width, finalImage.getBounds().height, printerClientArea.x, printerClientArea.y, (int)(finalImage.getBounds().width*minimumScale), (int)(finalImage.getBounds().height*minimumScale));
			printer.endPage();
			// The returned data is the rotated but unscaled image, not the scaled copy sent to the
			// printer.
			ImageData resultImg = finalImage.getImageData();
			finalImage.dispose();
			img.dispose();
			gc.dispose();
			System.gc();
			
			return resultImg;
		}
		catch (GenericPrintException ex)
		{
			// The job is cancelled as a best effort. The printer, generator and lock are still
			// held until close() is called.
			try {printer.cancelJob();} catch (Exception e) {}
			throw ex;
		}
		catch (Exception e)
		{
			try {printer.cancelJob();} catch (Exception ex) {}
			throw new PrintPageException("Errore in fase di stampa della pagina: "+e.toString());
		}
	}

	@SneakyThrows
	public boolean close() {
		// Without a printer, for example when init never succeeded, close returns false and does
		// not touch the lock.
		if (printer == null) {return false;}
		try
		{
			printer.endJob();
			// Con GTK il lavoro arriva al sistema di stampa dal ciclo eventi del display del
			// generatore di pagine: lo si fa girare prima di chiuderlo
			Display display = Display.getCurrent();
			// Waits up to 1000 ms. readAndDispatch returns false when no event is pending, and the
			// 10 ms sleep then stops the loop from spinning. When the caller is not a UI thread,
			// the display is null and the loop is skipped.
			long end = System.currentTimeMillis() + 1000;
			while (display != null && System.currentTimeMillis() < end)
				if (!display.readAndDispatch())
					Thread.sleep(10);
		} catch (Exception e)
		{
			throw new PrintCloseException("Errore in fase di chiusura lavoro di stampa: "+e.toString());
		} finally
		{
			// Runs even when endJob fails. Errors from dispose are swallowed, so the lock release
			// and generator close below still happen.
			try
			{
				printer.dispose();
				printer = null;
				System.gc();
			} catch (Exception e)
			{
				
			}
			PrintSingleton.getInstance().releaseLock();
			if (pageImageGenerator != null)
			{
				pageImageGenerator.close();
				pageImageGenerator = null;
			}
		}
		return true;
	}
}

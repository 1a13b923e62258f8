/*
 * STAND-IN for BIRT's SWT device renderer ("dv.SWT", plug-in org.eclipse.birt.chart.device.swt), which
 * no Maven registry serves. BIRT's chart engine run standalone (PluginSettings) creates the device
 * "dv.SWT" by this class name. This renderer hands the drawing on to BIRT's PNG image device
 * ("dv.PNG", PngRendererImpl): the chart is drawn on an image, which after() draws on the SWT GC given
 * as the graphics context ("device.output.context"), at the GC's origin.
 */
package org.eclipse.birt.chart.device.swt;

import java.awt.image.BufferedImage;

import org.eclipse.birt.chart.device.image.PngRendererImpl;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public class SwtRendererImpl extends PngRendererImpl {

	/** The SWT graphics context the chart is drawn on */
	private GC gc = null;

	@Override
	public void setProperty(String key, Object value) {
		// The SWT GC is kept here; the image device draws on its own image
		if (GRAPHICS_CONTEXT.equals(key) && value instanceof GC) {
			gc = (GC) value;
			return;
		}
		super.setProperty(key, value);
	}

	@Override
	public void after() throws ChartException {
		if (gc == null || !(_img instanceof BufferedImage)) {
			super.after();
			return;
		}
		BufferedImage awt = (BufferedImage) _img;
		int w = awt.getWidth();
		int h = awt.getHeight();
		ImageData data = new ImageData(w, h, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		int[] row = new int[w];
		byte[] alpha = new byte[w];
		for (int y = 0; y < h; y++) {
			awt.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				alpha[x] = (byte) (row[x] >>> 24);
				row[x] &= 0xFFFFFF;
			}
			data.setPixels(0, y, w, row, 0);
			data.setAlphas(0, y, w, alpha, 0);
		}
		Image image = new Image(gc.getDevice(), data);
		try {
			gc.drawImage(image, 0, 0);
		} finally {
			image.dispose();
		}
	}
}

/*
 * Stand-in for javax.media.jai.RenderedOp (see JAI in this folder): the image an operation gave.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;

/**
 * Not a RenderedImage, unlike JAI's RenderedOp.
 */
public class RenderedOp {

	private RenderedImage image;

	RenderedOp(RenderedImage image) {
		this.image = image;
	}

	RenderedImage getImage() {
		return image;
	}

	public void dispose() {
		image = null;
	}
}

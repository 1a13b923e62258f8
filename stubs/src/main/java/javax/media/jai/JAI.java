/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves.
 * Only what IMGParser.mergeTiffs calls: "fileload" reads an image file, "filestore" writes the source
 * image and the TIFFEncodeParam's extra images as one multipage TIFF. Hands on to javax.imageio
 * (the JDK's TIFF plug-in, with jai-imageio-core's readers on the class path).
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.sun.media.jai.codec.TIFFEncodeParam;

public class JAI {

	public static RenderedOp create(String operation, ParameterBlock pb) {
		try {
			if ("fileload".equalsIgnoreCase(operation))
				return new RenderedOp(ImageIO.read(new File((String) pb.getObjectParameter(0))));
			if ("filestore".equalsIgnoreCase(operation)) {
				RenderedImage source = ((RenderedOp) pb.getSource(0)).getImage();
				store(source, new File((String) pb.getObjectParameter(0)), (String) pb.getObjectParameter(1),
						(TIFFEncodeParam) pb.getObjectParameter(2));
				return new RenderedOp(source);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		throw new IllegalArgumentException("JAI operation not available: " + operation);
	}

	private static void store(RenderedImage first, File file, String format, TIFFEncodeParam param) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		// Only Group 4 is passed on, and any other value keeps the writer's default, where JAI
		// uses the compression that was set.
		if (param != null && param.getCompression() == TIFFEncodeParam.COMPRESSION_GROUP4) {
			wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionType("CCITT T.6");
		}
		file.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(first, null, null), wp);
			Iterator<?> extra = param == null ? null : param.getExtraImages();
			while (extra != null && extra.hasNext())
				writer.writeToSequence(new IIOImage(((RenderedOp) extra.next()).getImage(), null, null), wp);
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
	}
}

/*
 * Renders text as a QR code image. ZXing encodes the text into a bit matrix using the caller's
 * hints, then turns that matrix into a BufferedImage with set modules black and clear ones white.
 */
package com.pelladex.pdf;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

public class QRCodeHelper {

	public static BufferedImage generateQRCodeImage(final String barcodeText, final int width, final int height
			                                       ,final Map<EncodeHintType, Object> parms) throws Exception {
        final QRCodeWriter qrCodeWriter = new QRCodeWriter();
        final int onColor = Color.BLACK.getRGB();
        final int offColor = Color.WHITE.getRGB();
        final MatrixToImageConfig config = new MatrixToImageConfig(onColor, offColor);
        // Width and height are minimum pixel sizes. ZXing returns a larger matrix when the code
        // needs more modules than fit.
        final BitMatrix bitMatrix = qrCodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height, parms);
        return MatrixToImageWriter.toBufferedImage(bitMatrix, config);
    }
}

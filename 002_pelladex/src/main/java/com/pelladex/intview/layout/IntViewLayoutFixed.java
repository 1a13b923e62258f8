package com.pelladex.intview.layout;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.video.VideoData;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;

public class IntViewLayoutFixed extends IntViewLayout {

	/**
	 * Construtor: a fonte do vídeo é derivada da fonte padrão do composite.
	 *
	 * @param r      número de linhas
	 * @param c      número de colunas
	 * @param oRows  offset para a coordenada em altura
	 * @param oCols  offset para a coordenada em largura
	 * @param mFont  fonte a ser utilizada nos controles
	 */
	public IntViewLayoutFixed(int r, int c, int oRows, int oCols, Font mFont) {
		super(r, c, oRows, oCols, mFont);
	}

	/**
	 * Unlike the base version, the video font is built from the composite's own default font, so
	 * the font passed to the constructor is not used to size the video.
	 */
	@Override
	void initialize(Composite parent) {
		forceRebuild = false;
		dftFont = parent.getFont();
		fontData = new VideoData(rows, cols, oRows, oCols);
		String fontName = dftFont.getFontData()[0].getName();
		int height = dftFont.getFontData()[0].getHeight();
		int fStyle = dftFont.getFontData()[0].getStyle();

		FontData nFontData = new FontData(fontName, height, fStyle);

		// Same name, height and style as the composite font, fetched through VideoBuilder.
		final Font font = VideoBuilder.getFont(parent.getDisplay(), nFontData);
		fontData.init(parent, font);
		parent.setFont(fontData.getFont());

		actFont = fontData.getFont();
	}
}

/*
 * Paint listener that draws the owner's faint logo image at the tree's top-left corner on every
 * repaint.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

class ShowSWTUI$1 implements PaintListener {
	private ShowSWTUI owner;

	ShowSWTUI$1(ShowSWTUI owner) {
		this.owner = owner;
	}

	public void paintControl(PaintEvent e) {
		e.gc.drawImage(owner.logoImage, 0, 0);
	}
}

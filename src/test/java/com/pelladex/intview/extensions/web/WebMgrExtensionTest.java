package com.pelladex.intview.extensions.web;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

import com.pelladex.intview.commons.Messages;

/** The web client's function-key bar, on the main tool bar and on the window's: each bar lays out its own keys. */
class WebMgrExtensionTest {

	static long keys(ToolBar bar, String text) {
		return Arrays.stream(bar.getItems()).filter(i -> text.equals(i.getText())).count();
	}

	@Test
	void eachToolBarHasItsOwnKeys() {
		Display display = new Display();
		try {
			Shell shell = new Shell(display);
			ToolBar main = new ToolBar(shell, SWT.FLAT), window = new ToolBar(shell, SWT.FLAT);
			// the keys are laid out on a bar that holds a control
			new ToolItem(main, SWT.SEPARATOR).setControl(new org.eclipse.swt.widgets.Label(main, SWT.NONE));
			new ToolItem(window, SWT.SEPARATOR).setControl(new org.eclipse.swt.widgets.Label(window, SWT.NONE));
			shell.setSize(1200, 200);
			shell.open();
			new WebMgrExtension().loadHooks(main, window, null);
			main.setSize(1000, 30);
			window.setSize(1000, 30);
			while (display.readAndDispatch()) ;
			String f3 = Messages.getString("text.extensions.web.F3");
			assertEquals(1, keys(main, f3));
			assertEquals(1, keys(window, f3));
		} finally {
			display.dispose();
		}
	}
}

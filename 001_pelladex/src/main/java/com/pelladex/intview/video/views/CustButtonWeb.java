/*
 * Button that fills its canvas with a native SWT push button through FillLayout and forwards text
 * and selection-listener calls straight to it, so listeners receive the inner button's own
 * SelectionEvents. A dispose listener disposes the inner button if it still exists.
 */
package com.pelladex.intview.video.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * BUTTON DELEGATING TO AN SWT PUSH BUTTON
 */
public class CustButtonWeb extends CustButtonBase {

	/**
	 * Created in initialize and never reassigned; every delegating method relies on it being
	 * non-null.
	 */
	Button button = null;
	
	public CustButtonWeb(Composite parent, int style) {

		super(parent, style);
		initialize();
	}

	private void initialize() {

		// FillLayout makes the inner button cover the whole canvas.
		this.setLayout(new FillLayout());
		
		
		this.button = new Button(this, SWT.PUSH);
		
		this.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {

				// Exceptions raised while disposing the inner button are swallowed so that
				// disposal of this canvas goes on.
				try {
					if (button == null) {
						return;
					}
					
					if (!button.isDisposed()) {
						button.dispose();
					}
				} catch (Exception e2) {
					// do nothing
				}
				
			}
		});
		
	}

	@Override
	public void addSelectionListener(SelectionListener listener) {
		this.button.addSelectionListener(listener);
		
	}

	@Override
	public String getText() {
		
		return this.button.getText();
	}

	@Override
	public void removeSelectionListener(SelectionListener listener) {
		this.button.removeSelectionListener(listener);
		
	}

	@Override
	public void setText(String value) {
		this.button.setText(value);
		
	}

	
	
	
	
}

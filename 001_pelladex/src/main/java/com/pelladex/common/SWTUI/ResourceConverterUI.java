/*
 * Opens a standalone window with a field for a resource file path and a Converti button, which
 * ResourceConverterUI$ButtonHandler handles. The constructor does all the work: it creates the
 * Display and the shell, runs the event loop until the shell is disposed, and then disposes the
 * Display, so main blocks for the whole session.
 */
package com.pelladex.common.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ResourceConverterUI {
	/*
	 * Componenti UI
	 */
	private Label fileLabel = null;
	/**
	 * Package-private, like shell, so the button handler can read the path and close the window.
	 */
	Text fileText = null;
	private Button convertButton = null;
	private static final long serialVersionUID = 1L;
	/**
	 * Read only when the shell is sized during construction, so changes made later have no effect
	 * on an open window.
	 */
	public static int WIDTH = 500;
	public static int HEIGHT = 100;
	Shell shell = null;
	private Display display = null;
	
	public static void main(String[] args) {
		new ResourceConverterUI();
	}
	
	public ResourceConverterUI() {
		buildWindow();
	}
	
	private void buildWindow() {
		Display.setAppName("Vela Key Manager");
		display = new Display();
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shell.setText("Conversione files risorse");
		shell.setSize(WIDTH, HEIGHT);
		createWidgets();
		// Apre la finestra
		shell.open();
		// Attende la fine della sessione (shell disposed)
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	private void createWidgets() {
		/*
		 * Layout shell
		 */
		shell.setLayout(null);
		/*
		 * Label e text file
		 */
		fileLabel = new Label(shell, SWT.NONE);
		fileLabel.setBounds(10, 10, 90, 20);
		fileLabel.setText("File risorsa");
		fileText = new Text(shell, SWT.NONE);
		fileText.setText("");
		fileText.setBounds(100, 10, 240, 20);
		convertButton = new Button(shell, SWT.PUSH);
		convertButton.setText("Converti");
		convertButton.addSelectionListener(new ResourceConverterUI$ButtonHandler(this));
		convertButton.setBounds(400, 10, 60, 20);
	}
	
	@Override
	public void finalize() {
		try {
			if (shell != null && !shell.isDisposed()) {
				shell.dispose();
			}
			super.finalize();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/*
	 * Rilancia l'eccezione senza doverla dichiarare
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Opens a standalone window for entering an expiry day, month and year, a serial and a product
 * choice, and shows the generated key. The constructor builds every widget at fixed pixel bounds,
 * attaches a KeyGeneratorUI$ButtonHandler, and then runs the event loop until the window closes
 * before disposing the Display. Creating an instance therefore blocks, and main only constructs
 * one. The fields the handler reads or writes are package-private. createControls and buildWindow
 * repeat the same widget setup: the first on an existing shell, the second also creating the
 * display and shell.
 */
package com.pelladex.common.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <br>Description: Classe per la generazione della chiave</br>
 */
public class KeyGeneratorUI {
	
	private Label dayLabel = null;
	private Label monthLabel = null;
	private Label yearLabel = null;
	private Label serialLabel = null;
	private Label noteLabel = null;
	/**
	 * These package-private fields are read directly by the handler.
	 */
	Text dayText = null;
	Text monthText = null;
	Text yearText = null;
	Text serialText = null;	
	
	private Label keyLabel = null;
	Text keyText = null;	
	
	private Button generateButton = null;

	private Button extenderButton = null;

	/**
	 * The handler reads only this radio. When neither radio is selected, the key is generated as
	 * if the other option were chosen.
	 */
	Button printButton = null;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These are public and not final, so a change made before construction alters the window size.
	 */
	public static int WIDTH = 500;
	public static int HEIGHT = 400;
		
	Shell shell = null;
	private Display display = null;
	
	/** <br>Description: apre la finestra di generazione della chiave</br>
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Returns only after the window is closed and the display disposed.
		new KeyGeneratorUI();
	}
	    
	public KeyGeneratorUI() {		
		// Set before the Display is created so that the name applies to it.
		Display.setAppName( "Vela Key Manager"); 
		display = new Display();
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shell.setText( "Vela Key Manager" );
		shell.setSize(WIDTH, HEIGHT); 
		
		
		// With no layout, the setBounds calls below alone place every widget.
		shell.setLayout( null );					
		dayLabel = new Label(shell, SWT.NONE);
		monthLabel = new Label(shell, SWT.NONE);
		yearLabel = new Label(shell, SWT.NONE);
		serialLabel = new Label(shell, SWT.NONE);
		noteLabel = new Label(shell, SWT.NONE);
		
		keyLabel = new Label(shell, SWT.NONE);

		dayLabel.setBounds(10, 60, 90, 20);
		monthLabel.setBounds(10, 100, 90, 20);
		yearLabel.setBounds(10, 140, 90, 20);
		keyLabel.setBounds(10, 220, 90, 20);
		serialLabel.setBounds(10, 180, 90, 20);
		noteLabel.setBounds(210, 180, 190, 20);
		
		dayLabel.setText("Giorno scad.");
		monthLabel.setText("Mese scad.");
		yearLabel.setText("Anno scad.");
		keyLabel.setText("Chiave gen.");
		serialLabel.setText("Nr.serie I5");
		noteLabel.setText("ALLAS400 = tutti gli I5");
		
		dayText = new Text(shell, SWT.NONE);
		monthText = new Text(shell, SWT.NONE);
		yearText = new Text(shell, SWT.NONE);
		serialText =  new Text(shell, SWT.NONE);
		
		keyText =  new Text(shell, SWT.NONE);
				
		// Limits the day and month to 2 characters, the year to 4 and the serial to 8.
		dayText.setTextLimit(2); 
		monthText.setTextLimit(2); 
		yearText.setTextLimit(4); 
		serialText.setTextLimit(8); 
					
		// The fields start at 0, which parses, and the handler's lenient Calendar rolls such
		// values over into another date.
		dayText.setText("0");
		monthText.setText("0");
		yearText.setText("0");
		serialText.setText("");
		
		keyText.setText("");
		// Read-only; only the handler writes the key here.
		keyText.setEditable(false);
 
		dayText.setBounds(100, 60, 40, 20);
		monthText.setBounds(100, 100, 40, 20);
		yearText.setBounds(100, 140, 40, 20);
		serialText.setBounds(100, 180, 80, 20);
		keyText.setBounds(100, 220, 350, 20);
		
		// Both radios share the shell as parent, so SWT makes them one mutually exclusive group.
		extenderButton = new Button(shell, SWT.RADIO);
		extenderButton.setText("Vela Extender");
		
		printButton = new Button(shell, SWT.RADIO);
		printButton.setText("Vela Print");

		extenderButton.setBounds(100, 260, 140, 20);
		printButton.setBounds(100, 300, 140, 20);
				
		generateButton = new Button(shell, SWT.PUSH);
		generateButton.setText("Genera");
		generateButton.setToolTipText("Generazione chiave");
		generateButton.addSelectionListener(new KeyGeneratorUI$ButtonHandler(this));
		
		generateButton.setBounds(100, 340, 140, 20);

		shell.open();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		} 
		
		// The display is created by this class, so it is disposed here once the shell is gone.
		display.dispose();
	}
	
	/**
	 * Needs shell to exist already, and adds another handler to a new generate button on each
	 * call.
	 */
	private void createControls() {
		shell.setLayout( null );					
		dayLabel = new Label(shell, SWT.NONE);
		monthLabel = new Label(shell, SWT.NONE);
		yearLabel = new Label(shell, SWT.NONE);
		serialLabel = new Label(shell, SWT.NONE);
		noteLabel = new Label(shell, SWT.NONE);
		
		keyLabel = new Label(shell, SWT.NONE);

		dayLabel.setBounds(10, 60, 90, 20);
		monthLabel.setBounds(10, 100, 90, 20);
		yearLabel.setBounds(10, 140, 90, 20);
		keyLabel.setBounds(10, 220, 90, 20);
		serialLabel.setBounds(10, 180, 90, 20);
		noteLabel.setBounds(210, 180, 190, 20);
		
		dayLabel.setText("Giorno scad.");
		monthLabel.setText("Mese scad.");
		yearLabel.setText("Anno scad.");
		keyLabel.setText("Chiave gen.");
		serialLabel.setText("Nr.serie I5");
		noteLabel.setText("ALLAS400 = tutti gli I5");
		
		dayText = new Text(shell, SWT.NONE);
		monthText = new Text(shell, SWT.NONE);
		yearText = new Text(shell, SWT.NONE);
		serialText =  new Text(shell, SWT.NONE);
		
		keyText =  new Text(shell, SWT.NONE);
				
		dayText.setTextLimit(2); 
		monthText.setTextLimit(2); 
		yearText.setTextLimit(4); 
		serialText.setTextLimit(8); 
					
		dayText.setText("0");
		monthText.setText("0");
		yearText.setText("0");
		serialText.setText("");
		
		keyText.setText("");
		keyText.setEditable(false);
 
		dayText.setBounds(100, 60, 40, 20);
		monthText.setBounds(100, 100, 40, 20);
		yearText.setBounds(100, 140, 40, 20);
		serialText.setBounds(100, 180, 80, 20);
		keyText.setBounds(100, 220, 350, 20);
		
		extenderButton = new Button(shell, SWT.RADIO);
		extenderButton.setText("Vela Extender");
		
		printButton = new Button(shell, SWT.RADIO);
		printButton.setText("Vela Print");

		extenderButton.setBounds(100, 260, 140, 20);
		printButton.setBounds(100, 300, 140, 20);
				
		generateButton = new Button(shell, SWT.PUSH);
		generateButton.setText("Genera");
		generateButton.setToolTipText("Generazione chiave");
		generateButton.addSelectionListener(new KeyGeneratorUI$ButtonHandler(this));
		generateButton.setBounds(100, 340, 140, 20);
}
	
	/**
	 * Disposes the shell if it is still open when the object is collected.
	 */
	@Override
	public void finalize() throws Throwable {
		if ( shell != null && !shell.isDisposed() ) shell.dispose();
		super.finalize();
	}
	
	/**
	 * Creates the display and shell, lays out the same widgets and opens the shell, but runs no
	 * event loop. A caller must dispatch events and dispose the display.
	 */
	private void buildWindow() {
		Display.setAppName( "Vela Key Manager"); 
		display = new Display();
		shell = new Shell( display, SWT.TITLE | SWT.CLOSE | SWT.MIN );
		shell.setText( "Vela Key Manager" );
		shell.setSize(WIDTH, HEIGHT); 
		
		shell.setLayout( null );					
		dayLabel = new Label(shell, SWT.NONE);
		monthLabel = new Label(shell, SWT.NONE);
		yearLabel = new Label(shell, SWT.NONE);
		serialLabel = new Label(shell, SWT.NONE);
		noteLabel = new Label(shell, SWT.NONE);
		
		keyLabel = new Label(shell, SWT.NONE);

		dayLabel.setBounds(10, 60, 90, 20);
		monthLabel.setBounds(10, 100, 90, 20);
		yearLabel.setBounds(10, 140, 90, 20);
		keyLabel.setBounds(10, 220, 90, 20);
		serialLabel.setBounds(10, 180, 90, 20);
		noteLabel.setBounds(210, 180, 190, 20);
		
		dayLabel.setText("Giorno scad.");
		monthLabel.setText("Mese scad.");
		yearLabel.setText("Anno scad.");
		keyLabel.setText("Chiave gen.");
		serialLabel.setText("Nr.serie I5");
		noteLabel.setText("ALLAS400 = tutti gli I5");
		
		dayText = new Text(shell, SWT.NONE);
		monthText = new Text(shell, SWT.NONE);
		yearText = new Text(shell, SWT.NONE);
		serialText =  new Text(shell, SWT.NONE);
		
		keyText =  new Text(shell, SWT.NONE);
				
		dayText.setTextLimit(2); 
		monthText.setTextLimit(2); 
		yearText.setTextLimit(4); 
		serialText.setTextLimit(8); 
					
		dayText.setText("0");
		monthText.setText("0");
		yearText.setText("0");
		serialText.setText("");
		
		keyText.setText("");
		keyText.setEditable(false);
 
		dayText.setBounds(100, 60, 40, 20);
		monthText.setBounds(100, 100, 40, 20);
		yearText.setBounds(100, 140, 40, 20);
		serialText.setBounds(100, 180, 80, 20);
		keyText.setBounds(100, 220, 350, 20);
		
		extenderButton = new Button(shell, SWT.RADIO);
		extenderButton.setText("Vela Extender");
		
		printButton = new Button(shell, SWT.RADIO);
		printButton.setText("Vela Print");

		extenderButton.setBounds(100, 260, 140, 20);
		printButton.setBounds(100, 300, 140, 20);
				
		generateButton = new Button(shell, SWT.PUSH);
		generateButton.setText("Genera");
		generateButton.setToolTipText("Generazione chiave");
		generateButton.addSelectionListener(new KeyGeneratorUI$ButtonHandler(this));
		generateButton.setBounds(100, 340, 140, 20);

		shell.open();		
	}

}

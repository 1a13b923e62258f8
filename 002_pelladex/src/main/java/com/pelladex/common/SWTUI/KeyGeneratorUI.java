package com.pelladex.common.SWTUI;

import com.pelladex.common.security.KeyGenerator;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class KeyGeneratorUI { 
	private Label lgg = null;
	private Label lmm = null;
	private Label laa = null;
	private Label lsys = null;
	private Label lsys1 = null;
	private Text tgg = null;
	private Text tmm = null;
	private Text taa = null;
	private Text tsys = null;
	private Text tinc = null;
	private Label lkey = null;
	private Label linc = null;
	private Text tkey = null;
	private Button bGen = null;
	private Button bRev = null;
	private Button bExt = null;
	private Button bPrint = null;
	
	
	private static final long serialVersionUID = 1L;
	public static int WIDTH = 800;
	public static int HEIGHT = 400;
	private Shell shell  = null;
	private Display display = null;
		
	/**
	* @param args the command line arguments
	*/
	public static void main(String args[]) {
		new KeyGeneratorUI();
	}
	
	/**
	 * The constructor does not return until the window is closed, because it runs the SWT event
	 * loop itself. The display is disposed only after the shell is gone.
	 */
	public KeyGeneratorUI() {
		init();
		while(!shell.isDisposed()){  
			if(!display.readAndDispatch()){
				display.sleep();  
			}  
		}
		display.dispose();
	}
	private void loadUI() { 
		shell.setLayout(null);
		lgg = new Label(shell,SWT.NONE);
		lmm = new Label(shell,SWT.NONE);
		laa = new Label(shell,SWT.NONE);
		lsys = new Label(shell,SWT.NONE);
		linc = new Label(shell,SWT.NONE);
		lsys1 = new Label(shell,SWT.NONE);
		lkey = new Label(shell,SWT.NONE);
		
		lgg.setBounds(10, 60, 90, 20);
		lmm.setBounds(10, 100, 90, 20);
		laa.setBounds(10, 140, 90, 20);
		lkey.setBounds(10, 220, 90, 20);
		lsys.setBounds(10, 180, 90, 20);
		linc.setBounds(10, 200, 90, 20);
		lsys1.setBounds(210, 180, 190, 20);
		
		lgg.setText("Giorno scad.");
		lmm.setText("Mese scad.");
		laa.setText("Anno scad.");
		lkey.setText("Chiave gen.");
		linc.setText("Da decrip.");
		lsys.setText("Nr.serie I5");
		lsys1.setText("ALLAS400 = tutti gli I5");
			
		tgg = new Text(shell,SWT.NONE);
		tmm = new Text(shell,SWT.NONE);
		taa = new Text(shell,SWT.NONE);
		tsys = new Text(shell,SWT.NONE);
		tinc = new Text(shell,SWT.NONE);
		tkey = new Text(shell,SWT.NONE);
		
		tgg.setTextLimit(2);
		tmm.setTextLimit(2);
		taa.setTextLimit(4);
		// Eight characters matches the eight-character prefix split off at decode time.
		tsys.setTextLimit(8);
		tgg.setText("0");
		tmm.setText("0");
		taa.setText("0");
		tsys.setText("");
		tkey.setText("");
		tkey.setEditable(false);
		
		tgg.setBounds(100,60,40, 20);
		tmm.setBounds(100,100,40, 20);
		taa.setBounds(100, 140, 40, 20);
		tsys.setBounds(100, 180, 80, 20);
		tinc.setBounds(100, 200, 350, 20);
		tkey.setBounds(100, 220, 350, 20);
		
		
		bExt = new Button(shell, SWT.RADIO);
		bExt.setText("Vela Extender");
		bPrint = new Button(shell, SWT.RADIO);
		bPrint.setText("Vela Print");
		
		bExt.setBounds(100,260, 140, 20);
		bPrint.setBounds(100,300, 140, 20);
				
		bGen = new Button(shell, SWT.PUSH);
		bGen.setText("Genera");
		bGen.setToolTipText("Generazione chiave");
		bGen.addSelectionListener(new ButtonHandler());
		bGen.setBounds(100, 340, 140, 20);
		
		bRev = new Button(shell, SWT.PUSH);
		bRev.setText("Decripta");
		bRev.setToolTipText("Decripta chiave");
		bRev.addSelectionListener(new ButtonHandler());
		bRev.setBounds(310, 340, 140, 20);
		
		// These bounds override the size set in init, so the window opens at 800x600, not WIDTH x
		// HEIGHT.
		shell.setBounds(0,0,800,600); 
	}
	
	/**
	* @see java.lang.Object#finalize()
	*/
	@Override
	public void finalize() throws Throwable {
		if(shell != null && !shell.isDisposed()) {
		shell.dispose(); 
		}
		super.finalize();
	}
	private void init() {
	Display.setAppName("Vela Key Manager");
	display = new Display();
	shell = new Shell(display,SWT.TITLE |  SWT.CLOSE | SWT.MIN);
	shell.setText("Vela Key Manager");
	shell.setSize(WIDTH, HEIGHT);
	loadUI();
	shell.open();
	}
	class ButtonHandler implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {}
        public void widgetSelected(SelectionEvent e){
        		int type;
        		// When neither radio button is selected, type is 0. In that case the serial field
        		// is overwritten with the fixed all-systems value, for both Genera and Decripta.
        		if(bPrint.getSelection()){
        		type=1;	
        		}else{
        		type=0;	
        		tsys.setText("ALLAS400");
        		}
        		Calendar cal = Calendar.getInstance();
        		// Calendar months start at zero, so the month field is lowered by one: "12"
        		// becomes 11. Hour, minute, second and millisecond keep the current time from
        		// getInstance, so the key's timestamp changes from one run to the next. Calendar
        		// is lenient by default, so out-of-range values roll over rather than fail.
        		cal.set(Integer.parseInt(taa.getText()),Integer.parseInt(tmm.getText())-1 ,Integer.parseInt(tgg.getText()));
        		try{
        		if(e.getSource()==bRev){	
        		String s = KeyGenerator.decodeKey(tinc.getText(),type);
        		// The decoded text is read as eight characters of system serial followed by epoch
        		// milliseconds. Text shorter than eight characters throws here and is shown in the
        		// message box.
        		Date d = new Date(Long.parseLong(s.substring(8)));
        		tkey.setText(s.substring(0,8)+" "+ DateFormat.getDateInstance().format(d));
        		}else{
        		// The expiry is passed to KeyGenerator as epoch milliseconds written out in
        		// decimal.
        		tkey.setText( KeyGenerator.genKey(String.valueOf(cal.getTime().getTime()),tsys.getText(),type));
        	 	}
        		}catch(Exception ex){
        		MessageBox mb=new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
        		mb.setMessage(ex.toString());
        		mb.open();
        		}
        }
	} 
}

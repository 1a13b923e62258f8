/*
 * Lets a text field open a date chooser with Ctrl+Space and copies the chosen date into it. The
 * format defaults to "GGMMAA" and can be replaced by the first parameter; it is passed to the
 * chooser as given.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustDateChoser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class CDate extends IOCustomWidget implements ManageableWidget,Listener {
	private String dateFormat=null;
	
	public CDate(VideoField videoField) {
		super(videoField);
		dateFormat="GGMMAA";
	}

	@Override
	public void loadParameters(String[] parameters) {
		super.loadParameters(parameters);
		
		if (parameters.length>0){
			dateFormat=parameters[0];
		}
	}

	@Override
	public void activateWidget(Control widc) { 
		// The key listener is attached only in online mode and only to a Text control, before the
		// inherited activation runs.
		if (IntViewEnviroment.ONLINE_VIDEO_EVENT && (widc instanceof Text)) {
			((Text)widc).addListener(SWT.KeyDown, this);
		}
		super.activateWidget(widc);
	}
	
	@Override
	public void handleEvent(Event eve) {
		try {
			// Ctrl+Space opens the date chooser next to the field
			if ((eve.stateMask==SWT.CTRL) && (eve.character==' ')) {
				CustDateChoser choser=new CustDateChoser(eve.display.getActiveShell());
				// Adds each ancestor's location to the widget's, with the shell contributing its
				// display position. A widget at (10,5) in a composite at (20,30) inside a shell at
				// (100,200) gives (130,235).
				int posx=this.getInternalWidget().getLocation().x;
				int posy=this.getInternalWidget().getLocation().y;
				Composite parent=this.getInternalWidget().getParent();
				while (parent != null) {
					posx+=parent.getLocation().x;
					posy+=parent.getLocation().y;
					parent=parent.getParent();
				}
				String wret=choser.open(posx, posy,dateFormat);
				if ((wret!=null) && (this.getInternalWidget() instanceof Text ))
					((Text)this.getInternalWidget()).setText(wret);
				// Consumes the key so the space is not typed into the field. A null result from
				// the chooser leaves the text as it was.
				eve.doit=false;
			}
		} catch (Exception e) {
			String excTxt=e.getMessage();
			if (excTxt==null)
				excTxt=e.toString();
			MessageBox ermsg=new MessageBox(eve.display.getActiveShell(),SWT.ICON_ERROR|SWT.OK);
			ermsg.setMessage(Messages.getString("default.error"));
			ermsg.setText(excTxt);
			ermsg.open();
		}
	}
	
	public static String getSymbolicName() {
		return Messages.getString("text.video.Date");
	}


}

/*
 * Adds key-press buttons to toolbars, and only reports itself enabled when the client type is WEB.
 * loadHooks fills the main toolbar and, through a second instance, the window toolbar. Each
 * toolbar rebuilds its items lazily on every SWT Resize. Above 800 pixels of client width it shows
 * 27 push buttons between separators; otherwise it shows a single drop-down listing the same keys.
 * Each button holds a number from 1 to 27 as its data. handleEvent or lanciaEvent use that number
 * to pick entries from the key and mask tables, build a synthetic KeyDown event and pass it to the
 * video manager's active record.
 */
package com.pelladex.intview.extensions.web;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

	public class WebMgrExtension extends GenericExtension implements Listener {

		/**
		 * Indexed by item number minus one: numbers 1-12 give F1..F12, 13-24 repeat F1..F12, 25 is
		 * PAGE_DOWN, 26 is PAGE_UP and 27 is CR. For example, data 14 reads key[13]=F2 and
		 * mask[13]=SHIFT, giving Shift+F2. Both arrays must keep the same length and order.
		 */
		private static final int[] key={SWT.F1,SWT.F2,SWT.F3,SWT.F4,SWT.F5,SWT.F6,SWT.F7,SWT.F8,SWT.F9,SWT.F10,SWT.F11,SWT.F12,
									    SWT.F1,SWT.F2,SWT.F3,SWT.F4,SWT.F5,SWT.F6,SWT.F7,SWT.F8,SWT.F9,SWT.F10,SWT.F11,SWT.F12,
									    SWT.PAGE_DOWN,SWT.PAGE_UP,SWT.CR};
		// F13-F24 are sent as Shift+F1..F12
		private static final int[] mask={0,0,0,0,0,0,0,0,0,0,0,0,
										 SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,SWT.SHIFT,
										 0,0,0};
		/**
		 * item and tis0 exist only in narrow mode; tis1, tis2 and ti1..ti27 exist only in wide
		 * mode. A null field means that item is not on the toolbar, and ti1 is the marker the
		 * resize handler tests for the whole wide set.
		 */
		private ToolItem item,tis0,tis1,tis2,ti1,ti2,ti3,ti4,ti5,ti6,ti7,ti8,ti9,ti10,ti11,ti12,ti13,ti14,ti15,ti16,ti17,ti18,ti19,ti20,ti21,ti22,ti23,ti24,ti25,ti26,ti27;

		/**
		 * Set in loadHooks; it must be non-null before showErrMsgBox runs, because the error
		 * dialog takes its shell from it.
		 */
		private ToolBar toolBar=null;

		@Override
		public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager, boolean standalone) throws IntViewException {
			super.extensionInit(asName, asUser, agent, manager, standalone);
		}

		@Override
		public void activateExtension(ToolBar toolBar,Menu menu) throws IntViewException {
			super.activateExtension(toolBar, menu);
		}

		public void attachVideo(VideoFile video) throws IntViewException {
		}

		public void close() {
		}

		@Override
		public void deactivateExtension(ToolBar toolBar,Menu menu) {
			super.deactivateExtension(toolBar, menu);
		}

		public void detachVideo(VideoFile video) {
		}

		public String getName() {
			return "Estensioni per web";
		}

		public String getDescription() {
			return Messages.getString("text.extensions.web.webextension");
		}

		/**
		 * Returns null: this extension supplies no video control, consistent with isVideoExtension
		 * returning false.
		 */
		public Control getVideoControl(Composite father) {
			return null;
		}

		public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
		}

		/**
		 * Opens the error dialog on the shell of the stored toolbar, so it depends on loadHooks
		 * having run first.
		 */
		private void showErrMsgBox(Exception exerr) {
			IntViewErrorMessage ivm=new IntViewErrorMessage(toolBar.getShell());
			ivm.open(exerr);
		}

		public boolean isVideoExtension() {
			return false;
		}

		public boolean isEnabled() {
			if(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB)
				return true;
			else
				return false;
		}

		@Override
		public void loadHooks(ToolBar toolBar,ToolBar winToolBar,Menu menu) {
			super.loadHooks(toolBar, winToolBar, menu);
			// Stored before any items exist, so errors raised from button presses have a shell to
			// show their dialog on.
			this.toolBar=toolBar;
			loadToolBar(toolBar);
			// La barra della finestra ha pulsanti e menu suoi: un'altra istanza ne tiene i riferimenti
			WebMgrExtension winBar=new WebMgrExtension();
			// Only manager and toolBar are copied to the second instance; it does not go through
			// extensionInit. Its button presses therefore reach the same video manager, and its
			// error dialogs open on the main toolbar's shell.
			winBar.manager=manager;
			winBar.toolBar=toolBar;
			winBar.loadToolBar(winToolBar);
		}

		private void loadToolBar(final ToolBar tb) {
			// Nothing is built until the first Resize event. Each later resize switches between
			// the wide and narrow layouts, judged by the toolbar's client area.
			tb.addListener(SWT.Resize, event -> {
				int width=tb.getClientArea().width;
				int height=tb.getClientArea().height;
				if(width>800) {
					// The body runs once per existing child. The drop-down is removed only on the
					// first pass because item is nulled, and the ti1 check stops the buttons being
					// added twice. If the toolbar has no children, the body never runs and no
					// buttons appear.
					for(int u=0;u<tb.getChildren().length;u++) {
						if(item!=null) {
							item.dispose();
							item=null;
							tis0.dispose();
							tis0=null;
						}
						if(ti1==null)
							caricaPulsanti(tb);
					}
					return;
				}
				else {
					// Switching to narrow mode disposes the wide buttons first, so the two layouts
					// never coexist.
					if(ti1!=null)
						disposePulsanti(tb);
					// The drop-down is created only once; while it exists, later narrow resizes
					// leave it alone.
					if(item==null) {
						tis0=new ToolItem(tb,SWT.SEPARATOR);
						item=new ToolItem(tb,SWT.DROP_DOWN);
						item.setText("Tasti funzionali");
						final DropdownSelectionListener listenerOne=new DropdownSelectionListener(item);
						// Enter gets number 27, matching key[26]=CR, and is listed first in the
						// drop-down.
						listenerOne.add(Messages.getString("tooltip.extensions.web.enter"), 27,manager);
						// b runs from 1 to 24, so the F1..F24 labels map to the same numbers the
						// wide buttons carry in their data.
						for(int b=1;b<25;b++)
							listenerOne.add(Messages.getString("text.extensions.web.F"+b), b,manager);			// $NON-NLS-1$
						listenerOne.add(Messages.getString("text.extensions.web.pagedown"), 25,manager);
						listenerOne.add(Messages.getString("text.extensions.web.pageup"), 26,manager);
						item.addSelectionListener(listenerOne);
					}
				}
			});
		}

		/**
		 * Reads the Integer stored in the pressed item's data and builds the key event from the
		 * two tables. The event's widget is the parent of the control that currently has focus.
		 * Any failure, such as no focused control, non-Integer data or no active record, is caught
		 * and shown in the error dialog instead of propagating.
		 */
		public void handleEvent(Event event) {
		    try {
			    Widget w=event.widget;
			    int i=(Integer)w.getData();
			    Event evt=new Event();
			    evt.keyCode=key[i-1];
			    evt.stateMask=mask[i-1];
			    Control c=w.getDisplay().getFocusControl();
			    evt.widget=c.getParent();
			    evt.detail=30;
			    evt.type=SWT.KeyDown;
				manager.getVideoMgr().getActiveRecord().handleEvent(evt);
		    }
		    catch(Exception e) {
		    	showErrMsgBox(e);
		    }
		}

		public void toggleRightArea(boolean enabled,Composite parent) {
		}

		/**
		 * Builds the same event as handleEvent, but from an explicitly given widget, and delivers
		 * it to the active record of the given manager rather than the field.
		 */
		public void lanciaEvent(Widget w,IntView managerInt) {
		    try {
			    int i=(Integer)w.getData();
			    Event evt=new Event();
			    evt.keyCode=key[i-1];
			    evt.stateMask=mask[i-1];
			    Control c=w.getDisplay().getFocusControl();
			    evt.widget=c.getParent();
			    evt.type=SWT.KeyDown;
			    evt.detail=30;
				managerInt.getVideoMgr().getActiveRecord().handleEvent(evt);
		    }
		    catch(Exception e) {
		    	showErrMsgBox(e);
		    }
		}

		/**
		 * Builds items in this order: separator, F1..F24, PageDown, PageUp, a second separator,
		 * then Enter. Each item's data equals its table index plus one, and this instance is its
		 * selection listener.
		 */
		private void caricaPulsanti(final ToolBar tb) {
			tis1=new ToolItem(tb,SWT.SEPARATOR);
			ti1=new ToolItem(tb,SWT.PUSH);
			ti1.setData(1);
			ti1.setText(Messages.getString("text.extensions.web.F1"));
			ti1.setToolTipText(Messages.getString("tooltip.extensions.web.F1"));
			ti1.addListener(SWT.Selection, this);
			ti2=new ToolItem(tb,SWT.PUSH);
			ti2.setData(2);
			ti2.setText(Messages.getString("text.extensions.web.F2"));
			ti2.setToolTipText(Messages.getString("tooltip.extensions.web.F2"));
			ti2.addListener(SWT.Selection, this);
			ti3=new ToolItem(tb,SWT.PUSH);
			ti3.setData(3);
			ti3.setText(Messages.getString("text.extensions.web.F3"));
			ti3.setToolTipText(Messages.getString("tooltip.extensions.web.F3"));
			ti3.addListener(SWT.Selection, this);
			ti4=new ToolItem(tb,SWT.PUSH);
			ti4.setData(4);
			ti4.setText(Messages.getString("text.extensions.web.F4"));
			ti4.setToolTipText(Messages.getString("tooltip.extensions.web.F4"));
			ti4.addListener(SWT.Selection, this);
			ti5=new ToolItem(tb,SWT.PUSH);
			ti5.setData(5);
			ti5.setText(Messages.getString("text.extensions.web.F5"));
			ti5.setToolTipText(Messages.getString("tooltip.extensions.web.F5"));
			ti5.addListener(SWT.Selection, this);
			ti6=new ToolItem(tb,SWT.PUSH);
			ti6.setData(6);
			ti6.setText(Messages.getString("text.extensions.web.F6"));
			ti6.setToolTipText(Messages.getString("tooltip.extensions.web.F6"));
			ti6.addListener(SWT.Selection, this);
			ti7=new ToolItem(tb,SWT.PUSH);
			ti7.setData(7);
			ti7.setText(Messages.getString("text.extensions.web.F7"));
			ti7.setToolTipText(Messages.getString("tooltip.extensions.web.F7"));
			ti7.addListener(SWT.Selection, this);
			ti8=new ToolItem(tb,SWT.PUSH);
			ti8.setData(8);
			ti8.setText(Messages.getString("text.extensions.web.F8"));
			ti8.setToolTipText(Messages.getString("tooltip.extensions.web.F8"));
			ti8.addListener(SWT.Selection, this);
			ti9=new ToolItem(tb,SWT.PUSH);
			ti9.setData(9);
			ti9.setText(Messages.getString("text.extensions.web.F9"));
			ti9.setToolTipText(Messages.getString("tooltip.extensions.web.F9"));
			ti9.addListener(SWT.Selection, this);
			ti10=new ToolItem(tb,SWT.PUSH);
			ti10.setData(10);
			ti10.setText(Messages.getString("text.extensions.web.F10"));
			ti10.setToolTipText(Messages.getString("tooltip.extensions.web.F10"));
			ti10.addListener(SWT.Selection, this);
			ti11=new ToolItem(tb,SWT.PUSH);
			ti11.setData(11);
			ti11.setText(Messages.getString("text.extensions.web.F11"));
			ti11.setToolTipText(Messages.getString("tooltip.extensions.web.F11"));
			ti11.addListener(SWT.Selection, this);
			ti12=new ToolItem(tb,SWT.PUSH);
			ti12.setData(12);
			ti12.setText(Messages.getString("text.extensions.web.F12"));
			ti12.setToolTipText(Messages.getString("tooltip.extensions.web.F12"));
			ti12.addListener(SWT.Selection, this);
			// Data 13 selects key[12]=F1 with mask SHIFT, so the F13 button sends Shift+F1.
			ti13=new ToolItem(tb,SWT.PUSH);
			ti13.setData(13);
			ti13.setText(Messages.getString("text.extensions.web.F13"));
			ti13.setToolTipText(Messages.getString("tooltip.extensions.web.F13"));
			ti13.addListener(SWT.Selection, this);
			ti14=new ToolItem(tb,SWT.PUSH);
			ti14.setData(14);
			ti14.setText(Messages.getString("text.extensions.web.F14"));
			ti14.setToolTipText(Messages.getString("tooltip.extensions.web.F14"));
			ti14.addListener(SWT.Selection, this);
			ti15=new ToolItem(tb,SWT.PUSH);
			ti15.setData(15);
			ti15.setText(Messages.getString("text.extensions.web.F15"));
			ti15.setToolTipText(Messages.getString("tooltip.extensions.web.F15"));
			ti15.addListener(SWT.Selection, this);
			ti16=new ToolItem(tb,SWT.PUSH);
			ti16.setData(16);
			ti16.setText(Messages.getString("text.extensions.web.F16"));
			ti16.setToolTipText(Messages.getString("tooltip.extensions.web.F16"));
			ti16.addListener(SWT.Selection, this);
			ti17=new ToolItem(tb,SWT.PUSH);
			ti17.setData(17);
			ti17.setText(Messages.getString("text.extensions.web.F17"));
			ti17.setToolTipText(Messages.getString("tooltip.extensions.web.F17"));
			ti17.addListener(SWT.Selection, this);
			ti18=new ToolItem(tb,SWT.PUSH);
			ti18.setData(18);
			ti18.setText(Messages.getString("text.extensions.web.F18"));
			ti18.setToolTipText(Messages.getString("tooltip.extensions.web.F18"));
			ti18.addListener(SWT.Selection, this);
			ti19=new ToolItem(tb,SWT.PUSH);
			ti19.setData(19);
			ti19.setText(Messages.getString("text.extensions.web.F19"));
			ti19.setToolTipText(Messages.getString("tooltip.extensions.web.F19"));
			ti19.addListener(SWT.Selection, this);
			ti20=new ToolItem(tb,SWT.PUSH);
			ti20.setData(20);
			ti20.setText(Messages.getString("text.extensions.web.F20"));
			ti20.setToolTipText(Messages.getString("tooltip.extensions.web.F20"));
			ti20.addListener(SWT.Selection, this);
			ti21=new ToolItem(tb,SWT.PUSH);
			ti21.setData(21);
			ti21.setText(Messages.getString("text.extensions.web.F21"));
			ti21.setToolTipText(Messages.getString("tooltip.extensions.web.F21"));
			ti21.addListener(SWT.Selection, this);
			ti22=new ToolItem(tb,SWT.PUSH);
			ti22.setData(22);
			ti22.setText(Messages.getString("text.extensions.web.F22"));
			ti22.setToolTipText(Messages.getString("tooltip.extensions.web.F22"));
			ti22.addListener(SWT.Selection, this);
			ti23=new ToolItem(tb,SWT.PUSH);
			ti23.setData(23);
			ti23.setText(Messages.getString("text.extensions.web.F23"));
			ti23.setToolTipText(Messages.getString("tooltip.extensions.web.F23"));
			ti23.addListener(SWT.Selection, this);
			ti24=new ToolItem(tb,SWT.PUSH);
			ti24.setData(24);
			ti24.setText(Messages.getString("text.extensions.web.F24"));
			ti24.setToolTipText(Messages.getString("tooltip.extensions.web.F24"));
			ti24.addListener(SWT.Selection, this);
			// Data 25 and 26 select PAGE_DOWN and PAGE_UP, with no modifier.
			ti25=new ToolItem(tb,SWT.PUSH);
			ti25.setData(25);
			ti25.setText(Messages.getString("text.extensions.web.pagedown"));
			ti25.setToolTipText(Messages.getString("tooltip.extensions.web.pagedown"));
			ti25.addListener(SWT.Selection, this);
			ti26=new ToolItem(tb,SWT.PUSH);
			ti26.setData(26);
			ti26.setText(Messages.getString("text.extensions.web.pageup"));
			ti26.setToolTipText(Messages.getString("tooltip.extensions.web.pageup"));
			ti26.addListener(SWT.Selection, this);
			// This separator sets the Enter button apart from the navigation keys.
			tis2=new ToolItem(tb,SWT.SEPARATOR);
			ti27=new ToolItem(tb,SWT.PUSH);
			ti27.setData(27);
			ti27.setText(Messages.getString("text.extensions.web.enter"));
			ti27.setToolTipText(Messages.getString("tooltip.extensions.web.enter"));
			ti27.addListener(SWT.Selection, this);
		}
		
		/**
		 * Expects every wide-mode item to exist; loadToolBar calls it only after seeing ti1
		 * non-null.
		 */
		private void disposePulsanti(ToolBar tb) {
			ti1.dispose();
			ti2.dispose();
			ti3.dispose();
			ti4.dispose();
			ti5.dispose();
			ti6.dispose();
			ti7.dispose();
			ti8.dispose();
			ti9.dispose();
			ti10.dispose();
			ti11.dispose();
			ti12.dispose();
			ti13.dispose();
			ti14.dispose();
			ti15.dispose();
			ti16.dispose();
			ti17.dispose();
			ti18.dispose();
			ti19.dispose();
			ti20.dispose();
			ti21.dispose();
			ti22.dispose();
			ti23.dispose();
			ti24.dispose();
			ti25.dispose();
			ti26.dispose();
			ti27.dispose();
			// Nulling the fields lets the resize handler see ti1==null and rebuild the set when
			// the toolbar widens again.
			ti1=null;
			ti2=null;
			ti3=null;
			ti4=null;
			ti5=null;
			ti6=null;
			ti7=null;
			ti8=null;
			ti9=null;
			ti10=null;
			ti11=null;
			ti12=null;
			ti13=null;
			ti14=null;
			ti15=null;
			ti16=null;
			ti17=null;
			ti18=null;
			ti19=null;
			ti20=null;
			ti21=null;
			ti22=null;
			ti23=null;
			ti24=null;
			ti25=null;
			ti26=null;
			ti27=null;
			// The separators are disposed last, and nulled so that a rebuild creates fresh ones.
			tis1.dispose();
			tis2.dispose();
			tis1=null;
			tis2=null;
		}
}

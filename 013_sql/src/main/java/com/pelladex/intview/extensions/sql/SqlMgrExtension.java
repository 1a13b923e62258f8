/*
 * Adds an SQL console to the tool bar and video area: a multi-line text box where SQL is typed, a
 * run button, and a read-only combo of earlier inputs. Clicking run splits the text on "$$" and
 * opens one result window per non-blank statement, then pushes the full text to the top of the
 * combo. The combo is loaded from an XML properties file under the extensions path on activation
 * and written back on deactivation or close. While the text box has focus, the manager's video is
 * suspended.
 */
package com.pelladex.intview.extensions.sql;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.DftViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.views.CustSql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SqlMgrExtension extends GenericExtension implements Listener {
	private Text sqlInput = null;
	private Combo historyCombo = null;
	private ToolItem firstSeparator = null;
	private ToolItem comboItem = null;
	private ToolItem runItem = null;
	/**
	 * Resolved relative to the manager's extensions path URL in both loadHistory and saveHistory.
	 */
	public static final String SQL_HISTORY_FILE = "sqlhistory.xml";
	
	
	@Override
	public void extensionInit(String name, String extensionPath,
			SqlAgent sqlAgent, IntView manager, boolean runtime) {
		super.extensionInit(name, extensionPath, sqlAgent, manager, runtime);
		this.manager = manager;
	}

	@Override
	public void activateExtension(ToolBar toolBar, Menu menu) {
		super.activateExtension(toolBar, menu);
		this.createToolItems(toolBar);
		// Must follow createToolItems, because loadHistory adds entries to historyCombo.
		this.loadHistory();
	}

	private void createToolItems(ToolBar toolBar) {
		FileSystemFinder fs = new FileSystemFinder();
		
		this.firstSeparator = new ToolItem(toolBar, SWT.SEPARATOR);
		runItem = new ToolItem(toolBar, SWT.PUSH);
		runItem.setToolTipText(Messages.getString("tooltip.extensions.sqlexec"));
		String iconPath = "resources/play.gif";
		URL url = null;
		// If the icon is not found, the run button has neither image nor text; only a failed image
		// load falls back to the text label.
		if((url = fs.getURL(iconPath)) != null){
			try {
				runItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), url, iconPath));
			} catch (IOException e) {
				runItem.setText(Messages.getString("default.run"));
			}
		}
		
		runItem.addListener(SWT.Selection, this);
		
		this.comboItem = new ToolItem(toolBar, SWT.SEPARATOR);
		this.historyCombo = new Combo(toolBar, SWT.READ_ONLY);
		this.historyCombo.setToolTipText(Messages.getString("tooltip.extensions.sqllist"));
		this.historyCombo.addListener(SWT.Selection, this);
		
		// A height of -1 keeps the combo's default height; the separator item then takes the
		// combo's width so it can host the combo as its control.
		this.historyCombo.setSize(200, -1);
		this.comboItem.setWidth(historyCombo.getSize().x);
		this.comboItem.setControl(historyCombo);
	}
	
	/**
	 * Null and disposed checks let this run before the items exist or a second time, as when close
	 * follows deactivateExtension; listeners are removed before disposal, and any exception is
	 * swallowed.
	 */
	private void disposeItems(){
		try{
			if(this.firstSeparator != null && !this.firstSeparator.isDisposed()){
				this.firstSeparator.dispose();
			}
			
			if(this.runItem != null && !this.runItem.isDisposed()){
				this.runItem.removeListener(SWT.Selection, this);
				this.runItem.dispose();
			}
			
			if(this.historyCombo != null && !this.historyCombo.isDisposed()){
				this.historyCombo.removeListener(SWT.Selection, this);
				this.historyCombo.dispose();
			}
			
			if(this.comboItem != null && !this.comboItem.isDisposed()){
				this.comboItem.dispose();
			}
		}catch(Exception ex){
		}
		
	}

	private void showError(Exception ex) {
		(new IntViewErrorMessage(this.sqlInput.getShell())).open(ex);
	}
	
	/**
	 * Does the same work as the run-button branch of handleEvent.
	 */
	private void executeSql(){
		try{
			String sqls = this.sqlInput.getText();
			
			if(sqls != null && !sqls.isEmpty()){
				String[] sqlArray = sqls.split("\\$\\$");
				
				for(String sql : sqlArray){
					if(!sql.trim().isEmpty()){
						AbstractSqlView view = new TableSqlView(this.manager.getSqlSystemAgent(), new DftViewManager(this.manager.getExportMgr()), null);
						
						view.setSqlToken(new SqlToken[]{new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, sql)});
						
						CustSql custSql = new CustSql(this.sqlInput.getShell(), sqlArray.length > 1);
						custSql.open(view, 0, 0);
					}
				}
				
				this.historyCombo.add(this.sqlInput.getText(), 0);
				this.sqlInput.setText("");
			}else{
				MessageBox msg = new MessageBox(this.sqlInput.getShell(), SWT.ICON_WARNING | SWT.OK);
				msg.setMessage(Messages.getString("message.extensions.sqlrequest"));
				msg.setText(Messages.getString("default.warning"));
				msg.open();
			}
		}catch(Exception ex){
			(new IntViewErrorMessage(this.sqlInput.getShell())).open(ex);
		}
	}
	

	/**
	 * Relies on getVideoControl having created sqlInput before any event arrives; the two branches
	 * are picked by comparing the event's widget to the stored controls.
	 */
	public void handleEvent(Event ev) {
		if(ev.widget == this.runItem){
			try{
				String sqls = this.sqlInput.getText();
				
				if(sqls != null && !sqls.isEmpty()){
					// For "select 1 $$ select 2" this gives two pieces and two windows; "select
					// 1$$" gives one piece because split drops trailing empty strings.
					String[] sqlArray = sqls.split("\\$\\$"); // $$ will split sqls in array
					
					for(String sql : sqlArray){
						// Blank pieces open no window, but they still count in sqlArray.length, so
						// "a$$ " passes true to CustSql even though only one window opens.
						if(!sql.trim().isEmpty()){
							AbstractSqlView view = new TableSqlView(this.manager.getSqlSystemAgent(), new DftViewManager(this.manager.getExportMgr()), null);
							
							view.setSqlToken(new SqlToken[]{new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, sql)});
										
							CustSql custSql = new CustSql(this.sqlInput.getShell(), sqlArray.length > 1);
							custSql.open(view, 0, 0);
						}
					}
					
					// The whole input, including any "$$" separators, becomes one entry at index
					// 0, so the newest run comes first; running the same text twice leaves two
					// entries.
					this.historyCombo.add(this.sqlInput.getText(), 0);
					this.sqlInput.setText("");
				}else{
					MessageBox msg = new MessageBox(this.sqlInput.getShell(), SWT.ICON_WARNING | SWT.OK);
					msg.setMessage(Messages.getString("message.extensions.sqlrequest"));
					msg.setText(Messages.getString("default.warning"));
					msg.open();
				}
			}catch(Exception e){
				(new IntViewErrorMessage(this.sqlInput.getShell())).open(e);
			}
		}
		
		if(ev.widget == this.historyCombo){
			// Selecting an entry only copies it into the text box; it runs only when the run
			// button is pressed.
			this.sqlInput.setText(this.historyCombo.getText());
		}
		
	}
	
	
	@Override
	public String getName() {
		return "Console Sql";
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.extensions.sql.sqlconsole");
	}

	@Override
	public void attachVideo(VideoFile videoFile) {
	}

	@Override
	public void close() {
		// History is saved only when active, so closing an inactive extension does not overwrite
		// the file with an empty or stale combo.
		if(isActive()){
			saveHistory();
		}
		
		if(this.sqlInput != null && !this.sqlInput.isDisposed()){
			this.sqlInput.dispose();
		}
		
		this.disposeItems();
	}

	@Override
	public void deactivateExtension(ToolBar toolbar, Menu menu) {
		super.deactivateExtension(toolbar, menu);
		this.saveHistory();
		this.disposeItems();
		// Clears the suspension in case the text box still had focus and focusLost never fires
		// after disposal.
		this.manager.setVideoSuspended(false);
	}

	@Override
	public void detachVideo(VideoFile videoFile) {
	}

	@Override
	public void openVideoFormat(Vector videoFiles) {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isVideoExtension() {
		return true;
	}
	
	/**
	 * Returns null rather than throwing if building the control fails.
	 */
	public Control getVideoControl(Composite parent){
		try{
			Canvas per = new Canvas(parent, SWT.NONE);
			per.setLayoutData(new GridData(GridData.FILL_BOTH));
			per.setLayout(new FillLayout());
			
			this.createSqlText(per);
			
			return per;
		}catch(Exception ex){
			return null;
		}
	}
	
	private void createSqlText(Canvas parent){
		// Disposes any earlier text box so that repeated calls leave only one input attached to
		// the focus listener.
		if(this.sqlInput != null && !this.sqlInput.isDisposed()){
			this.sqlInput.dispose();
		}
		
		this.sqlInput = new Text(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		// suspend video while the user is typing sql
		sqlInput.addFocusListener(new FocusListener() {
			
			public void focusGained(FocusEvent e) {
				SqlMgrExtension.this.manager.setVideoSuspended(true);
			}
			
			public void focusLost(FocusEvent e) {
				SqlMgrExtension.this.manager.setVideoSuspended(false);
			}
		});
	}
	
	private void loadHistory(){
		try{
			// Any failure here, such as a missing path or malformed XML, is silently ignored and
			// leaves the combo as it was.
			URI filePath = (new URL(this.manager.getExtensionsPath(), SQL_HISTORY_FILE)).toURI();
			File xmlFile = new File(filePath);
			if(xmlFile.exists() && xmlFile.isFile()){
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(xmlFile);
				props.loadFromXML(fis);
				fis.close();
				
				// Properties is a Hashtable, so values come back in hash order rather than by
				// their numeric keys.
				for(Object val : props.values()){
					this.historyCombo.add(val.toString());
				}
			}
		}catch(Exception ex){
		}
	}
	
	private void saveHistory(){
		try{
			// Web clients never write the history file.
			if(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB){
				return;
			}
			URI filePath = (new URL(this.manager.getExtensionsPath(), SQL_HISTORY_FILE)).toURI();
			File xmlFile = new File(filePath);
			// Writes when the file is absent or a regular file; if the path names a directory,
			// nothing is saved.
			if(!xmlFile.exists() || xmlFile.isFile()){
				Properties props = new Properties();
				
				int i = 0;
				
				for(String val : this.historyCombo.getItems()){
					// Keys run 0 to n-1 in combo order, so key "0" holds the newest entry.
					props.put(Integer.toString(i ++), val);
				}
				
				FileOutputStream fos = new FileOutputStream(xmlFile);
				props.storeToXML(fos, Messages.getString("text.extensions.sql.sqllist"));
				fos.close();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}

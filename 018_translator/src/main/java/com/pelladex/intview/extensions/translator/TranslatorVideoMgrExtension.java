package com.pelladex.intview.extensions.translator;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * <h1> TranslatorVideoMgrExtension </h1> <p>
 * this class is an extension to manage translations of string constants that appear in the video.
 */

public class TranslatorVideoMgrExtension extends GenericExtension {

	/** fields of this video. */
	private Vector<VideoField> fields = null;
	
	/** max lenght of a constant text. */
	public static final int MAX_CONST_LENGHT =256;
	
	/** locale name. */
	String localeName=null;
	
	/** curren table control. */
	Table table=null;
	
	/** column titles: original text, translated text. */
	private static final String[]COLUMN_TITLES ={
		 Messages.getString("text.extensions.translator.originaltext")       //$NON-NLS-1$ 
		,Messages.getString("text.extensions.translator.translatedtext")     //$NON-NLS-1$
	};

	@Override
	public void extensionInit(String extensionName, String extensionDir, SqlAgent sqlAgent, IntView intView, boolean edvDebug) {
		super.extensionInit(extensionName, extensionDir, sqlAgent, intView, edvDebug);
		// Until openVideoFormat runs, fillTable leaves the table empty.
		fields = null;
		// All lookups and saves are keyed by this client locale, taken once at init.
		localeName=LocaleUtils.localeToString(IntViewEnviroment.getClientLocale());
	}

	@Override
	public void activateExtension(ToolBar toolBar, Menu popupMenu) {
		super.activateExtension(toolBar, popupMenu);
		fillTable(); // force update table
	}

	@Override
	public void attachVideo(VideoFile vf) {
	}
	
	/** close extension at the end. */
	@Override
	public void close() {
		if(table!=null && !table.isDisposed())
			table.dispose();
	}

	@Override
	public void detachVideo(VideoFile vf) {
	}
	
	@Override
	public String getName() {
		return "Traduttore Video"; //$NON-NLS-1$
	}
	
	@Override
	public String getDescription() {
		return Messages.getString("text.extensions.translator.translatorvideo"); //$NON-NLS-1$
	}

	
	/**
	 * setup window: messages table.
	 *
	 * @param parent the parent
	 * @return the control
	 */
	@Override
	public Control getVideoControl(Composite parent) {
	try{
		Canvas composite = new Canvas(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(1, false);
		composite.setLayout(gridLayout);
		createTable(composite);

		return composite;
	} catch(Exception e){
		// Any failure while building the control returns null instead of a control.
		return null;
	}
	}
	
	/**
	 * Build main table.
	 *
	 * @param composite the composite
	 */
	private void createTable(Canvas composite ) {
		// Disposing the previous table keeps only one live table when the control is rebuilt.
		if(table!=null && !table.isDisposed())
			table.dispose();
		table = new Table(composite, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.BORDER);
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		// setup columns
		for (String column : COLUMN_TITLES) {
			TableColumn tc = new TableColumn(table, SWT.NONE);
			tc.setText(column);
			tc.setWidth(400);
		}
		
		final TableEditor tableEditor = new TableEditor(table);
		tableEditor.horizontalAlignment = SWT.LEFT;
		tableEditor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(Event event) {

				//copy into attribute tableEditor
				final TableEditor editor = tableEditor;

				/* Find the clicked cell among the visible rows and open an editor on it */
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = table.getTopIndex();
				while (index < table.getItemCount()) {
					boolean visible = false;
					final TableItem item = table.getItem(index);
					for (int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							final int column = i;
							// Only the translation column opens an editor; a click on the original
							// text ends the search.
							if ( i!=1) // edit only second column
								return;
							// Originals longer than MAX_CONST_LENGHT (256) cannot be edited at
							// all; fillTable highlights these rows in yellow.
							int cl = item.getText(0).length();
							if( cl > MAX_CONST_LENGHT){
					    				MessageBox messageBox = new MessageBox(table.getShell(), SWT.ICON_ERROR | SWT.OK);
					    				messageBox.setMessage(String.format(Messages.getString("message.translator.toolong"),MAX_CONST_LENGHT)); //$NON-NLS-1$
					    				messageBox.setText(Messages.getString("default.error")); //$NON-NLS-1$
					    				messageBox.open();
					    				return;
							}
							// The translation can be no longer than the original text: the limit
							// set on the editor is the original's length. For example, an original
							// of "Total" allows at most 5 characters.
							final int maxLenght = cl;
							final String originalText = item.getText(0);
							final Text textEditor = new Text(table, SWT.NONE);
							final Listener textListener = new Listener() {
								@Override
								public void handleEvent(final Event e) {
									switch (e.type) {
									case SWT.FocusOut:
										// The editor is disposed before saving, and the save uses
										// the original text captured at click time, so the row
										// being edited cannot change meanwhile.
										try{
											String s=textEditor.getText();
											item.setText(column, s);
											if (!textEditor.isDisposed())
												textEditor.dispose();
											saveTranslation(originalText,s);
										} catch(Exception ex){
										}
										break;
									// Return saves and then falls through to close the editor.
									// Escape only closes it, so the cell keeps its previous text.
									case SWT.Traverse:
										switch (e.detail) {
										case SWT.TRAVERSE_RETURN:
											String s=textEditor.getText();
											item.setText(column, s);
											saveTranslation(originalText,s);
											//FALL THROUGH
										case SWT.TRAVERSE_ESCAPE:
											try{
												if (!textEditor.isDisposed())
													textEditor.dispose();
											} catch(Exception ex){}
											// Stops Return or Escape from also moving focus or
											// reaching other handlers.
											e.doit = false;
										}
										break;
									}
								}
							};

							textEditor.addListener(SWT.FocusOut, textListener);
							textEditor.addListener(SWT.Traverse, textListener);
							editor.setEditor(textEditor, item, column);
							textEditor.setText(item.getText(column));
							textEditor.setTextLimit(maxLenght);
							textEditor.selectAll();
							textEditor.setFocus();
							return;
						}
						// A row counts as visible once any of its cells overlaps the client area.
						// The scan starts at the top index and stops at the first row with no
						// visible cell.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}

			}
		});
	}

	/**
	 * Open video format: sett all trasnlatable fields.
	 *
	 * @param vVideoFields vector of video fields
	 */
	@Override
	public void openVideoFormat(Vector<VideoField>vVideoFields){
		fields = new Vector<VideoField>();
		for (VideoField field : vVideoFields){
			// Constant fields whose names start with "*" are skipped. Output fields are included
			// unless numeric.
			if(field.getScope()==VideoFieldScope.CONSTANT 	&& !field.getFieldName().startsWith("*") )//$NON-NLS-1$
				fields.add(field);
			else if(field.getScope()==VideoFieldScope.OUTPUT 	&& field.getType()!=VideoFieldType.NUMERIC )
				fields.add(field);
		}
		// An inactive extension only records the fields; activateExtension fills the table later.
		if (!isActive())
			return;

		fillTable();
	}
	
	/**
	 * Fill table with original and translated text.
	 */
	private void fillTable() {
		try {
			// The table must already exist. Any failure here, including a missing table, is
			// rethrown as VideoException.
			table.removeAll();
			if(fields==null)
				return;
			// Editing is disabled when the server locale is unknown or equals the client locale.
			Locale defaultLocale =  manager.getExtensionMgr().getServerLocale();
			// if default locale (current server default) is same as current client, no translation is needed
			table.setEnabled(defaultLocale!=null && !defaultLocale.equals(IntViewEnviroment.getClientLocale()));
			// TreeMap sort by key
			TreeMap<String, String> map = new TreeMap<String, String>();
			// prepare map of original --> translation
			for (VideoField field : fields) {
				// Values are trimmed; empty ones are skipped. A value shared by several fields is
				// looked up once, and the TreeMap lists the originals in String order.
				String value = field.getFieldValue(false).trim();
				if(!value.isEmpty() && !map.containsKey(value)) {
					String translation=lookupTranslation(value);
					map.put(value, translation);
				}
			}
			// put map in table
			String data[] = new String[COLUMN_TITLES.length];
			for(String text : map.keySet()) {
				TableItem item = new TableItem(table, 0);
				data[0]=text;
				if(data[0].length()>MAX_CONST_LENGHT)
					item.setBackground( table.getDisplay().getSystemColor( SWT.COLOR_YELLOW ) );
				data[1]=map.get(text);
				item.setText(data);
			}
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.extensions.buildvideo"),e); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Lookup translation for this text.
	 *
	 * @param originalText the original text
	 * @return the translated text, empty if not found
	 */
	private String lookupTranslation(String originalText) {
	try{
		ResultSet resultSet=agent.executeSelect("select ivctrans from ivconsttrans where ivclocale='"+localeName+"' "+ //$NON-NLS-1$ //$NON-NLS-2$
						" and ivctext='"+agent.fixStringSpecialChars(originalText)+"'",false); //$NON-NLS-1$ //$NON-NLS-2$
		String translatedText;
		// A missing row yields an empty string, so "empty" means no translation.
		if (!resultSet.next()) // not found ?
			translatedText="";
		else
			translatedText=resultSet.getString("ivctrans"); //$NON-NLS-1$
		agent.closeSelect(resultSet);
		resultSet.close();
		
		return translatedText;
	} catch(IntViewException e){ throw e;
	}catch(Exception e){
		throw new SqlException(ExceptionType.ERROR,Messages.getString("error.extensions.reptransl"),e);
	}
	}
	
	
	@Override
	public boolean isVideoExtension() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * 
	 * save original text translation into database, an empty replacement causes deletion
	 *
	 * @param originalText the original text
	 * @param translatedText the translated text
	 */
	private void saveTranslation(String originalText, String translatedText) {
		try{
			// An empty translation deletes the stored row instead of saving an empty string.
			if( translatedText.isEmpty() ) {
				agent.executeUpdate("delete from ivconsttrans where ivclocale='"+localeName+"' "+ //$NON-NLS-1$ //$NON-NLS-2$
						" and ivctext='"+agent.fixStringSpecialChars(originalText)+"'"  //$NON-NLS-1$ //$NON-NLS-2$
				);
			}
			else {
				// try to update
				int numRows=agent.executeUpdate(
						"update ivconsttrans set ivctrans='"+agent.fixStringSpecialChars(translatedText)+"'"+ //$NON-NLS-1$ //$NON-NLS-2$
						"where ivclocale='"+localeName+"' "+ //$NON-NLS-1$ //$NON-NLS-2$
						" and ivctext='"+agent.fixStringSpecialChars(originalText)+"'"); //$NON-NLS-1$ //$NON-NLS-2$
				// if no row updated, insert new row
				if( numRows==0) 
					agent.executeUpdate("insert into ivconsttrans (ivclocale, ivctext, ivctrans) "+ //$NON-NLS-1$
							"values('"+localeName+"','"+agent.fixStringSpecialChars(originalText)+"','"+agent.fixStringSpecialChars(translatedText)+"')");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} catch (Exception e){
			// Errors are shown in a dialog rather than thrown, because this runs inside the
			// editor's event handlers.
			IntViewErrorMessage err=new IntViewErrorMessage(table.getShell());
			err.open(e);
		}
	}

	/**
	 * Show error.
	 *
	 * @param e the exception
	 */
	@SuppressWarnings("unused")
	private void showError(Exception e) {
		IntViewErrorMessage err=new IntViewErrorMessage(table.getShell());
		err.open(e);
	}
}

/*
 * Collects the texts of a video that can be translated and shows them in a two-column SWT table,
 * with the original text on the left and the client locale's translation on the right.
 * openVideoFormat sorts the incoming fields into constants and outputs, combo fields and fields
 * with tooltips. loadTable turns those lists into one sorted row per distinct text and looks up
 * each translation in the ivconsttrans table. Clicking a translation cell opens an inline editor,
 * and its value is written back through memoText. getVideoControl must build table1 before
 * loadTable runs, because loadTable fails without it.
 */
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
import com.pelladex.intview.video.customwidgets.CCombo;

import java.sql.ResultSet;
import java.util.Locale;
import java.util.Set;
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
 * Extension that manages translation of video constants.
 *
 */
public class TranslatorVideoMgrExtension extends GenericExtension {

	/**
	 * Holds constants whose name does not start with "*" and non-numeric outputs. It is rebuilt by
	 * openVideoFormat, and loadTable reads null as having nothing to show.
	 */
	private Vector<VideoField>			fields = null;
	private Vector<VideoField>			combos = null;
	private Vector<VideoField>			tooltips = null;
	/**
	 * Measured in characters. An original text longer than this is painted yellow and refused for
	 * editing.
	 */
	public final static int				MAX_CONST_LENGHT = 256;
	/**
	 * Computed once in extensionInit and used as the ivclocale value in every select, update,
	 * insert and delete.
	 */
	private String						clientLocale = null;
	/**
	 * Recreated by createTable and disposed by close. Its shell is the parent of the error
	 * dialogs.
	 */
	private Table						table1 = null;
	/**
	 * Index 0 is the original text and index 1 the translation. The array length also sizes the
	 * row buffer in loadTable.
	 */
	private static final String[]		colName = {Messages.getString("text.extensions.translator.originaltext"),
												   Messages.getString("text.extensions.translator.translatedtext")};

	/**
	 * Initializes the extension
	 */
	@Override
	public void extensionInit(String asName, String asUser, String asUserGroup, boolean secured, SqlAgent agent, IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, asUserGroup, secured, agent, manager, standalone);
		// Resetting all three lists makes loadTable clear the table and stop until openVideoFormat
		// supplies fields.
		fields = null;
		combos = null;
		tooltips = null;
		clientLocale = LocaleUtils.localeToString(IntViewEnviroment.getClientLocale());
	}

	@Override
	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException {
		super.activateExtension(toolBar,menu);
		// Fills the table from whatever lists openVideoFormat already stored, which covers fields
		// received while the extension was inactive.
		loadTable();
	}

	/**
	 * Activate extension with a specific video
	 *
	 * @param video video to activate extension
	 */
	public void attachVideo(VideoFile video) throws IntViewException {
	}

	public void close() {
		if(table1 != null && !table1.isDisposed())
			table1.dispose();
	}

	public void detachVideo(VideoFile video) {
	}

	public String getName() {
		return "Traduttore Video";
	}

	public String getDescription() {
		return Messages.getString("text.extensions.translator.translatorvideo");
	}

	/**
	 * Places the table on a canvas that fills its parent with a one-column grid. Any exception
	 * returns null instead of propagating.
	 */
	public Control getVideoControl(Composite father) {
		try {
			Canvas c = new Canvas(father,SWT.NONE);
			c.setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout gl = new GridLayout(1,false);
			c.setLayout(gl);
			createTable(c);
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	private void createTable(Canvas c) {

        // Disposing the previous table first keeps repeated calls from stacking tables inside the
        // canvas.
        if(table1 != null && !table1.isDisposed())
        	table1.dispose();

        int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;
        table1 = new Table(c, style);
        table1.setLayoutData(new GridData(GridData.FILL_BOTH));
        table1.setLinesVisible(true);
        table1.setHeaderVisible(true);

        int i=0;

        for (String name : colName) {
          TableColumn column = new TableColumn(table1, SWT.NONE);
          column.setText(name);
          column.setWidth(400);
          i++;
        }

        // One editor is reused for every click. grabHorizontal stretches the Text to the full cell
        // width.
        final TableEditor editor = new TableEditor(table1);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        // Hit-tests the click by walking rows from the top visible one and checking each cell's
        // bounds against the point.
        table1.addListener(SWT.MouseDown, new Listener() {
          public void handleEvent(Event event) {
            Rectangle clientArea = table1.getClientArea();
            Point pt = new Point(event.x, event.y);
            int index = table1.getTopIndex();
            while (index < table1.getItemCount()) {
              boolean visible = false;
              final TableItem item = table1.getItem(index);
              for (int i = 0; i < table1.getColumnCount(); i++) {
                Rectangle rect = item.getBounds(i);
                if (rect.contains(pt)) {
                  // A click on the original-text column does nothing, so only column 1 can be
                  // edited.
                  if(i != 1)
                	  return;
                  // The translation may be no longer than the original. For a 12-character
                  // original, setTextLimit(12) below caps the editor at 12 characters.
                  int j = item.getText(0).length();
                  if(j > TranslatorVideoMgrExtension.MAX_CONST_LENGHT) {
                	    MessageBox mb = new MessageBox(table1.getShell(), SWT.ICON_ERROR | SWT.OK);
                	    mb.setMessage(String.format(Messages.getString("message.translator.toolong"), MAX_CONST_LENGHT));
                	    mb.setText(Messages.getString("default.error"));
                	    mb.open();
                	    return;
                  }
                  // Copied into finals so the inner listener can still reach the cell and the
                  // lookup key after this handler returns.
                  final int column = i;
                  final String key = item.getText(0);
                  final Text text = new Text(table1, SWT.NONE);
                  Listener textListener = new Listener() {
                    public void handleEvent(Event e) {
                      switch (e.type) {
                      // Losing focus commits the edit: it copies the text into the cell, disposes
                      // the editor, then stores the value.
                      case SWT.FocusOut:
                    	try {
                        String txt = text.getText();
                        item.setText(column, txt);
                        if(!text.isDisposed())
                        	text.dispose();
                        memoText(key, txt);
                    	} catch(Exception ex) {
                    		
                    	}
                        break;
                      case SWT.Traverse:
                        switch (e.detail) {
                        // Return stores the value and falls through so the editor is disposed.
                        // Escape only disposes, leaving the cell text unchanged.
                        case SWT.TRAVERSE_RETURN:
                            item.setText(column, text.getText());
                            memoText(key, text.getText());
                        		//$FALL-THROUGH$
                        case SWT.TRAVERSE_ESCAPE:
                        	try {
	                            if(!text.isDisposed())
	                               	text.dispose();
                        	} catch(Exception ex) {}
	                        // Setting doit to false keeps Return or Escape from also moving focus
	                        // away in the dialog.
	                        e.doit = false;
	                        break;
                        default:
                        }
                        break;
                      }
                    }
                  };
                  text.addListener(SWT.FocusOut, textListener);
                  text.addListener(SWT.Traverse, textListener);
                  editor.setEditor(text, item, i);
                  text.setText(item.getText(i));
                  text.setTextLimit(j);
                  text.selectAll();
                  text.setFocus();
                  return;
                }
                // Records whether any cell of this row lies inside the visible client area.
                if (!visible && rect.intersects(clientArea)) {
                  visible = true;
                }
              }
              // A row with no visible cell means the walk has passed the bottom of the view, so
              // the search ends.
              if (!visible)
            	  return;
              index++;
            }
          }
        });
	}

	/**
	 * Opens the fields received for translation.
	 *
	 * @param flds fields to be translated
	 */
	public void openVideoFormat(Vector<VideoField> flds) throws IntViewException {

		// Each field goes into at most one of fields or combos. Separately, any field with a
		// non-empty tooltip is also added to tooltips.
		fields = new Vector<VideoField>();
		combos = new Vector<VideoField>();
		tooltips = new Vector<VideoField>();

		VideoFieldScope vfs;
		VideoFieldType vft;
		for(VideoField f:flds) {
			vfs = f.getScope();
			if(vfs == VideoFieldScope.CONSTANT && !f.getFieldName().startsWith("*"))
				fields.add(f);
			else if(vfs == VideoFieldScope.OUTPUT) {
				vft = f.getType();
				if(vft != VideoFieldType.NUMERIC)
					fields.add(f);
			} else if(f.getCustomWidgetAttached() != null && (Object)f.getCustomWidgetAttached() instanceof CCombo)
				combos.add(f);
			if(f.getTooltip(false)!=null && !f.getTooltip(false).isEmpty())
				tooltips.add(f);
		}
		// While inactive the lists are only stored, and activateExtension loads them later.
		if(!isActive())
			return;
		loadTable();
	}

	private void loadTable() throws IntViewException {
		try {
			// Clearing first keeps a reload from duplicating rows.
			table1.removeAll();
			if(fields == null && combos == null && tooltips == null)
				return;
			Locale l = manager.getExtensionMgr().getServerLocale();
			// Editing is disabled when the server and client locales match, since there is nothing
			// to translate.
			table1.setEnabled(!LocaleUtils.compareLocales(l,IntViewEnviroment.getClientLocale()));
			// The TreeMap removes duplicates and sorts the keys. For example, a constant "Name"
			// and a tooltip "Name" give one row, and the database is queried once for it.
			TreeMap<String, String> hm = new TreeMap<String, String>();
			TableItem ti;
			String key, tr;
			if(fields != null)
				for(VideoField f:fields) {
					// Constant and output values are trimmed, while combo values below are used
					// exactly as returned.
					key = f.getFieldValue(false).trim();
					if(key.isEmpty() || hm.containsKey(key))
						continue;
					tr = repSqlTranslation(key);
					hm.put(key, tr);
				}
			if(combos != null)
				for(VideoField f:combos)
					for(String s:((CCombo)(Object)f.getCustomWidgetAttached()).getComboValues()) {
						key = s;
						if(key.isEmpty() || hm.containsKey(key))
							continue;
						tr = repSqlTranslation(key);
						hm.put(key, tr);
					}
			if(tooltips != null)
				for(VideoField f:tooltips) {
					key = f.getTooltip(false).trim();
					if(key.isEmpty() || hm.containsKey(key))
						continue;
					tr = repSqlTranslation(key);
					hm.put(key, tr);
				}
			String[] vals = new String[colName.length];
			Set<String> set = hm.keySet();
			for(String k : set) {
				ti = new TableItem(table1, SWT.NONE);
				vals[0] = k;
				// Highlights texts that the click handler will refuse to edit.
				if(vals[0].length() > MAX_CONST_LENGHT)
		 			ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
				vals[1] = hm.get(k);
				ti.setText(vals);
			}
		} catch(Exception e) {
			// Any failure, including a missing table, is rethrown as a VideoException.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), e);
		}
	}

	/**
	 * Returns if the extension is a video type
	 *
	 * @return boolean
	 */
	public boolean isVideoExtension() {
		return true;
	}

	/**
	 * Returns if the extension is enabled or not
	 *
	 * @return boolean
	 */
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Method called to show right side of the video
	 *
	 * @param enabled
	 * @param parent
	 */

	public void toggleRightArea(boolean enabled, Composite parent) {
	}

	/**
	 * Returns the stored translation of key for the client locale, or "" when no row matches.
	 * IntViewException passes through unchanged, and any other error becomes a SqlException.
	 */
	private String repSqlTranslation(String key) throws IntViewException {
		try {
			String value = null;
			ResultSet rs = agent.executeSelect("select ivctrans from ivconsttrans where ivclocale='"+clientLocale+"' " +
					" and ivctext='"+agent.fixStringSpecialChars(key)+"'",false);
			if(rs.next())
				value = rs.getString("ivctrans");
			else
				value = "";
			agent.closeSelect(rs);
			rs.close();
			return value;
		} catch(IntViewException e) {
			throw e;
		} catch(Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.reptransl"), e);
		}
	}
	/**
	 * Empty text removes the stored translation. Otherwise it tries an update and inserts a new
	 * row when no row was changed. Errors are shown in a dialog rather than thrown, since it runs
	 * inside UI listeners.
	 */
	private void memoText(String key, String txt) {
		try {
			if(txt.isEmpty()) {
				agent.executeUpdate("delete from ivconsttrans where ivclocale='"+clientLocale+"' " +
						" and ivctext='"+agent.fixStringSpecialChars(key)+"'");
				return;
			}
			int rows = agent.executeUpdate("update ivconsttrans set ivctrans='"+agent.fixStringSpecialChars(txt)+"'" +
					"where ivclocale='"+clientLocale+"' " +
					" and ivctext='"+agent.fixStringSpecialChars(key)+"'");
			if(rows == 0)
				agent.executeUpdate("insert into ivconsttrans (ivclocale, ivctext, ivctrans) values('"+clientLocale+"'," +
						"'"+agent.fixStringSpecialChars(key)+"','"+agent.fixStringSpecialChars(txt)+"')");
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Simple error message box
	 *
	 * @param exerr
	 */
	private void showErrMsgBox(Exception exerr) {
		// Parents the dialog on the table's shell, so table1 must exist when it is called.
		IntViewErrorMessage ivm = new IntViewErrorMessage(table1.getShell());
		ivm.open(exerr);
	}
}

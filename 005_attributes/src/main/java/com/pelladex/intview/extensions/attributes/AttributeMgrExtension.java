/*
 * Lists the fields of an opened video format in an SWT table, one row per field, and overlays the
 * per-user rule stored in the ivfieldrules table, colouring rows that have a rule green. On
 * activation a dialog asks for a profile, which becomes the user key for rule lookups and enables
 * the table. openVideoFormat copies the fields and redraws only while the extension is active.
 * Selecting a row highlights the matching field widget in magenta, and double-clicking opens an
 * editor whose result is written back into the row. The table is created in getVideoControl and
 * must exist before activateExtension, which reads its shell.
 */
package com.pelladex.intview.extensions.attributes;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Extension to manage visual attributes profiling for field rendering.<p><i>
 * Estensione per gestire la personalizzazione degli attributi di rappresentazione dei campi video.</i>
 */
public class AttributeMgrExtension extends GenericExtension {

	/**
	 * Fields of the loaded format, in the same order as the table rows; null when no format is
	 * loaded, which both listeners and refreshTable test for.
	 */
	Vector fields = null;
	Table table = null;
	/**
	 * Profile returned by the request dialog; null when the dialog is cancelled, which keeps the
	 * table disabled.
	 */
	String authUser = null;
	/**
	 * Widget currently painted magenta and its original background, restored when another row is
	 * selected and cleared on every refresh.
	 */
	Control selectedControl = null;
	Color savedBackground = null;
	/**
	 * Column order is relied on elsewhere: indexes 3 to 7 are checked after editing, 6 and 8 get
	 * wider columns, and findRule fills 3 to 8.
	 */
	static final String [] COLUMN_NAMES = {Messages.getString("text.extensions.attribs.videofile"),Messages.getString("text.extensions.attribs.recordfornat"),
											Messages.getString("text.extensions.attribs.fieldname"),Messages.getString("default.hidden"),Messages.getString("default.protected"),
											Messages.getString("text.extensions.attribs.customshow"),Messages.getString("default.params"),Messages.getString("default.default"),
											Messages.getString("text.extensions.attribs.defaultvalue")};
	
	public void extensionInit(String description, String library, SqlAgent sqlAgent, IntView parent, boolean videoExtension)
	{
		super.extensionInit(description, library, sqlAgent, parent, videoExtension);
		// Drops any format kept from an earlier use, so rows are only rebuilt after
		// openVideoFormat is called again.
		fields = null;		//reset eventuale scheda su estensione video
	}
	
	public void activateExtension(ToolBar toolBar, Menu menu)
	{
		super.activateExtension(toolBar, menu);
		// Reads the table's shell, so getVideoControl must already have built the table.
		AttributeMgrRequest attUser = new AttributeMgrRequest(table.getShell());
		// Blocks until the dialog closes; asName is passed as the system to authenticate against.
		authUser = attUser.open(asName);
		table.setEnabled(authUser!=null);
		// Reloads the rows so that rules are looked up for the profile just chosen.
		refreshTable();
	}
	
	public void attachVideo(VideoFile videoFile)
	{
		//do nothing
	}
	
	public void close()
	{
		if(table!=null && (!table.isDisposed())) table.dispose();
	}
	
	public void detachVideo(VideoFile videoFile)
	{
		//do nothing
	}
	
	public String getName()
	{
		return "Pers.video";
	}
	
	public String getDescription()
	{
		return Messages.getString("text.extensions.attribs.videocust");
	}
	
	public Control getVideoControl(Composite videoPanel)
	{
		try
		{
			Canvas panel=new Canvas(videoPanel,SWT.NONE);
			panel.setLayoutData(new GridData(GridData.FILL_BOTH));
			panel.setLayout(new GridLayout(1,false));
			buildTable(panel);
			// Any failure while building the panel returns null instead of throwing.
			return panel; }
		catch(Exception e) {return null;}
	}
	
	/**
	 * Builds records table
	 * @param panel panel for embedding elements
	 */
	private void buildTable(Canvas panel)
	{
		// Rebuilding disposes the previous table so only one table is attached to the panel.
		if(table!=null && (!table.isDisposed())) table.dispose();
		table=new Table(panel,SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column;
		int loop=0;

		for(String name:COLUMN_NAMES)
		{
			column=new TableColumn(table,SWT.NONE);
			column.setText(name);
			// Columns 6 and 8 hold parameters and default values and are 200 wide; the rest are
			// 100.
			if(loop==6 || loop==8) column.setWidth(200);	//parms and values
			else column.setWidth(100);
			loop++;
		}

		table.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				int index;
				if(fields==null) return;				//no video loaded

				// Ignores an empty selection or a row index with no matching field.
				if((index=table.getSelectionIndex())==-1 || fields.size()<index+1) return;
								
				// Restores the previously highlighted widget before the new one is painted.
				if(selectedControl!=null) selectedControl.setBackground(savedBackground);	
				// Row index i maps to fields element i because refreshTable adds one row per field
				// in order.
				selectedControl= ((VideoField)fields.get(index)).getCustomWidgetAttached().getInternalWidget();
				savedBackground=selectedControl.getBackground();
				selectedControl.setBackground(selectedControl.getDisplay().getSystemColor(SWT.COLOR_MAGENTA));
			}
		});
	
		table.addListener(SWT.DefaultSelection, new Listener()
		{
			public void handleEvent(Event e)
			{
				int index;
				if((index=table.getSelectionIndex())==-1) return;
				
				TableItem item=table.getItem(index);
				String [] initial=new String[COLUMN_NAMES.length];
				for(int loop=0;loop<initial.length;loop++)
				{
					initial[loop]=item.getText(loop);
				}
				
				// Tells the editor whether the field has constant scope.
				AttributeMgrEditor editor=new AttributeMgrEditor(table.getShell(),agent,((VideoField)item.getData()).getScope()==VideoFieldScope.CONSTANT);
				// A null result leaves the row unchanged.
				String [] returned=editor.open(initial,authUser);
				if(returned!=null) 
				{
					// The row turns white only when hidden, protected and assign-default are no
					// and custom class and parameters are empty; column 8 is not checked, so any
					// other result turns it green.
					if(returned[3].equals(Messages.getString("default.no")) && returned[4].equals(Messages.getString("default.no")) &&
							(returned[5].equals("")) && (returned[6].equals("")) &&
							(returned[7].equals(Messages.getString("default.no")))) item.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					else item.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_GREEN));	//update
					item.setText(returned);
				}
			}
		});		
	}
	
	@SuppressWarnings("unchecked")
	public void openVideoFormat(Vector videoFormat)
	{
		// Copies the elements into a new Vector, so later additions to or removals from the
		// caller's vector do not change the rows.
		fields=new Vector();

		for(VideoField field:(Vector<VideoField>)videoFormat)
		{
			fields.add(field);
		}
		// While inactive only the fields are kept; activateExtension draws them later.
		if(!isActive()) return;					//no table rendering
		refreshTable();
	}
	
	/**
	 * Refresh currently opened video format on table 
	 */
	@SuppressWarnings("unchecked")
	private void refreshTable()
	{
		selectedControl=null;
		savedBackground=null;							//reset to previous field
		
		try
		{
			// Rows are cleared before the null check, so with no format loaded the table ends up
			// empty.
			table.removeAll();
			if(fields==null) return;					//video render and detach
			// One array is refilled for each field; findRule writes into it and returns it when a
			// rule exists.
			String [] cols=new String[COLUMN_NAMES.length];

			String [] test;
			TableItem item;
			
			for(VideoField field:(Vector<VideoField>)fields)
			{
				cols[0]=field.getFather().getFather().getVideoName().trim();	//file
				cols[1]=field.getFather().getRecordName().trim();				//record
				// Constant fields have no field name, so their text position is used as the row
				// key and as the ivfield value in the lookup.
				cols[2]=field.getScope()==VideoFieldScope.CONSTANT ? field.getTextPosition() : field.getFieldName().trim();	//field
				cols[3]=Messages.getString("default.no");		//hidden
				cols[4]=Messages.getString("default.no");		//protected
				cols[5]="";										//custom class
				cols[6]="";										//parameters
				cols[7]=Messages.getString("default.no");		//assign default
				cols[8]="";	//default value (blank)
				
				item=new TableItem(table,SWT.NONE);
				item.setData(field);
				// With no rule, the row keeps the defaults set just above and the default
				// background.
				if((test=findRule(cols))!=null)
				{
					cols=test;
					item.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_GREEN));//update
				}
				item.setText(cols);
			}
		}
		catch(Exception e) {throw new VideoException(ExceptionType.ERROR,Messages.getString("error.extensions.buildvideo"),e);}
	}
	
	
	/**
	 * Check if there are database customizations for a specified field
	 * @param cols spot fields representing customization target
	 * @return table fulfilled columns for specified field, returns null if search fails (not found)
	 */
	private String [] findRule(String [] cols)
	{
		try
		{
			// Matches on user, field, record and file, the values taken from columns 0 to 2 and
			// escaped for quoting.
			String sql="select * from ivfieldrules where ivuser='"+escape(authUser)+"' "+" and ivfield='"+escape(cols[2])+
							"' and ivrecord='"+escape(cols[1])+"'"+" and ivfile='"+escape(cols[0])+"'"; 
			ResultSet rs=agent.executeSelect(sql,false);
			// No matching row: closes the result set and returns null.
			if(!rs.next()) 
			{
				agent.closeSelect(rs);
				rs.close(); 
				return null;
			}
			// Only the first matching row is read; boolean columns become yes or no text.
			cols[3]=rs.getBoolean("ivhidden") ? Messages.getString("default.yes") : Messages.getString("default.no");
			cols[4]=rs.getBoolean("ivprotected") ? Messages.getString("default.yes") : Messages.getString("default.no");
			cols[5]=rs.getString("ivcclass");
			cols[6]=rs.getString("ivvclassparms");
			cols[7]=rs.getBoolean("ivsetdft") ? Messages.getString("default.yes") : Messages.getString("default.no");
			cols[8]=rs.getString("ivdftval");
			
			agent.closeSelect(rs);
			rs.close();
			return cols;
		}
		catch(IntViewException ex) {throw ex;}
		catch(Exception e) {throw new SqlException(ExceptionType.ERROR,Messages.getString("error.extensions.repvideo"),e);}		
	}
	
	/**
	 * Doubles single quotes so that a value can be placed inside an SQL string literal
	 * @param value value to escape
	 * @return escaped value, null if value is null
	 */
	private static String escape(String value)
	{
		// For example O'Neil becomes O''Neil, which the database reads back as O'Neil inside a
		// quoted literal.
		return value==null ? null : value.replace("'","''");
	}
	
	public boolean isVideoExtension() {return true;}

	public boolean isEnabled() {return true;}
}

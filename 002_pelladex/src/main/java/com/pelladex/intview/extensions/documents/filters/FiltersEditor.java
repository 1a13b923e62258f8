/*
 * Shows a modal SWT dialog that edits the filter manager's document filters as rows of four
 * widgets: type combo, operator combo, value text and remove button. `open` builds the grid with
 * `loadUI`, fills it with `loadFilters` and then runs the event loop until the shell is disposed.
 * Rows live in `videoMap`, keyed by their remove button, and each SQL-attribute value field keeps
 * an `AttributeChecker` in `attribsChk`. On the shell's Close event, `save` replaces the manager's
 * filters with the rows on screen, and then every checker is unjoined. The type combo index maps
 * to a filter kind: 0–3 are the built-in filters, and index n ≥ 4 is attribute n-4.
 */
package com.pelladex.intview.extensions.documents.filters;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.DocumentsSqlOperatorType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.attributes.AttributeChecker;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.views.CustDateChoser;
import com.pelladex.intview.video.views.CustValuesChoser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Filters editor dialog window
 *
 */
public class FiltersEditor  extends Dialog implements Listener{
	private Shell shell= null; // Shell window
	private FiltersManager filtersMgr= null; // Filters manager
	private EnvironmentManager envMgr= null; // Environment manager
	/**
	 * Indexes 0–3 hold the built-in filter names and the attributes follow in `getAttributes`
	 * order. `save` and the type listener rely on that same order when they map index n to
	 * attribute n-4.
	 */
	private String[] filtersDesc= null; // Filters type names array
	private String[] operatorsDesc= null; // Operators type names array
	private Composite parent= null; // Layout parent component
	// Scrool area container
	private ScrolledComposite scrollComposite= null;
	private Button bAdd= null; // Add new filter button
	/**
	 * Keyed by each row's remove button; the value is that row's array of type combo, operator
	 * combo, value text and remove button.
	 */
	private HashMap<Widget, Widget[]> videoMap= null; // Video components map
	// Association with attributes forloogups
	private HashMap<Widget, AttributeChecker> attribsChk= null;

	// Builds a instance
	public FiltersEditor(Shell shlParent, FiltersManager filtersMgr,
			EnvironmentManager envMgr) {
		super(shlParent);
		this.filtersMgr= filtersMgr;
		this.envMgr= envMgr;
	}

	// Shows the dialog window
	public boolean open() throws Exception {
		setText(Messages.getString("text.extensions.documents.filtersmgr"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM
				| SWT.APPLICATION_MODAL);

		// `loadUI` must run before `loadFilters`, because `addFilter` needs the `parent`
		// composite, the description arrays and the maps that `loadUI` creates.
		shell.setSize(600, 400);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		// Loads the UI
		loadUI();
		// Load stored filters
		loadFilters();
		// Show dialog
		shell.open();
		Display display = parent.getDisplay();

		// Blocks here until the shell is disposed; the method returns true however the dialog
		// ends.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return true;
	}

	// Loads the stored filters into the UI
	private void loadFilters() throws Exception {
		// Dates are shown in the client locale's MEDIUM style, the same format `save` parses them
		// back from.
		DateFormat sdf= DateFormat.getDateInstance(DateFormat.MEDIUM,
				IntViewEnviroment.getClientLocale());
		Enumeration<DocFilter> filters= filtersMgr.getFilters();
		// Iterates the filters onwers managed by the filter manager
		while (filters.hasMoreElements()) {
			DocFilter dc= filters.nextElement();
			// Each stored filter gets a fresh row; `w[0]`, `w[1]` and `w[2]` follow the order
			// `addFilter` fills the array in.
			Widget w[]= addFilter(); // Add new video filter
			Combo c= (Combo) w[0]; // Filter type combo
			Text t= (Text) w[2]; // Filter text

			// The select indexes match the order of `filtersDesc`. Selecting programmatically
			// fires no Selection event, so the type listener does not run and this code applies
			// the field styling itself.
			switch (dc.getFilterType()) {
			case DOC_NAME:
				c.select(0);
				t.setText(dc.getFilterText());
				break;
			case DOC_DESCRIPTION:
				c.select(1);
				t.setText(dc.getFilterText());
				break;
			case DOC_CREATION_DATE:
				c.select(2);
				Date d= dc.getFilterDate();
				t.setEditable(false);
				if (d!=null)
					t.setText(sdf.format(d));
				break;
			case DOC_MODIF_DATE:
				c.select(3);
				d= dc.getFilterDate();
				if (d!=null)
					t.setText(sdf.format(d));
				break;
			case ATTRIBUTE_FILTER:
				// On a read-only combo, `setText` selects the item whose text matches the
				// attribute description, which gives index 4 or higher.
				c.setText(dc.getDocAttribute().getAttributeDescr());
				t.setText(dc.getFilterText());
				// SQL attributes get a cyan field and a joined checker, stored in `attribsChk` so
				// it can be unjoined when the type changes or the dialog closes.
				if (dc.getDocAttribute().getAttributeType()==AttributeType.SQL) { // Slow lookup
					t.setBackground(t.getDisplay().getSystemColor(SWT.COLOR_CYAN));
					AttributeChecker ac= new AttributeChecker(dc.getDocAttribute(),
							envMgr.getExportMgr());
					ac.joinVideo(t, envMgr.getAgent());
					attribsChk.put(t, ac);
				} else if (dc.getDocAttribute().getAttributeType()==AttributeType.FIXED) { // fixed values
					t.setBackground(t.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
					t.setEditable(false);
				}
				break;
			}
			// The operator is chosen by matching its description text in the second combo.
			c= (Combo) w[1];
			c.setText(dc.getConditionType().getDescription());
		}
	}

	// Loads the UI
	private void loadUI() throws IntViewException {
		videoMap= new HashMap<Widget, Widget[]>();
		attribsChk= new HashMap<Widget, AttributeChecker>();
		loadDescrs();
		// UI Construction
		shell.setLayout(new FillLayout()); // Configuracion

		// Vertical scrolling only; the inner composite holds a 4-column grid, one column per row
		// widget.
		scrollComposite= new ScrolledComposite(shell,
				SWT.BORDER | SWT.V_SCROLL);

		parent= new Composite(scrollComposite, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		parent.setLayout(layout);

		// The "+" button spans all four columns, so it sits alone on the first grid row and filter
		// rows follow below it.
		bAdd= new Button(parent, SWT.PUSH);
		GridData gd= new GridData();
		gd.widthHint=50;
		gd.horizontalSpan= 4;
		bAdd.setLayoutData(gd);
		bAdd.setText("+");
		bAdd.setToolTipText(Messages.getString("tooltip.extensions.filteradd"));
		bAdd.addListener(SWT.Selection, this);

		scrollComposite.setContent(parent);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);

		// On resize, the minimum size is recomputed for the current client width, so content wraps
		// to the width and only scrolls vertically.
		scrollComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrollComposite.getClientArea();
				scrollComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));
			}
		});
		// Closing the window routes through `handleEvent`, which saves the filters.
		shell.addListener(SWT.Close, this);
	}

	// Loads descriptions
	private void loadDescrs() throws IntViewException {
		// Worked example: with 3 attributes the size is 7; `i` starts at 3, so `++i` places the
		// attributes at 4, 5 and 6.
		int size= 4 + envMgr.getAttribsMgr().getAttributes().size();
		filtersDesc= new String[size];
		filtersDesc[0]= Messages.getString("text.extensions.documents.docname");
		filtersDesc[1]= Messages.getString("text.extensions.documents.docdescr");
		filtersDesc[2]= Messages.getString("text.extensions.documents.creationdate");
		filtersDesc[3]= Messages.getString("text.extensions.documents.modifydate");
		int i= 3;
		// For each custom attribute
		for(DocsAttribute da: envMgr.getAttribsMgr().getAttributes())
			filtersDesc[++i]= da.getAttributeDescr();
		size= DocumentsSqlOperatorType.values().length;
		operatorsDesc= new String[size];
		i= -1;
		for(DocumentsSqlOperatorType o: DocumentsSqlOperatorType.values())
			operatorsDesc[++i]= o.getDescription();
	}

	/**
	 * Unjoins any checkers still held and disposes the shell if it is still open. After a normal
	 * close, `attribsChk` is already empty, so the loop does nothing.
	 */
	protected void finalize() throws Throwable {
		if (attribsChk!=null) { // Deletes connections for slow lookup
			for(AttributeChecker ac: attribsChk.values())
				ac.unjoinVideo();
		}
		if (!shell.isDisposed()) { // Close the shell
			shell.dispose();
		}
		super.finalize();
	}

	// Show the error message
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm= new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	// Event handler
	@Override
	public void handleEvent(Event event) {
		try {
			// These are separate checks, not else-if branches; each one tests a different kind of
			// source widget.
			if (event.widget==bAdd) {
				addFilter();
			}
			// A remove button's Selection event disposes all four widgets of its row and re-lays
			// out the grid.
			if (videoMap.containsKey(event.widget)) { // Delete filter
				Widget[] tra= videoMap.get(event.widget);
				videoMap.remove(event.widget);
				for(Widget w: tra)
					if (!w.isDisposed())
						w.dispose();
				rebuildVideo();
			}
			// The `finally` block unjoins the checkers even when `save` throws, for example a
			// `ParseException`; the outer catch then shows the error.
			if (event.widget==shell) { // Save filters
				try {
					save();
				} finally { // Deletes connections for slow lookup
					for(AttributeChecker ac: attribsChk.values())
						ac.unjoinVideo();
					attribsChk.clear();
				}
			}
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	// Saves filters
	private void save() throws Exception {
		DateFormat sdf= DateFormat.getDateInstance(DateFormat.MEDIUM,
				IntViewEnviroment.getClientLocale());
		// The rows on screen are read first, then the manager is cleared and rebuilt from them, so
		// removed rows are dropped from the stored set.
		List<DocFilter> newFilters= new ArrayList<DocFilter>();
		// Iterates in `HashMap` order, so the saved filter order need not match the on-screen row
		// order.
		for(Widget[] w: videoMap.values()) {
			DocFilter df= new DocFilter();
			df.setConditionType(DocumentsSqlOperatorType.getConditionByDescr(
					((Combo) w[1]).getText()));
			// Example: with two attributes, type index 5 goes to the default branch and selects
			// attribute 5-4 = 1.
			int i= ((Combo) w[0]).getSelectionIndex();
			// `addFilter` always puts a `Text` in slot 2; the `instanceof` check also reads a
			// `Combo` there.
			String txt= w[2] instanceof Combo ? ((Combo) w[2]).getText() : ((Text) w[2]).getText();
			switch (i) {
			case 0:
				df.setFilterType(DocFilter.FilterType.DOC_NAME);
				df.setFilterText(txt);
				break;
			case 1:
				df.setFilterType(DocFilter.FilterType.DOC_DESCRIPTION);
				df.setFilterText(txt);
				break;
			case 2:
				df.setFilterType(DocFilter.FilterType.DOC_CREATION_DATE);
				// Empty text leaves `filterDate` null; otherwise it is parsed with the same locale
				// format `loadFilters` uses, and a failure propagates to `handleEvent`.
				if (!txt.isEmpty())
					df.setFilterDate(sdf.parse(txt));
				break;
			case 3:
				df.setFilterType(DocFilter.FilterType.DOC_MODIF_DATE);
				if (!txt.isEmpty())
					df.setFilterDate(sdf.parse(txt));
				break;
			default:
				df.setFilterType(DocFilter.FilterType.ATTRIBUTE_FILTER);
				df.setDocAttribute(envMgr.getAttribsMgr().getAttributes().elementAt(i-4));
				df.setFilterText(txt);
				break;
			}
			newFilters.add(df);
		}
		// The manager is cleared only after every row parsed, so a parse failure leaves the stored
		// filters unchanged.
		filtersMgr.clearFilters();
		for(DocFilter df: newFilters)
			filtersMgr.addFilter(df); // Adds the filter
	}

	// Adds a filter component
	private Widget[] addFilter() throws Exception {
		// The four widgets are created in grid order, so they fill exactly one row of the 4-column
		// layout; both combos start at index 0.
		Combo cType= new Combo(parent, SWT.READ_ONLY);
		cType.setItems(filtersDesc);
		cType.select(0);
		Combo cOperator= new Combo(parent, SWT.READ_ONLY);
		cOperator.setItems(operatorsDesc);
		cOperator.select(0);
		final Text tValue= new Text(parent,	SWT.BORDER);
		GridData gd= new GridData(GridData.FILL_HORIZONTAL);
		tValue.setLayoutData(gd);
		// `gd` is the instance already set on `tValue`, so enabling grab here still takes effect.
		gd.grabExcessHorizontalSpace= true;
		Button bRemove= new Button(parent, SWT.PUSH);
		gd= new GridData();
		gd.widthHint=50;
		bRemove.setLayoutData(gd);
		bRemove.setText("-");
		bRemove.setToolTipText(Messages.getString("tooltip.extensions.filterdel"));
		bRemove.addListener(SWT.Selection, this);

		// On each type change, the value field is reset and the previous type's checker is removed
		// before the new type's setup runs.
		cType.addListener(SWT.Selection, new Listener(){

			@Override
			public void handleEvent(Event event) {
				tValue.setEditable(true);
				tValue.setText("");
				tValue.setBackground(tValue.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				AttributeChecker ac= attribsChk.get(tValue);
				if (ac!=null) {
					ac.unjoinVideo();
					attribsChk.remove(tValue);
				}
				int sel= cType.getSelectionIndex();
				// Date filter
				if (sel==2 || sel==3) {
					tValue.setEditable(false);
					CustDateChoser cdc= new CustDateChoser(shell);
					int[] xy= repPosition(tValue);
					String dat= cdc.open(xy[0], xy[1], "GGMMAA", "-");
					if (dat!=null) {
						SimpleDateFormat sdf1= new SimpleDateFormat("dd-MM-yy");
						DateFormat sdf2= DateFormat.getDateInstance(
								DateFormat.MEDIUM, IntViewEnviroment.getClientLocale());
						try {
							tValue.setText(sdf2.format(sdf1.parse(dat)));
						}
						catch(ParseException exp) {
							// Unparsable date: leave the field empty
						}
					}
				}
				// Custom attribute filters
				if (sel>3) {
					// Type index `sel` (4 or more) selects attribute `sel-4`, in the same order as
					// `filtersDesc`.
					DocsAttribute da= null;
					try {
						da= envMgr.getAttribsMgr().getAttributes()
								.get(sel-4);
					} catch (IntViewException exp) {
						// Attribute not available: handled below
					}
					// If the attribute lookup threw or found nothing, the field stays a plain
					// editable white text.
					if (da==null)
						return;
					// Check if a slow lookup must be done
					if (da.getAttributeType()==AttributeType.SQL) {
						tValue.setBackground(tValue.getDisplay().getSystemColor(SWT.COLOR_CYAN));
						ac= new AttributeChecker(da,	envMgr.getExportMgr());
						ac.joinVideo(tValue, envMgr.getAgent());
						attribsChk.put(tValue, ac);
					} else if (da.getAttributeType()==AttributeType.FIXED) { // Fixed values
						tValue.setBackground(tValue.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
						tValue.setEditable(false);
						CustValuesChoser cvc = new CustValuesChoser(shell);
						int[] xy= repPosition(tValue);
						String val= cvc.open(xy[0], xy[1],
								tValue.getBounds().width, da.getAttributeFixedVals());
						if (val!=null) {
							tValue.setText(val);
						}
					}
				}
			}

		});

		// Re-lays out the grid so the new row becomes visible before it is registered.
		rebuildVideo();
		Widget[] tra= new Widget[4];
		tra[0]= cType;
		tra[1]= cOperator;
		tra[2]= tValue;
		tra[3]= bRemove;
		// Keying by the remove button lets `handleEvent` find the whole row from that button's
		// Selection event.
		videoMap.put(bRemove, tra);
		return tra;
	}

	// Sets the components position
	private void rebuildVideo() throws Exception {
		// Uses the same min-size computation as the resize listener, so adding or removing rows
		// updates the scroll range.
		parent.layout(true);
		Rectangle r = scrollComposite.getClientArea();
		scrollComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));
	}

	// Sets the components page coordinates
	private int [] repPosition(Control value) {
		int[] xy= new int[2];
		xy[0]= value.getLocation().x;
		xy[1]= value.getLocation().y;
		Composite father= value.getParent();
		while(father!=null) {
			xy[0]= xy[0] + father.getLocation().x;
			xy[1]= xy[1] + father.getLocation().y;
			if (father instanceof Shell) {
				Shell s= (Shell) father;
				Rectangle r1= s.getClientArea();
				Rectangle r2= s.getBounds();
				xy[0]= xy[0] + (r2.width - r1.width);
				xy[1]= xy[1] + (r2.height - r1.height);
				break;
			}
			else
				father= father.getParent();
		}
		return xy;
	}
}

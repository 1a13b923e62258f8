/*
 * Embeds an external documents view in a bordered SWT composite, filtered by values fixed in the
 * widget parameters or read from other video fields. loadParameters must run first: it fills cols
 * and rows and splits the later entries into fixed filters and dynamic ones. loadWidgetCorrelated
 * then gets the documents extension, resolves the dynamic filters into the shared filters map and
 * builds the view from that map. Mouse-down and focus events on the composite only update the
 * row/column position. getLayoutData turns cols and rows into the widget's span.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.documents.DocumentsMgrExtension;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.manager.ExtensionManager;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.video.VideoCoordinate;
import com.pelladex.intview.video.VideoField;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import lombok.SneakyThrows;

/**
 * Document manager custom widget
 */
public class CDocMgr extends GenericCustomWidget implements Listener, ManageableWidget {

    /**
     * cols and rows are the first two parameters and replace the span in the coordinate from
     * getLayoutData.
     */
    private int cols; // Columns. Set by user
    private int rows; // Rows. Set by user
    /**
     * Filter name to value, passed as is to the external view; dynFilters maps a filter name to
     * the name of the video field that supplies its value.
     */
    private Map<String, String> filters = new HashMap<>();
    private Map<String, String> dynFilters = new HashMap<>();
    private DocumentsMgrExtension dme; // Documents extension manager

    /**
     * Constructor
     *
     * @param videoField Video field
     */
    public CDocMgr(VideoField videoField) {
        super(videoField);
    }

    @Override
    @SneakyThrows
    public Control loadWidgetCorrelated(Composite parent) {
        // Throws a VideoException if the documents extension is not registered, so no composite is
        // created in that case.
        locInit();
        try {
            Composite c = new Composite(parent, SWT.BORDER);

            // SWT standard events
            c.addListener(SWT.MouseDown, this);
            c.addListener(SWT.FocusIn, this);

            // With no extension the composite stays empty, with its listeners but no view.
            if (dme == null) {
                return c;
            }

            // Resolved values are written into filters, so a second load overwrites them with the
            // fields' current raw values.
            if (!dynFilters.isEmpty()) {
                resolveDynFilters();
            }

            // Build external view
            AbstractSqlView view = dme.buildExternalView(c, filters);
            // The view is closed when the composite is disposed, so its life follows the widget.
            c.addDisposeListener((d)->{ dme.closeExternalView(view);});
            
            return c;
        } catch (Exception e) {
            // Any failure, including one from building the view, is rethrown with the widget's
            // symbolic name in the message.
            throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"), getSymbolicName()), e);
        }
    }

    /**
     * Replaces each dynamic filter with the raw value of the video field it names
     */
    private void resolveDynFilters() {
        // Searches every field row of the manager. A null array leaves the dynamic filters
        // unresolved and absent from filters.
        VideoField[][] fieldMaps = getVideoField().getFather().getFather().getManager().getVideoFields();
        if (fieldMaps == null) {
            return;
        }
        
        // Example: dynFilters {CUST=CUSTNO} gives filters {CUST=<raw value of field CUSTNO>}; if
        // no field is named CUSTNO, CUST is left out of filters.
        for (String k : dynFilters.keySet()) {
            String v = dynFilters.get(k);

            maps:
            for (VideoField[] fieldMap : fieldMaps) {
                if (fieldMap != null) {
                    for (VideoField field : fieldMap) {
                        if (field != null && field.getFieldName().equals(v)) {
                            filters.put(k, field.getFieldRawValue());
                            // The labelled break stops at the first field with a matching name,
                            // across all rows.
                            break maps;
                        }
                    }
                }
            }

        }
    }
    
    @Override
    public IntViewLayoutData getLayoutData() {
        IntViewLayoutData data = super.getLayoutData();
        try {
            // The clone keeps the base coordinate untouched while the span is replaced.
            VideoCoordinate coor = data.getCoor().clone();
            coor.setNumOfCols(cols);
            coor.setNumOfRows(rows);
            return new IntViewLayoutData(coor);
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the base layout data is returned without the configured span.
            e.printStackTrace();
            return data;
        }
    }
    
    @Override
    public void handleEvent(Event event) {
        // Both registered events only record the row/column position.
        setRowColPosition();
    }

    @Override
    public void loadParameters(String[] parms) throws DataException {
        try {
            // Example: {"4","10","TYPE;INV","CUST;?CUSTNO"} gives 4 columns, 10 rows, fixed filter
            // TYPE=INV and dynamic filter CUST from field CUSTNO. A repeated name keeps the last
            // value.
            cols = Integer.parseInt(parms[0]);
            rows = Integer.parseInt(parms[1]);
            for (int i = 2; i < parms.length; i++) {
                String[] f = parms[i].split(";");
                // An entry without ";" throws ArrayIndexOutOfBoundsException, which is reported
                // below as malformed parameters.
                if (f[1].startsWith("?")) {
                    dynFilters.put(f[0], f[1].substring(1));
                } else {
                    filters.put(f[0], f[1]);
                }
            }
        } catch (Exception e) {
            throw new DataException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), e);
        }
    }

    /**
     * Custom widget pretty name
     *
     * @return Custom widget pretty name for design tool
     */
    public static String getSymbolicName() {
        return Messages.getString("text.video.DocMgr");
    }

    public void locInit() throws VideoException {
        try {
            // Walks up from the field to the extension manager that owns the documents extension.
            ExtensionManager em = getVideoField().getFather().getFather().getManager().getManager().getManager().getExtensionMgr();
            dme = (DocumentsMgrExtension) em.getExtension(DocumentsMgrExtension.class);
            if (dme == null) {
                throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.video.docsnotfound"), null);
            }
        } catch (Exception e) {
            // The missing-extension DocumentException is also caught here and wrapped in a
            // VideoException.
            throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.dociniterror"), e);
        }
    }

}

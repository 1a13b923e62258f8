/*
 * Adds a hover tooltip to an input widget; the tooltip text comes from a SQL query built from the
 * one widget parameter. On hover, loadTooltip replaces $LIBFILE$ with the file's library name and
 * $FIELD$ with the widget's current text. It then keeps the first column of the first row in
 * tooltiptext. That cached text is reused until checkWidgetValue or a new widget load clears it,
 * so the next hover queries again.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Widget;

import lombok.SneakyThrows;

public class CIOSqlTt extends IOCustomWidget {

    /**
     * Query template; only the first parameter is used.
     */
    private String sql = null;
    private SqlAgent sqla;
    private String tooltiptext;

    public CIOSqlTt(VideoField videoField) {
        super(videoField);
    }

    @Override
    @SneakyThrows
    public Control loadWidgetCorrelated(Composite parent) {
        Control c = super.loadWidgetCorrelated(parent);
        // Clears any text cached for an earlier widget, since this one may hold a different value.
        this.tooltiptext = null;
        c.addListener(VideoBuilder.getMouseHoverEvent(), l -> {
            // A failed query or a query with no row leaves the cache null, so every hover retries
            // the query.
            if (tooltiptext == null) {
                loadTooltip();
            }
            // Each hover creates a new balloon; null or empty text shows nothing.
            createAndShowBalloonToolTip(parent.getShell(), tooltiptext, true);
        });
        return c;
    }

    /**
     * Synchronized so that concurrent calls do not both set up the agent and run the query at
     * once.
     */
    private synchronized void loadTooltip() {
        ResultSet rs = null;
        try {
            if (this.sqla == null) {
                // The system SQL agent is fetched on first use and kept for later queries.
                this.sqla = this.getVideoField().getFather().getFather().getManager().getManager().getManager().getSqlSystemAgent();
            }
            String _sql = this.sql;
            VideoFile vf = this.getVideoField().getFather().getFather();
            _sql = _sql.replace("$LIBFILE$", vf.getFileLibName());
            // A template without $FIELD$ is never run, so its tooltip stays empty.
            if (_sql.contains("$FIELD$")) {
                String txt = "";
                // Only Text and StyledText are read; any other internal widget uses an empty
                // string.
                if (this.getInternalWidget() instanceof Text) {
                    txt = ((Text) this.getInternalWidget()).getText();
                } else if (this.getInternalWidget() instanceof StyledText) {
                    txt = ((StyledText) this.getInternalWidget()).getText();
                }
                // Quotes are doubled so the text stays a single SQL literal
                _sql = _sql.replace("$FIELD$", txt.replace("'", "''"));
                _sql = SqlUtilities.fixNewLine(_sql);
                rs = this.sqla.executeSelect(_sql, false);
                if (rs.next()) {
                    // String.valueOf turns a SQL NULL into the text "null".
                    this.tooltiptext = String.valueOf(rs.getObject(1)).trim();
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the hover then shows no tooltip.
            e.printStackTrace();
        } finally {
            if (rs != null) {
                // The result set is always handed back to the agent, even when reading it failed.
                this.sqla.closeSelect(rs);
            }
        }
    }

    /**
     * Creates and shows the ToolTip
     *
     * @param shell Parent shell
     * @param message The ToolTip message
     * @param autohide Autohide
     */
    private void createAndShowBalloonToolTip(Shell shell, String message, boolean autohide) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // ToolTip associated with no particular Control on the screen
        ToolTip tt = new ToolTip(shell, SWT.ICON_INFORMATION);
        tt.setText(message);
        tt.setAutoHide(autohide);
        tt.setVisible(true);
    }

    @Override
    @SneakyThrows
    public boolean checkWidgetValue(Widget w) {
        // A value check may follow an edit, so the cached text is dropped and the next hover runs
        // the query with the new text.
        this.tooltiptext = null;
        return super.checkWidgetValue(w);
    }

    @Override
    @SneakyThrows
    public void loadParameters(String[] parms) {
        try {
            // An empty parameter array throws here and is reported as malformed parameters;
            // @SneakyThrows lets the checked DataException through.
            this.sql = parms[0];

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
        return Messages.getString("text.video.IOTt");
    }

}

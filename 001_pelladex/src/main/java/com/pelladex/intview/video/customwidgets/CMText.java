package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoCoordinate;
import com.pelladex.intview.video.VideoField;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class CMText extends IOCustomWidget {

    private int cols; // Columns. Set by user
    private int rows; // Rows. Set by user
    /**
     * Characters per row; the field value is stored as fixed-width rows of this length.
     */
    private int rowchars; // Set by user
    /**
     * Maximum row count, set in locInit as field length / rowchars, e.g. 200 / 40 = 5 rows.
     */
    private int rowlimit; // Computed. Row limit number

    public CMText(VideoField videoField) {
        super(videoField);
    }

    @Override
    public void loadParameters(String[] parms) throws IntViewException {
        try {
            cols = Integer.parseInt(parms[0]);
            rows = Integer.parseInt(parms[1]);
            rowchars = Integer.parseInt(parms[2]);

        } catch (Exception e) {
            throw new DataException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), e);
        }
    }

    @Override
    protected int getStyle() {
        return super.getStyle() | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
    }

    @Override
    public IntViewLayoutData getLayoutData() {
        IntViewLayoutData data = super.getLayoutData();
        try {
            VideoCoordinate coor = data.getCoor().clone();
            coor.setNumOfCols(cols);
            coor.setNumOfRows(rows);
            return new IntViewLayoutData(coor);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Custom converter for translating input data
     *
     * @param source Widget value to be given to the normalized video field value
     * @return translated value to be set to the normalized video field (no check is being performed!)
     */
    @Override
    public Object localToAsValue(Object source) {
        if (source == null || !(source instanceof String)) {
            return super.localToAsValue(source);
        }

        String value = (String) source;
        value = value.replace("\r", ""); // Remove carriage returns (for windows)
        // Each line is right-padded with spaces to rowchars, e.g. rowchars 5, "ab\ncd" gives "ab
        // cd   ". Longer lines are appended unchanged.
        String vals[] = value.split("\n");
        StringBuilder outText = new StringBuilder();

        for (String val : vals) {
            outText.append(val);
            if (val.length() < rowchars) {
                char pad[] = new char[rowchars - val.length()];
                Arrays.fill(pad, ' ');
                outText.append(pad);
            }
        }

        return outText.toString();
    }

    /**
     * Custom converter for translating normalized field value into rows of the widget
     *
     * @param source Normalized field value
     * @return converted value
     */
    @Override
    public String aSToLocalValue(String source) {
        // A value shorter than one row is handed to the superclass unchanged.
        if (source == null || source.length() < rowchars) {
            return super.aSToLocalValue(source);
        }

        StringBuilder otext = new StringBuilder();
        // Splits into rowchars-wide chunks, trimming trailing padding from each except the last,
        // which is appended as is.
        do {
            otext.append(source.substring(0, rowchars).stripTrailing());
            otext.append(System.lineSeparator());
            source = source.substring(rowchars);
        } while (source.length() > rowchars);
        otext.append(source);

        return otext.toString();
    }

    @Override
    public Control loadWidgetCorrelated(Composite parent) throws IntViewException {
        Control c = super.loadWidgetCorrelated(parent);

        if (c instanceof Text) {
            ((Text) c).setTextLimit(Text.LIMIT);
        } else if (c instanceof StyledText) {
            ((StyledText) c).setTextLimit(Text.LIMIT);
        }

        return c;
    }

    @Override
    public void modifyText(ModifyEvent e) {
        if (!(e.widget instanceof StyledText)) {
            return;
        }

        StyledText t = (StyledText) e.widget;
        String txt = t.getText();
        if (txt.isEmpty()) {
            return;
        }
        String separator = System.lineSeparator();
        // Last character of the platform separator, e.g. '\n' for "\r\n".
        char nl = separator.toCharArray()[separator.length() - 1];

        RowData d = loadRowData(txt, ((StyledText) e.widget).getCaretOffset(), separator.length());

        // Line fixing: eof, multiple rows, eol
        boolean err = false, change = false;

        // Eof fix
        if (d.eof) {
            // More rows than rowlimit: text after the end of the last allowed row is dropped.
            txt = txt.substring(0, d.eol[d.eol.length - 1]);
            change = true;
            err = true;
        }

        // MULTIROWS FIX
        for (int i = d.ini.length; --i >= 0;) {
            if (d.eol[i] - d.ini[i] > rowchars) {
                txt
                        = new StringBuilder(txt.substring(0, d.ini[i] + rowchars)).append(txt.substring(d.eol[i])).toString();
                err = true;
                change = true;
            }
        }

        // EOL
        int p = txt.lastIndexOf(nl); // Last row index
        if (p < 0) {
            p = 0;
        }

        if (err) {
            // Offsets are recomputed after any truncation, since the text has changed.
            d = loadRowData(txt, ((StyledText) e.widget).getCaretOffset(), separator.length());
        }

        String tail = null;
        // A full last row gets a separator appended automatically, unless one is already there or
        // the row limit is reached.
        if ((tail = txt.substring(p)).replace(separator, "").length() == rowchars
                && !tail.endsWith(separator) && d.i + 1 < rowlimit) {
            txt = new StringBuilder(txt).append(separator).toString();
            change = true;
        }

        if (change) {
            t.setText(txt);
            // Moves the caret to the end of the rewritten text.
            t.setCaretOffset(txt.length() + 1);
        }

    }

    @Override
    public void verifyText(VerifyEvent e) {
        // Filters
        if (uppercase) {
            e.text = e.text.toUpperCase();
        }

        // Keypad decimal key gives the client locale decimal separator
        if (VideoBuilder.checkKeypadDecimal(e)) {
            if (symbols == null) {
                symbols = new DecimalFormatSymbols(IntViewEnviroment.getClientLocale());
            }
            // Replaces the last character of the keypad input with the client locale's decimal
            // separator.
            e.text = new StringBuilder(e.text.substring(0, e.text.length() - 1)).append(symbols.getDecimalSeparator()).toString();
        }

        String separator = System.lineSeparator();

        // Forbidden char and max capacity checks
        if (!(e.widget instanceof StyledText)
                || e.text.isEmpty()
                || (!e.text.equals(separator) && Character.isISOControl(e.text.charAt(0)))) {
            return;
        }

        String txt = ((StyledText) e.widget).getText();
        int caret = ((StyledText) e.widget).getCaretOffset();
        if (txt.isEmpty()) {
            return;
        }

        // Row data around the caret
        RowData d = loadRowData(txt, caret, separator.length());

        // EOF
        if (d.eof) {
            e.doit = false;
            return;
        }

        // At the last allowed row a newline is refused.
        if (d.i + 1 >= rowlimit && Character.isISOControl(e.text.charAt(0))) {
            e.doit = false;
            return;
        }

        int start = d.ini[d.caretrow];
        int end = d.eol[d.caretrow];

        String lastrow = txt.substring(start, end).replace(separator, "");

        // A full caret row refuses input when no more rows are allowed, or when typing a printable
        // character in a row before the last.
        if (lastrow.length() >= rowchars
                && (d.i + 1 >= rowlimit
                || (!Character.isISOControl(e.text.charAt(0)) && d.caretrow < d.i))) {
            e.doit = false;
            return;
        }
    }

    /**
     * Loads data about the rows of the text and the row of the cursor
     *
     * @param txt Control text
     * @param caret Cursor index
     * @param eofLen Length of the transition row (which is part of the text)
     * @return Row data
     */
    private RowData loadRowData(String txt, int caret, int eofLen) {
        RowData d = new RowData();

        String separator = System.lineSeparator();
        // Uses the first character of the separator, e.g. '\r' for "\r\n"; each next row starts
        // eofLen characters after it.
        char nl = separator.toCharArray()[0]; // First char of the separator

        // FIRST row
        int pos1 = txt.indexOf(nl);
        d.eol[0] = pos1 >= 0 ? pos1 : txt.length();

        while (pos1 >= 0) {
            d.i++;
            // Reaching rowlimit marks eof and stops, so the arrays, sized rowlimit, are never
            // overrun.
            if (d.i >= rowlimit) {
                d.eof = true;
                break;
            }
            d.ini[d.i] = d.eol[d.i - 1] + eofLen;
            if ((pos1 = txt.indexOf(nl, pos1 + 1)) >= 0) {
                d.eol[d.i] = pos1;
            } else {
                d.eol[d.i] = txt.length();
            }

            // caretrow stays 0 when the caret lies in the first row.
            if (caret >= d.ini[d.i] && caret <= d.eol[d.i]) {
                d.caretrow = d.i;
            }
        }
        return d;
    }

    /**
     * Row data preloading data class
     */
    private class RowData {

        /**
         * Row counter
         */
        int i = 0;
        /**
         * EOF
         */
        boolean eof;
        /**
         * Row of the caret
         */
        int caretrow = 0;
        /**
         * Row start offsets
         */
        int ini[];
        /**
         * Row end offsets
         */
        int eol[];

        private RowData() {
            ini = new int[rowlimit];
            eol = new int[rowlimit];
        }
    }

    @Override
    public void locInit() {
        super.locInit();
        // rowchars of zero makes this division throw.
        rowlimit = videoField.getFieldLen() / rowchars;
    }

    /**
     * Custom widget pretty name
     *
     * @return Custom widget pretty name for design tool
     */
    public static String getSymbolicName() {
        return Messages.getString("text.video.Multiline");
    }
}

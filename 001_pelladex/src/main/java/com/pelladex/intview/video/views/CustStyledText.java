/*
 * Shows appended, optionally coloured text on both client types: a StyledText on CLIENT, and on
 * WEB a Browser whose HTML page is rebuilt from all appended segments. Each public method switches
 * on IntViewEnviroment.CLIENT_TYPE, forwarding to the StyledText on CLIENT and answering from
 * counters kept by appendHtml on WEB. setTextLimit and setTopIndex do nothing on WEB. Only the
 * child for the client type seen at construction is created, so every call relies on that type
 * staying the same.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class CustStyledText extends Composite
{
    StyledText styledText = null;
    Browser browser = null;
    /**
     * Every WEB append in order, re-rendered in full each time; null on CLIENT.
     */
    private Vector<IntTextAndStyle> segments = null;
    /**
     * Running totals used on WEB in place of the StyledText counts.
     */
    private int charCount = 0;
    private int lineCount = 0;
    /**
     * Style bits from the constructor; the Composite itself is created with SWT.NONE, and the bits
     * go to the child.
     */
    private int style = 0;

    public CustStyledText(Composite parent, int style)
    {
        super(parent, SWT.NONE);
        this.style = style;

        if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB)
        {
            segments = new Vector<IntTextAndStyle>();
        }
        createControls();
    }

    private void createControls()
    {
        setLayout(new FillLayout());

        switch (IntViewEnviroment.CLIENT_TYPE)
        {
            case CLIENT:
                styledText = new StyledText(this, style);

                break;
            case WEB:
                // Only scroll bar, border, focus and text direction bits reach the Browser; any
                // other bits are dropped.
                browser = new Browser(this,
                        style & (SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.NO_FOCUS | SWT.LEFT_TO_RIGHT));

                break;
        }
        // Disposes whichever child exists, each in its own try, so a failure on one does not stop
        // the other.
        addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                try
                {
                    if (styledText != null && !styledText.isDisposed())
                    {
                        styledText.dispose();
                    }
                }
                catch (Exception ex)
                {}

                try
                {
                    if (browser != null && !browser.isDisposed())
                    {
                        browser.dispose();
                    }
                }
                catch (Exception ex)
                {}
            }
        });
    }

    public int getCharCount()
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
            case CLIENT:
                return styledText.getCharCount();
            case WEB:
                return charCount;
        }
        // Reached only for a client type other than CLIENT and WEB.
        return 0;
    }

    public int getTextLimit()
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
            case CLIENT:
                return styledText.getTextLimit();
            case WEB:
                // The WEB path keeps no limit.
                return Integer.MAX_VALUE;
        }
        return 0;
    }

    /**
     * Only the CLIENT widget has a limit; on WEB the call does nothing.
     */
    public void setTextLimit(int limit)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
            case CLIENT:
                styledText.setTextLimit(limit);
        }
    }

    public void append(String text, CustStyleRange style)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
            case CLIENT:
                int offset = 0;

                if (style != null)
                {
                    // The count before appending is the start of the new text. Example: with 12
                    // characters present, appending abc styles offsets 12 to 14.
                    offset = styledText.getCharCount();
                }
                styledText.append(text);

                if (style != null)
                {
                    StyleRange range = new StyleRange();
                    range.start = offset;
                    range.length = text.length();

                    if (style.getForeground() != 0)
                    {
                        // Any nonzero foreground gives blue here, whatever its value; zero leaves
                        // the text unstyled.
                        range.foreground = getDisplay().getSystemColor(SWT.COLOR_BLUE);

                        styledText.setStyleRange(range);
                    }
                }

                break;
            case WEB:
                appendHtml(text, style);
        }
    }

    /**
     * Updates the counters and stores the segment, then rebuilds the whole page from every segment
     * and sets it on the browser, so each append costs time in proportion to all the text so far.
     */
    private void appendHtml(String text, CustStyleRange style)
    {
        charCount += text.length();

        // Counts newlines: indexOf moves i to the next one, and the loop step moves past it.
        // Example: a, newline, b, newline adds 2.
        for (int i = 0; i < text.length(); i++)
        {
            i = text.indexOf("\n", i);

            if (i == -1)
            {
                break;
            }
            lineCount += 1;
        }
        segments.add(new IntTextAndStyle(text, style));

        StringBuffer buf = new StringBuffer();

        for (IntTextAndStyle tas : segments)
        {
            // A nonzero foreground is taken as an SWT system colour id and turned into a font tag
            // with its HTML colour.
            if (tas.getStyle() != null && tas.getStyle().getForeground() != 0)
            {
                String htmlColor = VideoBuilder.colorToHTML(
                        getDisplay().getSystemColor(tas.getStyle().getForeground()));
                buf.append("<font color=\"#" + htmlColor + "\">");
            }
            // the text is plain, so markup characters are escaped
            buf.append(tas.getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));

            if (tas.getStyle() != null && tas.getStyle().getForeground() != 0)
            {
                buf.append("</font>");
            }
        }
        // Newlines become BR tags only after each segment has been escaped, so these tags are not
        // escaped themselves.
        browser.setText(
                "<HTML>" + buf.toString().replace("\n", "<BR>") + "</HTML>");
    }

    public int getLineCount()
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
            case CLIENT:
                return styledText.getLineCount();
            case WEB:
                return lineCount;
        }
        return 0;
    }

    public void setTopIndex(int topIndex)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
            case CLIENT:
                styledText.setTopIndex(topIndex);
        }
    }

    /**
     * One WEB append: its text and its optional style, which may be null.
     */
    class IntTextAndStyle
    {
        private String text = null;
        private CustStyleRange style = null;

        public final String getText()
        {
            return text;
        }

        public final CustStyleRange getStyle()
        {
            return style;
        }

        public IntTextAndStyle(String text, CustStyleRange style)
        {

            this.text = text;
            this.style = style;
        }
    }
}

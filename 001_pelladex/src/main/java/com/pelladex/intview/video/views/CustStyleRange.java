/*
 * Holds one int foreground value for a text segment; 0, the default, means uncoloured.
 */
package com.pelladex.intview.video.views;

public class CustStyleRange
{
    private int foreground = 0;

    public void setForeground(int foreground)
    {
        this.foreground = foreground;
    }

    public int getForeground()
    {
        return this.foreground;
    }
}

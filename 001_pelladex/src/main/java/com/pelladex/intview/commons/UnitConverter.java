/*
 * Returns a default width and height from either the client or the web implementation, chosen by
 * the static IntViewEnviroment.CLIENT_TYPE. Both overloads switch on that value and pass their
 * arguments through unchanged.
 */
package com.pelladex.intview.commons;

import com.pelladex.intview.video.IntViewEnviroment;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

public class UnitConverter
{
    // ************************************************
    // PUBLIC METODS
    // ************************************************
    public static int[] getDefaultWidthAndHeight(Composite wid, Font font)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            return UnitConverterCli.getDefaultWidthAndHeight(wid, font);
        case WEB:
            return UnitConverterWeb.getDefaultWidthAndHeight(wid, font);
        }
        // Reached only when CLIENT_TYPE is neither CLIENT nor WEB; the caller then gets null
        // instead of an array.
        return null;
    }
    
    /**
     * @see UnitConverter#getDefaultWidthAndHeight(Composite, Font)
     * @param gc - GC
     * @return The default width and height
     */
    public static int[] getDefaultWidthAndHeight(GC gc)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            return UnitConverterCli.getDefaultWidthAndHeight(gc);
        case WEB:
            return UnitConverterWeb.getDefaultWidthAndHeight(gc);
        }
        return null;
    }
}

package com.pelladex.intview.commons;

import com.pelladex.intview.video.IntViewEnviroment;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Widget;

/**
 * Builds SWT resources and widgets, delegating to the <B>client/server</B> or the <B>web</B>
 * implementation according to the current environment.
 * 
 */
public class VideoBuilder
{
    /**
     * Keypad decimal detection is on by default; when off checkKeypadDecimal always returns false.
     */
    private static boolean checkKeypadDecimalEnabled = true;

    // *************************************************************
    // METHODS FOR A NULL COMPOSITE, SHELL, ETC
    // *************************************************************
    
    /**
     * Loads an image and returns the Image that is referenced
     * 
     * @param display - The device of the image
     * @param imgUrl - The image URL. It is used for the video using client/server.
     * @param icoImage - The ICON id. It is used for the video using web.
     * @return the Image
     */
    public static synchronized Image loadImage(Device display, URL imgUrl, String icoImage)
    {
        Image resul = null;
        // Client/server loads the image from the URL and ignores icoImage; web uses only the icon
        // id.
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            resul = VideoBuilderCli.loadImage(display, imgUrl);
            break;
        case WEB:
            resul = VideoBuilderWeb.loadImage(icoImage);
            break;
        }
        return resul;
    }
    
    /**
     * Build a MenuItem in the specific environment.
     * 
     * @param parent - The menu in which this menu item will be created
     * @param style - It is the style that will be applied over the menuItem
     * @param image - It is the ID of image that will be displayed in the menu.
     * @param text The text Id of the text that will be displayed in the menu.
     * @param iconId The icon that will be displayed in the menu.
     * @return the menu item
     */
    public static synchronized MenuItem buildMItem(Menu parent, int style, String image, String text,
            int iconId)
    {
        MenuItem resul = null;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            resul = VideoBuilderCli.buildMItem(parent, style, image, text, iconId);
            break;
        case WEB:
            resul = VideoBuilderWeb.buildMItem(parent, style, image, text, iconId);
            break;
        }
        return resul;
    }
    
    // *************************************************************************
    // METHODS TO MANAGE IMAGES, CURSOR, RESOURCES, COLORS, FONTS
    // *************************************************************************
    /**
     * Search a predefine cursor
     * 
     * @param wid - the device
     * @param cursorId - the cursor id
     * @return the cursor
     */
    public static synchronized Cursor getCursor(Device wid, int cursorId)
    {
        Cursor resul = null;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            resul = VideoBuilderCli.getCursor(wid, cursorId);
            break;
        case WEB:
            resul = VideoBuilderWeb.getCursor(wid, cursorId);
            break;
        }
        return resul;
    }
    
    /**
     * Dispose a resource.
     * 
     * @param res - the resource
     */
    public static synchronized void disposeResource(Resource res)
    {
        // In the web environment resources are not disposed here.
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            VideoBuilderCli.disposeResource(res);
            break;
        case WEB:
            break;
        }
    }
    
    /**
     * Get a font
     * 
     * @return The font for the current display
     */
    public static synchronized Font getFont(Device device, FontData ft)
    {
        Font resul = null;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            resul = VideoBuilderCli.getFont(device, ft);
            break;
        case WEB:
            resul = VideoBuilderWeb.getFont(device, ft);
            break;
        }
        return resul;
    }
    
    /**
     * It creates a new color according to the Red, Green, Blue values
     * 
     * @param device
     * @param red
     * @param green
     * @param blue
     * @return the Color
     */
    public static synchronized Color getColor(Device device, int red, int green, int blue)
    {
        Color resul = null;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            resul = VideoBuilderCli.getColor(device, red, green, blue);
            break;
        case WEB:
            resul = VideoBuilderWeb.getColor(device, red, green, blue);
            break;
        }
        return resul;
    }
    
    public static synchronized int getToolStyle()
    {
        int resul = SWT.NONE;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            // Client/server returns style value 4, web returns SWT.NONE.
            resul = 4;
            break;
        case WEB:
            resul = SWT.NONE;
            break;
        }
        return resul;
    }
    
    /**
     * Return the client area for the device.
     * 
     * @param display - the device
     * @return the region in which the shell could be opened.
     */
    public static synchronized Rectangle getClientArea(Device display)
    {
        Rectangle monitRegion = null;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            monitRegion = VideoBuilderCli.getClientArea(display);
            break;
        case WEB:
            monitRegion = VideoBuilderWeb.getClientArea(display);
            break;
        }
        return monitRegion;
    }
    
    /**
     * This <code>Method</code> works as a substitute of widget.setBorder(boolean), delegating to
     * the implementation of the current environment.
     * 
     * @param widget
     */
    public static synchronized void setWidgetBorder(Widget widget)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            VideoBuilderCli.setWidgetBorder(widget);
            break;
        case WEB:
            VideoBuilderWeb.setWidgetBorder(widget);
            break;
        default:
            break;
        }
    }
    
    /**
     * Checks whether the event is the keypad decimal char. When the check is disabled it always
     * returns false.
     * 
     * @param event - It is the event that will be checked
     * @return true when the event is the keypad decimal char - false otherwise.
     */
    public static synchronized boolean checkKeypadDecimal(VerifyEvent event)
    {
        if (!checkKeypadDecimalEnabled)
            return false;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            return VideoBuilderCli.checkKeypadDecimal(event);
        case WEB:
            return VideoBuilderWeb.checkKeypadDecimal(event);
        default:
            return false;
        }
    }
    
    /**
     * Give the focus to the next control.
     * 
     * @param wid
     */
    public static synchronized void traverseNext(Control wid)
    {
        // Focus traversal is only performed in the client/server environment.
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            VideoBuilderCli.traverseNext(wid);
            break;
        case WEB:
            // Nothing to do for WEB
            break;
        }
    }
    /**
     * Give the focus to the previous control.
     * 
     * @param wid
     */
    public static synchronized void traversePrv(Control wid)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            VideoBuilderCli.traversePrv(wid);
            break;
        case WEB:
            // Nothing to do for WEB
            break;
        }
    }
    /**
     * Builds a six-digit uppercase RGB hex string without a leading '#', e.g. (255, 10, 0) gives
     * "FF0A00".
     */
    public static synchronized String colorToHTML(Color c)
    {
        String p1 = toHexPair(c.getRed());
        String p2 = toHexPair(c.getGreen());
        String p3 = toHexPair(c.getBlue());
        return p1 + p2 + p3;
    }
    /**
     * Return the control position.
     * 
     * @param wid COntrol
     * @return the position of the control
     */
    public static synchronized int[] getControlPosition(Control wid)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            return VideoBuilderCli.getControlPosition(wid);
        case WEB:
            return VideoBuilderWeb.getControlPosition(wid);
        }
        return null;
    }
    /**
     * Converts a color value from decimal code to hexadecimal code<BR>
     * toHexPair(255) yields "FF"<BR>
     * toHexPair( 10) yields "0A"
     * 
     * @param decColor value to convert
     * @return 2 hexadecimal digit hex pair string (uppercase)
     */
    private static String toHexPair(int decColor)
    {
        // The low nibble is the last four bits, e.g. 10 gives 0x0A.
        byte lowNibble = (byte)(decColor & 0xff & 0x0f);
        // No mask is applied, so only components 0 to 255 give a high nibble of 0 to 15; for 200
        // it is 12, giving "C8".
        byte highNibble = (byte)(decColor >>> 4);
        
        return toHexDigit(highNibble) + toHexDigit(lowNibble);
    }
    
    /** Converts a hexadecimal digit value to uppercase string<BR>
     * zero based digit
     * @return 1 uppercase hexadecimal digit
     *
     */
    private static String toHexDigit(byte hexDigit)
    {
        switch(hexDigit)
        {
        case 0: return "0";
        case 1: return "1";
        case 2: return "2";
        case 3: return "3";
        case 4: return "4";
        case 5: return "5";
        case 6: return "6";
        case 7: return "7";
        case 8: return "8";
        case 9: return "9";
        case 10: return "A";
        case 11: return "B";
        case 12: return "C";
        case 13: return "D";
        case 14: return "E";
        case 15: return "F";
        // Any value outside 0 to 15 is written as "0".
        default: return "0";
        }
    }
    
    /**
     * Returns the number of custom selection buttons: 32 in the version Client/Server and 15 in
     * the version Web.
     * 
     * @return the number of buttons
     */
    public static int getCustButtonSelList()
    {
        
        // The number of custom selection buttons depends on the environment: 32 for client/server,
        // 15 for web, 0 otherwise.
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            return 32;
        case WEB:
            return 15;
        }
        return 0;
    }
    
    /**
     * Converts a null key code. In the web version the conversion is delegated, in the
     * client/server version the key code is returned unchanged.
     * 
     * @param keyCode - Original key code
     * @return The converted keyCode.
     */
    public static synchronized int cnvNullKeyCode(int keyCode)
    {
        // Client/server returns the key code unchanged; only the web version converts it.
        int resul = keyCode;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            break;
        case WEB:
            resul = VideoBuilderWeb.cnvNullKeyCode(keyCode);
            break;
        }
        return resul;
    }
    
    /**
     * This method will close the application based on the version that will be used.
     * 
     * @param exitCode - Code Error of closing the application
     */
    public static synchronized void closeApp(int exitCode)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            VideoBuilderCli.closeApp(exitCode);
            break;
        case WEB:
            VideoBuilderWeb.closeApp(exitCode);
            break;
        }
    }
    
    public static synchronized Rectangle computeTrim(Scrollable obj, int x, int y, int w, int h)
    {
        Rectangle resul = null;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            resul = VideoBuilderCli.computeTrim(obj, x, y, w, h);
            break;
        case WEB:
            resul = VideoBuilderWeb.computeTrim(obj, x, y, w, h);
            break;
        }
        return resul;
    }
    
    public static synchronized ScrollBar getVerticalBar(Composite obj)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            return VideoBuilderCli.getVerticalBar(obj);
        case WEB:
            // The web environment has no vertical bar to return, so callers must accept null.
            return null;
        }
        return null;
    }
    public static synchronized Control getVideoComposite(Control viewer)
    {
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            return VideoBuilderCli.getVideoComposite(viewer);
        case WEB:
            // In the web environment the viewer itself is used as the video composite.
            return viewer;
        }
        return viewer;
    }
    
    /**
     * Not synchronized, unlike the setter, so a reader may see a stale value from another thread.
     */
    public static boolean isCheckKeypadDecimal()
    {
        return checkKeypadDecimalEnabled;
    }
    
    /**
     * Enable/Disable the check of the KeyPad Decimal
     * 
     * @see VideoBuilder#checkKeypadDecimal(VerifyEvent)
     * @param checkKeypadDecimalEnabled - the checkKeypadDecimalEnabled to set
     */
    public static synchronized void setCheckKeypadDecimal(boolean checkKeypadDecimalEnabled)
    {
        VideoBuilder.checkKeypadDecimalEnabled = checkKeypadDecimalEnabled;
    }
    
    public static synchronized boolean openFile(String fileName)
    {
        boolean resul = false;
        switch (IntViewEnviroment.CLIENT_TYPE)
        {
        case CLIENT:
            resul = VideoBuilderCli.openFile(fileName);
            break;
        case WEB:
            resul = VideoBuilderWeb.openFile(fileName);
            break;
        }
        return resul;
    }
    
    /**
     * The event type sent when the mouse rests over a control (tooltips of the fields)
     * 
     * @return the SWT event type
     */
    public static int getMouseHoverEvent()
    {
        // SWT.MouseHover; RAP has no such event, so there the listener is never called
        return 32;
    }
}

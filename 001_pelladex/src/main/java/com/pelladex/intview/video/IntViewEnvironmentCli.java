/*
 * Installs a resize handler on a control that resets its background from the default video
 * property each time the control changes size. The handler uses the property's background image if
 * there is one. Otherwise it draws a gradient into a new image sized to the control, and keeps
 * that image in the listener so it can be disposed on a later resize. Only registration errors
 * reach the caller; errors inside the handler are printed.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.properties.VideoProperty;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class IntViewEnvironmentCli {

	// set up video default background, if exists
    public static synchronized void setUpVideoDefault(Control c) throws IntViewException {

        try {
            c.addListener(SWT.Resize, new Listener() {

                // The last gradient image this listener drew, kept between events so it can be
                // freed once a replacement is installed; images taken from the property are never
                // stored here.
                private Image generatedImage;

                public void handleEvent(Event e) {

                    try {

                        Control comp = (Control) e.widget;
                        // The property is looked up on every resize rather than at registration;
                        // with no default property the control is left untouched.
                        VideoProperty vp = (VideoProperty)IntViewEnvironment.getVideoProperties().get(VideoAttributeType.RECORD_DEFAULT);
                        if (vp == null) return;
                        Image newImage = vp.getBackgroundImage();
                        Image oldImage = generatedImage;
                        if (newImage == null) {
                            // Returns unless one colour source is complete: a multi-session colour
                            // with gradient enabled, or, when no multi-session colour is set, both
                            // property colours. E.g. multi-session colour null and property
                            // background and gradient both set: the first clause is true, the
                            // second false, so drawing proceeds.
                            if ((IntViewEnvironment.multisessProp.getBackgroundColor() == null || !IntViewEnvironment.multisessProp.isEnableGradient()) &&
                            	(IntViewEnvironment.multisessProp.getBackgroundColor() != null || vp.getBackgroundColor() == null || vp.getGradientColor() == null)) return;
							Device device = Display.getCurrent();
                            Color bckCol, grtCol;                           	
                            // A multi-session colour takes precedence over the property colours
                            // and is blended with white.
                            if (IntViewEnvironment.multisessProp.getBackgroundColor() != null) {
                            	bckCol = IntViewEnvironment.multisessProp.getBackgroundColor();
                            	grtCol = device.getSystemColor(SWT.COLOR_WHITE);
                            }
                            else {
                            	bckCol = vp.getBackgroundColor();
                            	grtCol = vp.getGradientColor();
                            }
							Rectangle r = comp.getBounds();
							// Each side is clamped to at least 1 because SWT rejects a zero-size
							// image, and a control may report zero bounds.
							newImage = new Image(comp.getDisplay(), Math.max(1, r.width), Math.max(1,	r.height));
							GC gc = new GC(newImage);
							gc.setForeground(grtCol);
							gc.setBackground(bckCol);
							// Blends from grtCol (foreground) to bckCol (background); the flag
							// makes the gradient vertical for a Canvas and horizontal for any
							// other control.
							gc.fillGradientRectangle(0, 0, r.width, r.height, (e.widget instanceof Canvas));
							// The GC holds a native resource and must be released once drawing is
							// done.
							gc.dispose();
							generatedImage = newImage;
                        }
                        if (newImage == null) return;
                        comp.setBackgroundImage(newImage);
                        // A CTabFolder also gets the image behind its selected tab.
                        if (comp instanceof CTabFolder) {
                            CTabFolder f = (CTabFolder)comp;
                            f.setSelectionBackground(newImage);
                        }
                        // The old generated image is freed only after the control holds its
                        // replacement. When the property's image was used, generatedImage is
                        // unchanged and nothing is freed.
                        if (oldImage != null && oldImage != generatedImage) oldImage.dispose();
                        
                    } catch (Exception ex) {
                        // Errors during a resize are printed and not rethrown out of the event
                        // handler.
                        ex.printStackTrace();
                    }

                }

            });
        }
        catch (Exception e) {
            // Only failures while adding the listener reach here, wrapped with a message looked up
            // by key.
            throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.dfterr"), e);
        }
    }
}

/*
 * Registers a resize handler that sets a control's background to the default video property's
 * image, looked up again on every resize. There is no gradient fallback, and no image is created
 * or disposed here.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.properties.VideoProperty;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class IntViewEnvironmentWeb {

	// set up video default background for WebUi, if exists
    public static synchronized void setUpVideoDefault(Control c) throws IntViewException {

        try {
            c.addListener(SWT.Resize, new Listener() {

                public void handleEvent(Event e) {

                    try {

                        Control comp = (Control) e.widget;
                        VideoProperty vp = (VideoProperty)IntViewEnvironment.getVideoProperties().get(VideoAttributeType.RECORD_DEFAULT);
                        // With no default property or no image the handler returns, so any earlier
                        // background stays in place.
                        if (vp == null) return;
                        Image newImage = vp.getBackgroundImage();
                        if (newImage == null) return;
                        // The property's own image is applied as is, and this handler never
                        // disposes it.
                        comp.setBackgroundImage(newImage);
                        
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

/*
 * Adds a resize listener that sets the control's background image from the RECORD_DEFAULT video
 * property. Unlike the desktop client, it draws no gradient, and it does nothing when no image is
 * configured.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.properties.VideoProperty;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import lombok.SneakyThrows;

public class IntViewEnviromentWeb {

	@SneakyThrows
	public static synchronized void setUpVideoDefault(Control control) {

		try {

			control.addListener(SWT.Resize, new Listener() {

				public void handleEvent(Event e) {
					try {
						VideoProperty videoProperty;

						Control c = (Control) e.widget;

						// get default video properties
						if ((videoProperty = (VideoProperty) IntViewEnviroment
								.getVideoProperties().get(VideoAttributeType.RECORD_DEFAULT)) == null)
							return;

						Image backgroundImage;
						// With no configured image the control is left unchanged. The same image
						// object is set again on every resize.
						if ((backgroundImage = videoProperty
								.getBackgroundImage()) == null) {
						} else {

							c.setBackgroundImage(backgroundImage);

						}

					} catch (Exception exc) {
						// Errors are printed rather than thrown, so a failing resize does not
						// abort event dispatch.
						exc.printStackTrace();
					}

				}
			});

		} catch (Exception exc) {

			throw new VideoException(ExceptionType.ERROR, Messages
					.getString("error.video.dfterr"), exc);
		}
	}
}

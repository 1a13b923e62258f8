/*
 * Adds a resize listener that repaints a control's background from the RECORD_DEFAULT video
 * property. A configured background image is used as is. If there is no image but both a
 * background and a gradient colour are set, a gradient image sized to the control is drawn again
 * on each resize. Each new gradient replaces the previous one, which is disposed only after the
 * new one is installed.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.properties.VideoProperty;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import lombok.SneakyThrows;

public class IntViewEnviromentCli {

	@SneakyThrows
	public static synchronized void setUpVideoDefault(Control control) {

		try {

			control.addListener(SWT.Resize, new Listener(){
				 // This is the gradient image most recently generated by this listener. It is kept
				 // per listener so the previous image can be disposed after the next one replaces
				 // it.
				 private Image gradientImage;
	             public void handleEvent(Event e) {	            	
	     			VideoProperty videoProperty;
	     			try{
	     			     
		    			 Control c=(Control) e.widget;
		    			 
		        		 // get default video properties
		        		 if ((videoProperty=(VideoProperty)IntViewEnviroment.getVideoProperties().get(VideoAttributeType.RECORD_DEFAULT))==null)
		        			 return;
		        		 
		        		 Image backgroundImage;
		        		 Image previousImage=null;
		        		 if ((backgroundImage=videoProperty.getBackgroundImage())==null
		        				 && videoProperty.getBackgroundColor()!=null
		        				 && videoProperty.getGradientColor()!=null){
		        			 
		        			 Color startColor=videoProperty.getBackgroundColor();
		        			 Color endColor=videoProperty.getGradientColor();
		        			 Rectangle bounds=((Control)c).getBounds();
		        			 
		        			 // The size is clamped to at least 1 because an Image needs positive
		        			 // dimensions. A 0×0 control gets a 1×1 image.
		        			 backgroundImage = new Image(c.getDisplay(), Math.max(1, bounds.width), Math
		            						.max(1, bounds.height));
			        		 GC gc = new GC(backgroundImage);
			        		 gc.setForeground(endColor);
			        		 gc.setBackground(startColor);
			        		 // The gradient runs from the background colour to the gradient
			        		 // colour. It is vertical for a Canvas and horizontal for any other
			        		 // control.
			        		 gc.fillGradientRectangle(0, 0, bounds.width, bounds.height, e.widget instanceof Canvas);
			        		 gc.dispose();
			        		 previousImage=gradientImage;
			        		 gradientImage=backgroundImage;
		        		 }
		        		 
		        		 // With no configured image and no gradient colours, the control keeps its
		        		 // current background.
		        		 if (backgroundImage==null)
		        			 return;
		        		 
		        		 c.setBackgroundImage(backgroundImage);
		        		 
		        		 // special cases
		        		 if (c instanceof CTabFolder){
		        			 
		        			 CTabFolder tf=(CTabFolder)c;
		        			 // A tab folder also gets the image as its selection background.
		        			 tf.setSelectionBackground(backgroundImage);
		        		 }
		        		 
		        		 // The old gradient is disposed only after the new image is set, so the
		        		 // control never points to a disposed image. Configured images never reach
		        		 // this point, because previousImage is assigned only in the gradient
		        		 // branch.
		        		 if (previousImage!=null)
		        			 previousImage.dispose();
		        		
	     			}catch(Exception exc){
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

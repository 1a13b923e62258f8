package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 * Generic class to connect to a custom action.<br>
 * The first method that is called is the constructor then loadParameters() and lastly startAction().<br>
 * <b>It's necessary to have a constructor taking the VideoField</b> in order to be able to generate
 * an instance of this object through the custom loader
 */
public abstract class GenericCustomAction {

  /**
   * Shared with subclasses, which reach their widget and owners through it.
   */
  protected VideoField videoField = null;
  
  /**
   * Create the generic custom action
   * @param fif the corresponding video field
   */
  public GenericCustomAction(VideoField fif) {
    videoField = fif;
  }
  
  /** Get the videoField connected
   * @return the videoField 
   */
  public VideoField getVideoField() {
    return videoField;
  }

  /**
   * Set a carriage return to the widget
   * @param widget the widget that needs the CR
   */
  protected void forceEnter(Widget widget) {
    // Builds a KeyDown event with CR, so it looks like the user pressed ENTER in the widget.
    Display tempdisplay = widget.getDisplay();
    // generate the key ENTER
    Event evt = new Event();
    evt.keyCode = SWT.CR;
    evt.display = tempdisplay;
    evt.type = SWT.KeyDown;
    evt.widget = widget;
    /* force event on active record widgets */
    videoField.getFather().getFather().getManager().getActiveRecord().handleEvent(evt);
  }
  
  /**
   * Load the parameters associated with this action
   * @param parameters the string containing the actions (settings)
   * @throws ActionException on any error on parameters loading 
   */
  abstract public void loadParameters(String parameters) throws ActionException;
  
  /**
   * Start the action request
   */
  abstract public void startAction();

  /**
   * Start the action for a caller that follows a fallback chain
   * @param fallback true when a failure is handed to the caller's fallback action
   * @return false when the action failed, so the caller can run its fallback action
   */
  public boolean startAction(boolean fallback) {
    if (!fallback) {
      startAction();
      return true;
    }
    try {
      startAction();
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Get the symbolic name for translations
   * @return a string with the unique symbolic name
   */
  static public String getSymbolicName() {
    // Base name used when a subclass does not declare its own static getSymbolicName.
    return Messages.getString("text.video.genericaction");
  }
  
  /**
   * Get the editor to insert the parameter for this action editor.<br>
   * Might return null
   * @return the editor associated to this action
   */
  public static synchronized GenericCustomActionEditor getEditor() {
    // Null means the action takes no parameters to edit; callers must handle that case.
    return null;
  }
}

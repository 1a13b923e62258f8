package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import lombok.SneakyThrows;

/**
 * Insert the defined text inside the text widget associated
 */
public class ATxt extends GenericCustomAction {

  private String textValue = null;
    
  public ATxt(VideoField videoField) {
    super(videoField);
    this.textValue = null;
  }
  
  @Override
  public void loadParameters(String parameters) {
    // A null parameter keeps the previous value; on a new instance that is null.
    if (parameters != null) {
      textValue = parameters;
    }
  }

  @Override
  @SneakyThrows
  public void startAction() {
    try {
      Control widget = videoField.getCustomWidgetAttached().getInternalWidget();
      // Only Text widgets are filled; any other widget type makes this action do nothing.
      if (widget instanceof Text) {
        org.eclipse.swt.widgets.Text txtWidget = (org.eclipse.swt.widgets.Text)widget;
        if (txtWidget.isEnabled()) {
          txtWidget.setText(textValue);
          // The synthetic ENTER makes the active record handle the new value as if the user had
          // confirmed it.
          forceEnter(txtWidget);
        }
      }
    }
    catch (Exception e) {
      // Any failure, including a null textValue in setText, is reported as an action error.
      throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.actionerror"), e);
    }
  }
  
  /**
   * Get the symbolic name used for this action inside Intview
   * @return the symbolic name
   */
  public static String getSymbolicName() {
    return Messages.getString("text.video.txtinsert");
  }
  
  /**
   * Get the editor to insert the parameter for this action editor
   * @return the editor associated to this action
   */
  public static synchronized GenericCustomActionEditor getEditor() {
    return new ATxtEditor();
  }
}

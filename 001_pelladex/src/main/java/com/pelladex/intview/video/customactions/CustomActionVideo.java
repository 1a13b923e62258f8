package com.pelladex.intview.video.customactions;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * This class implements a menu for custom actions, responding to a mouse event
 */
public class CustomActionVideo implements Listener {

  VideoField videoField = null;
  
  public CustomActionVideo(VideoField actualVideoField) {
    videoField = actualVideoField;
  }

  /**
   * Construct the menu list
   */
  @Override
  public void handleEvent(Event event) {  
    // Reacts only to a mouse-down event from button 3.
    if (event.type == SWT.MouseDown && event.button == 3) {
      Control widget = videoField.getCustomWidgetAttached().getInternalWidget();
      int[] xy = VideoBuilder.getControlPosition(widget);
      int x = xy[0];
      int y = xy[1];
      
      /* build the menu */
      final Menu menuItem = widget.getMenu();
      MenuItem[] items = menuItem.getItems();
      // Old items are disposed first so entries from a previous right click are not duplicated.
      if (items.length > 0) {
        for (MenuItem i : items)
          i.dispose();
      }

      for (final Action obj : videoField.getActions()) {
        // A null entry ends the list, so actions placed after it are never shown.
        if (obj == null)
          break;
        MenuItem mItem = VideoBuilder.buildMItem(menuItem, SWT.PUSH, obj.getActionDescr(), null, 0);
        // Each item captures its own action, so selecting it runs exactly that action.
        mItem.addListener(SWT.Selection, new Listener() {
          @Override
          public void handleEvent(Event starter) {
            runAction(obj);
          }});
      }

      // Places the popup at the position of the widget rather than at the mouse pointer.
      menuItem.setLocation(x, y);

      /* show the menu */
      menuItem.setVisible(true);      
    }
  }
  
  /**
   * Execute the action started by a menu selection
   * @param curAction the action to be executed
   */
  private void runAction(Action curAction) {
    // Loading, parameter parsing and execution share one handler, so a failure in any step is
    // shown in the same error dialog.
    try {
      /* load the class */
      GenericCustomAction customAction = CustomLoader.loadCustomAction(videoField, curAction.getActionClass());
      /* load parameters of the action */
      customAction.loadParameters(curAction.getActionParms());
      /* start the action */
      customAction.startAction();
    }
    catch (Exception e) {
      showError(e);
    }
  }
  
  /**
   * Show the exception for this action
   * @param e the exception caught
   */
  private void showError(Exception e) {
    // The error dialog uses the field's shell as its parent.
    IntViewErrorMessage iv = new IntViewErrorMessage(videoField.getCustomWidgetAttached().getInternalWidget().getShell());
    iv.open(e);
  }
}

/*
 * Builds a two-column SWT form, a label beside a multi-line scrolling text box, for editing the
 * SQL template of the SQL action, and returns the typed text as the action's parameter string.
 * load must run before check or save, since both read sqlText, which is null until then; close
 * disposes the canvas and its child widgets with it.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite of widgets that compose the Action parameters for the SQL code
 */
public class ASqlEditor extends GenericCustomActionEditor {

  private Text sqlText = null;
  private Canvas canvas = null;
  
  /**
   * Create the Composite
   */
  public ASqlEditor() {
    super();
    this.sqlText = null;
  }
  
  @Override
  public boolean check() {
    // Empty text fails the check and moves focus to the box; text of only spaces passes, since
    // isEmpty does not trim.
    if (sqlText.getText().isEmpty()) {
      sqlText.setFocus();
      return false;
    }
    return true;
  }

  @Override
  public void load(Composite shell, String parameters) {
    canvas = new Canvas(shell, SWT.NONE);
    canvas.setLayout(new GridLayout(2, false));
    
    Label sqlCode = new Label(canvas, SWT.NONE);
    sqlCode.setText(Messages.getString("text.video.sqlcode"));
    sqlText = new Text(canvas, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL);
    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
    layoutData.heightHint = 200;
    layoutData.widthHint = 300;
    sqlText.setLayoutData(layoutData);
    
    if (parameters != null)
      sqlText.setText(parameters);
  }
  
  @Override
  public String save() {
    String sql = sqlText.getText();
    return sql;
  }
  
  @Override
  public void close() {
    if (canvas != null) {
      try {
        if (!canvas.isDisposed())
          canvas.dispose();
      }
      catch (Exception e) {
        // disposal errors are ignored
      }
    }
  }  
}

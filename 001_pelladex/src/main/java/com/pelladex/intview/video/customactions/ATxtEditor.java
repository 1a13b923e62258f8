/*
 * Builds a two-column SWT form with a label and a single-line text box for the fixed text the
 * text-insert action writes into its field, returning that text from save. check accepts anything,
 * including an empty box; load must run before save, which reads textField, null until then.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite of widgets that compose the Action parameters for Text insertion
 */
public class ATxtEditor extends GenericCustomActionEditor {

  private Text textField = null;
  private Canvas canvas = null;
  
  /**
   * Create the Composite
   */
  public ATxtEditor() {
    super();
    this.textField = null;
  }

  @Override
  public boolean check() {
    return true;
  }
  
  @Override
  public void load(Composite parent, String info) {
    canvas = new Canvas(parent, SWT.NONE);
    canvas.setLayout(new GridLayout(2, false));
    Label lab = new Label(canvas, SWT.NONE);
    lab.setText(Messages.getString("text.inserttext"));
    textField = new Text(canvas, SWT.BORDER);
    if (info != null) {
      textField.setText(info);
    }
  }

  @Override
  public String save() {
    return textField.getText();
  }

  @Override
  public void close() {
    // Skips disposal when load never created the canvas or it is already disposed.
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

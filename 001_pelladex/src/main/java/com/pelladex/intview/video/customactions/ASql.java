package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.DftViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustSql;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import lombok.SneakyThrows;

/**
 * Executes a freely defined SQL query and pastes the result into a <b>nullable Text</b> widget.<br>
 * Shortcuts:<br>
 * $FIELD$ the field value if it's a Text widget<br>
 * $LIBFILE$ this file name from the library<br>
 * Eg. - select LirId, IndCode from LibFile where LirTitle = '$FIELD$' 
 */
public class ASql extends GenericCustomAction {

  /**
   * Raw SQL text from the action parameters; it stays null until loadParameters runs.
   */
  private String sqlTemplate = null;
  
  public ASql(VideoField videoField) {
    super(videoField);
    this.sqlTemplate = null;
  }
  
  @Override
  public void loadParameters(String parameters) {
    // Stored as given, so a null here makes the replace in startAction throw, which ends up as an
    // ActionException.
    sqlTemplate = parameters;
  }

  @Override
  @SneakyThrows
  public void startAction() {
    try {
      Control widget = videoField.getCustomWidgetAttached().getInternalWidget();
      
      /* show sql dialog */
      CustSql dialog = new CustSql(widget.getShell());
      
      /* calculate the position */
      int top = widget.getLocation().x;
      int left = widget.getLocation().y;
      Composite theParent = widget.getParent();
      
      /* if the widget is within a group widget, compute the location */
      while (theParent != null) {
        // Adds each ancestor's offset so the dialog opens near the widget on screen, not relative
        // to its group. Example: widget at 10 inside a group at 40 inside a shell at 100 gives
        // 150.
        top += theParent.getLocation().x;
        left += theParent.getLocation().y;
        theParent = theParent.getParent();
      }
      
      // Climbs a fixed chain of owners to reach the IntView manager that owns the system SQL
      // agent.
      IntView manager = getVideoField().getFather().getFather().getManager().getManager().getManager();
      SqlAgent agent = manager.getSqlSystemAgent();
      
      /* replace the field library name */
      String sql = sqlTemplate.replace("$LIBFILE$", getVideoField().getFather().getFather().getFileLibName());
      // $LIBFILE$ is replaced first, so a field value containing "$LIBFILE$" is inserted literally
      // and not expanded again.
      if (sql.contains("$FIELD$")) {
        // With any other widget type, $FIELD$ becomes an empty string.
        String val = "";
        if (widget instanceof Text) {
          Text textWidget = (Text)widget;
          val = textWidget.getText();
        }
        else if (widget instanceof Label) {
          Label labelWidget = (Label)widget;
          val = labelWidget.getText();
        }
        /* replace the value, escaping single quotes */
        sql = sql.replace("$FIELD$", val.replace("'", "''"));
      }
      
      /* define the sqlview */
      TableSqlView sqlView = new TableSqlView(agent, new DftViewManager(manager.getExportMgr()), null);
      ((AbstractSqlView)sqlView).setSqlToken(new SqlToken[]{new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, sql)});
      
      /* start the sql view */
      String result;
      // A null result means the dialog gave no value, and the field is left unchanged.
      if ((result = dialog.open(sqlView, top, left)) != null) {
        if (widget instanceof Text) {
          Text txtWidget = (Text)widget;
          // Disabled fields are never overwritten, although the query still runs.
          if (txtWidget.isEnabled())
            txtWidget.setText(result);
        }
      }
    }
    catch (IntViewException e) {
      // IntView exceptions are rethrown as they are, so their own type and message reach the
      // caller unwrapped.
      throw e;
    }
    catch (Exception e) {
      // Every other failure, including a null template or a missing widget, is reported as a
      // generic action error with the cause attached.
      throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.actionerror"), e);
    }
  }
  
  /**
   * Get the symbolic name used for this action inside Intview
   * @return the symbolic name
   */
  public static String getSymbolicName() {
    return Messages.getString("text.video.custsql");
  }
  
  /**
   * Get the editor to insert the parameter for this action editor
   * @return the editor associated to this action
   */
  public static synchronized GenericCustomActionEditor getEditor() {
    return new ASqlEditor();
  }
}

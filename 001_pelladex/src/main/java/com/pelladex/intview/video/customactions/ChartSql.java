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
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.customactions.parms.SqlParams;
import com.pelladex.intview.video.views.CustSql;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import lombok.SneakyThrows;

/**
 * Action used when opening a SQL view using a selection query upon a field.
 * <br>It uses the following parameters, separated by a semi-colon char (;)
 * <br>1. Selection query
 * <br>2. Delivery query as a dashboard (true or false)
 * <br>3. Dashboard title
 * <br>4. Click parameter of the chart (no query: nothing runs before the selection)
 * <br>5. Dashboard refresh
 * <br>6. Chart axes, y@x (no query parameters)
 * <br>7. Chart type (pie, gauge, barre, linea, stacked, time), as its editor writes it
 * <br>
 * <br>These are the special symbols to be used on a query:
 * <br>$LIBFILE$ it's supplied by the file library name
 * <br>$FIELD$ it's supplied by the content of the field.
 */
public class ChartSql extends GenericCustomAction {

	private String sql=null;
	private String sqlParms=null;
	private String preSql=null;
	private boolean dashboardMode = false;
	private int refreshTime =0;
	private String title =null;


	public ChartSql(VideoField videoField) {
		super(videoField); 
		sql=null;
		sqlParms=null;
		preSql=null;
		dashboardMode = false;
		refreshTime =0;
	}
	
	@Override
	public void loadParameters(String parms) throws ActionException {
		if(parms==null) {
			return;
		}
		String[] parm = parms.split(";");
		if(parm.length>7 || parm.length==0) {
			throw new ActionException(ExceptionType.ERROR, 
					String.format(Messages.getString("error.video.parmsmalformed"), ChartSql.getSymbolicName()),null);
		}
		sql=parm[0];
		dashboardMode = (parm.length>1 ? Boolean.parseBoolean(parm[1]) : false);
		title = (parm.length>2 ? parm[2] : "");
		// the editor writes the chart's click parameter at 4 and its axes at 6, not SQL
		preSql = "";
		refreshTime = (parm.length>4 ? Integer.parseInt(parm[4]) : 0);
		sqlParms = "";
	}

	@Override
	@SneakyThrows
	public void startAction() {
		try {

			Control cntrl = videoField.getCustomWidgetAttached().getInternalWidget();
			CustSql csql = new CustSql(cntrl.getShell(), true, dashboardMode, title);

			int x = cntrl.getLocation().x;
			int y = cntrl.getLocation().y;
			Composite father=cntrl.getParent();
			while(father != null) {
				x+=father.getLocation().x;
				y+=father.getLocation().y;
				if(father instanceof Shell) {
					break;
				}
				else {
					father=father.getParent();
				}
			}
			IntView iw = getVideoField().getFather().getFather().getManager().getManager().getManager();
			SqlAgent sqla = iw.getSqlSystemAgent();
			String _sql=sql;
			String _preSql=preSql;
			VideoFile vf = getVideoField().getFather().getFather();
			_sql=_sql.replace("$LIBFILE$", vf.getFileLibName());
			if(_sql.contains("$FIELD$") || (_preSql!=null && _preSql.contains("$FIELD$"))) {
				String txt = "";
				if(cntrl instanceof Text) {
					txt=((Text)cntrl).getText();
				}
				else if(cntrl instanceof Label) {
					txt=((Label)cntrl).getText();				
				}
				_sql=_sql.replace("$FIELD$", txt.replace("'", "''"));
				if(_preSql!=null) {
					while(txt.length() < getVideoField().getLen()) {
						txt+=" ";
					}
					_preSql=_preSql.replace("$FIELD$", txt.replace("'", "''"));
				}
			}
			List<?> parms=null;
			if(sqlParms!=null && !sqlParms.isEmpty()) {
				SqlParams sp = new SqlParams(sqlParms);
				if(!sp.fill(Display.getCurrent().getActiveShell())) {
					return;
				}
				parms=sp.getParmsValues();  
			}
			AbstractSqlView sqlView = new TableSqlView(sqla, 
					new DftViewManager(iw.getExportMgr(), dashboardMode, refreshTime, _preSql), null);
			sqlView.setSqlToken(new SqlToken[]{new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, _sql, parms)});
			String value = csql.open(sqlView, x, y);
			if(value==null) {
				return;
			}
			if(cntrl instanceof Text) {
				Text t = (Text)cntrl;
				if(t.isEnabled()) {
					t.setText(value);
				}
				else {
					return;
				}
			}
			return;
		} 
		catch(IntViewException e) {
			throw(e);
		}
		catch(Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.actionerror"), e);
		}

	}

	public static String getSymbolicName() {
		return (Messages.getString("text.video.custchart"));
	}

	public static synchronized GenericCustomActionEditor getEditor() {
		return(new ChartSqlEditor());
	}



}

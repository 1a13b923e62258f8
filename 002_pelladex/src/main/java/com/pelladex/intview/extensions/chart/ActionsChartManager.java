package com.pelladex.intview.extensions.chart;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Keeps the charts and chart views of one user in memory and synchronizes them with the ivchart
 * table by chart id and the ivchartview table by list position.
 */
public class ActionsChartManager {
	// memorizza le azioni in elenco
	private Vector<ActionChart> actions=null;
	private Vector<ChartView> chartviews=null;
	private SqlAgent agent;
	public ActionsChartManager() {
		actions=new Vector<ActionChart>();
		chartviews=new Vector<ChartView>();
	}

	public synchronized ActionChart getAction(int index) {
		return actions.elementAt(index);
	}
	public synchronized ChartView getChartView(int index) {
		return chartviews.elementAt(index);
	}

	public synchronized int addAction(ActionChart action) {
		actions.add(action);
		// indexOf finds the first equal element, so the index returned is the first occurrence if
		// the same object was added twice.
		return actions.indexOf(action);
	}
	public synchronized int addChartView(ChartView action) {
		chartviews.add(action);
		return chartviews.indexOf(action);
	}
	public synchronized boolean delAction(ActionChart action) throws SQLException {
		// Deletes the database rows of views bound to this chart before dropping it from the list;
		// it needs the agent kept by loadActions.
		removesync(action.getChartId()); //remove anche nelle funzioni assegnate
		actions.remove(action);
		return true;
	}
	
	public synchronized boolean delChartView(ChartView action) {
		return chartviews.remove(action);
	}
	
	public synchronized	ActionChart[] getActions() {
		ActionChart[] ac= new ActionChart[actions.size()];
		return actions.toArray(ac);
	}
	public synchronized	ChartView[] getChartView() {
		ChartView[] cv= new ChartView[chartviews.size()];
		return chartviews.toArray(cv);
	}

	// escapes single quotes for use inside a SQL string literal
	private static String quote(String value) {
		// Doubling single quotes keeps a value such as O'Brien inside the string literal; null
		// stays null and is concatenated as the word null.
		return value == null ? null : value.replace("'", "''");
	}
	
	public synchronized boolean loadActions(SqlAgent agent, String user, String field, String record, String file)throws IntViewException {	
		ResultSet rs = null;
		// The agent is kept for later use by removesync.
		this.agent=agent;
		try{
			rs = agent.executeSelect("select * from ivchart where chartuser='"+quote(user)+"' order by chartprg",false);
			while(rs.next()) {
				ActionChart ac= new ActionChart();
				ac.setChartSql(rs.getString("chartsql"));
				ac.setChartId(rs.getInt("chartid"));
				ac.setChartParms(rs.getString("chartparms"));
				ac.setChartTit(rs.getString("charttit"));
				ac.setChartTime(rs.getString("charttime"));
				ac.setChartUser(rs.getString("chartuser"));
				ac.setChartInfo(rs.getString("chartinfo"));
				actions.add(ac);					
			}
			return true;
		} catch (IntViewException e){
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR,Messages.getString("error.actions.load"),e);
		}finally{
			try{agent.closeSelect(rs);rs.close();}catch (Exception ex){};
		}
	}
	
	public synchronized boolean saveActions(SqlAgent agent, String user, String field, String record, String file) throws IntViewException{
		ResultSet rs = null;
		boolean committed=false;
		try{
			ActionChart[] acs = getActions();
			// the charts already written; a row that the driver shows again after a delete is
			// recognised as one of them
			boolean[] saved = new boolean[acs.length];
			agent.openTransaction();					
			rs = agent.executeSelect("select * from ivchart where chartuser='"+quote(user)+"' order by chartprg",false);
			while(rs.next()) {
				// The row is the chart with its id, wherever the list has it now; a chart no longer
				// in the list is deleted, and previous steps back so that next lands on the row
				// after the deleted one, or on one the driver shows again, already saved.
				int i=indexOf(acs, rs.getInt("chartid"));
				if (i < 0){
					rs.deleteRow();
					rs.previous();
					continue;
				}
				String sql=rs.getString("chartsql");
				String params=rs.getString("chartparms");
				rs.getString("charttime");
				String tit=rs.getString("charttit");
				String info=rs.getString("chartinfo");
				// Unchanged rows are left as they are; equals is called on the in-memory values,
				// so a null field there throws and the save fails.
				if (    rs.getInt("chartprg")==i &&
						acs[i].getChartSql().equals(sql) &&
						acs[i].getChartParms().equals(params) &&
						acs[i].getChartInfo().equals(info) &&						
						acs[i].getChartTit().equals(tit)){
					// A saved slot marks a position already written, so the insert loop below
					// skips it.
					saved[i]=true;
						continue;
				}
				rs.updateInt("chartprg", i);
				rs.updateString("chartsql", acs[i].getChartSql());
				rs.updateString("charttime", acs[i].getChartTime());
				rs.updateString("chartparms", acs[i].getChartParms());
				rs.updateString("charttit", acs[i].getChartTit());
				rs.updateString("chartuser", acs[i].getChartUser());
				rs.updateString("chartinfo", acs[i].getChartInfo());
				rs.updateRow();
				saved[i]=true;
			}		
			// Remaining slots have no row yet and are inserted with chartprg equal to their index,
			// e.g. 3 stored rows and 5 charts insert positions 3 and 4.
			for (int i=0;i<acs.length;i++){
				if (!saved[i]){
						rs.moveToInsertRow();
						rs.updateString("chartuser", user);
						rs.updateInt("chartprg",i);					
						rs.updateString("chartsql", acs[i].getChartSql());
						rs.updateString("chartparms", acs[i].getChartParms());
						rs.updateString("charttit", acs[i].getChartTit());
						rs.updateString("charttime", acs[i].getChartTime());
						rs.updateString("chartinfo", acs[i].getChartInfo());						
						rs.insertRow();						
				}				
			}
			rs.close();				
			agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			committed=true;
			return true;					
		} catch (IntViewException e){
			throw e;
		} catch(Exception e) {	
			throw new ActionException(ExceptionType.ERROR,Messages.getString("error.actions.save"),e);
		}finally{
			if (!committed){
				try{agent.closeSelect(rs);rs.close();}catch (Exception ex){};
				try{agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);}catch (Exception ex){};
			}
		}
	} 	

	// the position in the list of the chart with this id, -1 if none
	private static int indexOf(ActionChart[] acs, int chartId) {
		for (int i=0;i<acs.length;i++)
			if (acs[i].getChartId()!=null && acs[i].getChartId()==chartId)
				return i;
		return -1;
	}

	public synchronized boolean loadChartViews(SqlAgent agent, String user, String field, String record, String file)throws IntViewException {	
		ResultSet rs = null;
		try{
			// The join supplies charttit for each view; rows come in chviewseqz order so list
			// positions match the stored sequence.
			rs = agent.executeSelect("select * from ivchartview inner join ivchart on chartid=chartid2 where chviewuser='"+quote(user)+"' and chviewvideofile='"+quote(file)+"' order by chviewseqz",false);
			while(rs.next()) {
				ChartView ac= new ChartView();
				ac.setChartVideoFile(rs.getString("chviewvideofile"));
				ac.setChartId(rs.getInt("chartid"));
				ac.setChartVideoFormat(rs.getString("chviewvideoformat"));
				ac.setChartUserView(rs.getString("chviewuser"));
				ac.setChartTit(rs.getString("charttit"));
				chartviews.add(ac);					
			}
			return true;
		} catch (IntViewException e){
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR,Messages.getString("error.actions.load"),e);
		}finally{
			try{agent.closeSelect(rs);rs.close();}catch (Exception ex){};
		}
	}
	public synchronized boolean saveChartView(SqlAgent agent, String user, String field, String record, String file) throws IntViewException{
		ResultSet rs = null;
		boolean committed=false;
		try{
			ChartView[] acs = getChartView();
			// the views already written; a row that the driver shows again after a delete is
			// recognised as one of them
			boolean[] saved = new boolean[acs.length];
			agent.openTransaction();					
			rs = agent.executeSelect("select * from ivchartview where chviewuser='"+quote(user)+"' and chviewvideofile='"+quote(file)+"' order by chviewseqz",false);
			int i=0;
			while(rs.next()) {
				i=rs.getInt("chviewseqz");
				// Sequence numbers at or past the list length belong to removed views and are
				// deleted, so stored positions always run 0 to length minus 1. A row the driver
				// shows again after the delete is one already saved.
				if (i >= acs.length){
					rs.deleteRow();
					rs.previous();
					continue;
				}
				if (saved[i])
					continue;
				String chartId2=rs.getString("chartid2");				
				String videoFile=rs.getString("chviewvideofile");
				String videoFormat=rs.getString("chviewvideoformat");
				// chartid2 is compared as text against the id's string form.
				if( acs[i].getChartId().toString().equals(chartId2) &&
						acs[i].getChartVideoFile().equals(videoFile) &&
						acs[i].getChartVideoFormat().equals(videoFormat)	){
					saved[i]=true;
						continue;
				}
				rs.updateString("chartid2", acs[i].getChartId().toString());
				rs.updateString("chviewvideofile", acs[i].getChartVideoFile());
				rs.updateString("chviewvideoformat", acs[i].getChartVideoFormat());
				rs.updateString("chviewuser", acs[i].getChartUserView());			
				rs.updateRow();
				saved[i]=true;
			}		
			// Inserts each view not matched by an existing row, with chviewseqz set to its list
			// position.
			for (int j=0;j<acs.length;j++){
				if (!saved[j]){
						rs.moveToInsertRow();
						rs.updateString("chviewuser", user);
						rs.updateInt("chviewseqz",j);					
						rs.updateString("chartid2", acs[j].getChartId().toString());
						rs.updateString("chviewvideofile", acs[j].getChartVideoFile());
						rs.updateString("chviewvideoformat", acs[j].getChartVideoFormat());
						rs.updateString("chviewuser", acs[j].getChartUserView());						
						rs.insertRow();						
				}				
			}
			rs.close();				
			agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			committed=true;
			return true;					
		} catch (IntViewException e){
			throw e;
		} catch(Exception e) {	
			throw new ActionException(ExceptionType.ERROR,Messages.getString("error.actions.save"),e);
		}finally{
			if (!committed){
				try{agent.closeSelect(rs);rs.close();}catch (Exception ex){};
				try{agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);}catch (Exception ex){};
			}
		}
	} 	
	public synchronized boolean removesync(Integer chid) throws SQLException {			
		ResultSet rs = null;
		try{
			// The true flag appears to select a result set that allows deleteRow, unlike the reads
			// in the load methods.
			rs = agent.executeSelect("select * from ivchartview where chartid2="+chid, true);
	        while(rs.next())
	            rs.deleteRow();
		}catch(IntViewException ex) { ex.printStackTrace();
		}finally{
			agent.closeSelect(rs);
			rs.close();
		}
		return true;
	}	 	
	public boolean close() {
		return true;
	}

}

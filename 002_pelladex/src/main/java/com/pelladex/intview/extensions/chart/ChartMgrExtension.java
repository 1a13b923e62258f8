/*
 * Loads the charts that the current user may see for a video file, and runs a ChartThread that
 * draws them into a right-hand panel. attachVideo stops any running thread and rebuilds that
 * video's chart lists, grouped by video format. openVideoFormat collects the fields that carry a
 * graph parameter. It starts a new thread only when those fields' raw values differ from the
 * previous page, or when the panel has just been re-enabled. toggleRightArea sets the panel and
 * the enabled flag, while detachVideo and close clear state or stop the thread.
 */
package com.pelladex.intview.extensions.chart;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.VideoRecord;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ChartMgrExtension extends GenericExtension{

	//Queries
	private final Map<String,Map<String,List<ActionChart>>> queries = new HashMap<String, Map<String,List<ActionChart>>>();

	//Thread grafici
	private final Map<Integer,PassaDato> grafici = new HashMap<Integer, PassaDato>();
	private ChartThread cthread;

	private boolean enabled=false;
	/**
	 * Set by toggleRightArea so that openVideoFormat restarts the thread even when the field
	 * values are unchanged; openVideoFormat resets it to false at its end.
	 */
	private boolean cambio=false;

	private VideoFile vdfile;
	private VideoFile vdfile2;

	private Vector<VideoField> vectorfields;
	private VideoRecord currentRecord;
	private final Map<String,String> recordParms = new HashMap<String, String>();

	private Composite destro=null;

	private List<String> mancanti;

	private Map<String,VideoField> parametri;

	/**
	 * Replaced by a new map each time a thread is restarted, and handed to that thread.
	 */
	private Map<String,String> reloadmancanti;

	/**
	 * Maps each graph-parameter field's name to its raw value on the last opened page, so the next
	 * page can be checked for the same record values.
	 */
	private Map<String,String> mappacampovalore;

	private boolean uguale=false;

	@Override
	public void extensionInit(String asMgrName, String asUser,
			SqlAgent sqlAgent, IntView intview, boolean versInt)
	throws IntViewException
	{
		super.extensionInit(asMgrName,asUser,sqlAgent,intview,versInt);


	}

	public String getName() {
		return "Grafici";
	}

	public String getDescription() {
		return "Gestione grafici";
	}

	public void attachVideo(VideoFile video) throws IntViewException{

		closeCurrentThread();

		vdfile=video;
		// An existing inner map is cleared rather than replaced, so the same object stays
		// reachable through queries and recuperaQuery while charts from a previous attach are
		// dropped.
		Map<String,List<ActionChart>> recordQueries=queries.get(video.getVideoName());
		if (recordQueries==null){
			queries.put(video.getVideoName(),recordQueries=new HashMap<String, List<ActionChart>>());
		}
		else{
			recordQueries.clear();
		};

		mancanti = new ArrayList<String>();

		ResultSet rs2 = null;

		try {

			// The user is upper-cased and trimmed to match chviewuser, and rows with '*ALL' apply
			// to every user.
			String usr = asUser.toUpperCase().trim();
			// single quotes are doubled so the values cannot break out of the SQL literals
			rs2 = agent.executeSelect("select * from ivchartview inner join ivchart on ivchartview.chartid2=ivchart.chartid " +
					" where (chviewuser='"+usr.replace("'", "''")+"' or chviewuser='*ALL')" +
					"  and chviewvideofile='"+vdfile.getVideoName().trim().replace("'", "''")+"'"+
					" order by chviewseqz",false);
			// For example, two rows with format F1 and one with F2 give {F1:[a,b], F2:[c]}, each
			// list in sequence order.
			while (rs2.next()) {
				List<ActionChart> acl=recordQueries.get(rs2.getString("chviewvideoformat"));
				if (acl==null){
					recordQueries.put(rs2.getString("chviewvideoformat"),acl=new ArrayList<ActionChart>());
				}
				ActionChart ac=new ActionChart();
				ac.setChartSql(rs2.getString("chartsql"));
				ac.setChartId(rs2.getInt("chartid"));
				ac.setChartParms(rs2.getString("chartparms"));
				ac.setChartTit(rs2.getString("charttit"));
				ac.setChartTime(rs2.getString("charttime"));
				ac.setChartUser(rs2.getString("chartuser"));
				ac.setChartInfo(rs2.getString("chartinfo"));
				acl.add(ac);
			}
		} catch (Exception e) {

		}
		finally {
			try {

				agent.closeSelect(rs2);
				rs2.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Apertura di una nuova pagina sul video info
	 */
	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException{

		this.vectorfields=fields;

		// While disabled, only the fields are stored, so that toggleRightArea can replay them
		// later.
		if (enabled==false){
			return;
		}

		if (mappacampovalore!=null && mappacampovalore.isEmpty()==false){
			// a page with none of the stored fields is a new one
			uguale=false;
			for (VideoField field : fields) {
				if (mappacampovalore.containsKey(field.getFieldName())){
					String vecchio=mappacampovalore.get(field.getFieldName());
					String nuovo=field.getFieldRawValue();
					// Every field that carries a graph parameter must match its stored raw value.
					// The first mismatch sets uguale to false and stops the loop.
					if (vecchio.equals(nuovo)){
						uguale=true;
					}
					else{
						uguale=false;
						break;
					}
				}
			}
		}
		if (uguale==false || cambio==true){
			reloadmancanti=new HashMap<String, String>();
			closeCurrentThread();
		}
		currentRecord = manager.getVideoMgr().getActiveRecord();

		// Maps graph parameter name to field; if two fields share a parameter name, the later one
		// wins.
		parametri=new HashMap<String, VideoField>();
		mappacampovalore=new HashMap<String, String>();
		for (VideoField field : fields) {
			String parmgrafico = field.getGraphParm();
			if (parmgrafico!=null && parmgrafico.isEmpty()==false){
				parametri.put(parmgrafico, field);
				mappacampovalore.put(field.getFieldName(), field.getFieldRawValue());
			}
		}
		// The same test is repeated after parametri is built, so the new thread receives the
		// current page's parameters.
		if (uguale==false || cambio==true){
			cthread = new ChartThread(parametri, manager, queries, reloadmancanti, mancanti, destro, vdfile);
			cthread.start();
		}
		cambio=false;
	}

	private void closeCurrentThread() {
		// stopRunning asks the thread to end, and interrupt is used only if it is still alive, to
		// wake it from a blocking wait; the panel's children are then disposed so old charts
		// disappear.
		if(cthread != null && cthread.isAlive()) {
			cthread.stopRunning();
			if(cthread.isAlive()) {
				cthread.interrupt();
			}
			cthread = null;
			currentRecord = null;
			for (Control control : destro.getChildren()) {
				control.dispose();
			}
		}
	}

	private void pulisciPannello(){
		if (destro!=null){
			for (Control control : destro.getChildren()) {
				control.dispose();
			}
		}
	}

	public Map<String,Map<String,List<ActionChart>>> recuperaQuery(){
		return queries;
	}

	public void detachVideo(VideoFile video){
		queries.remove( video.getVideoName());
		grafici.clear();
		if (reloadmancanti!=null){
			reloadmancanti.clear();
		}
		mancanti.clear();
		pulisciPannello();
	}

	public void close(){
		closeCurrentThread();
	}

	@Override
	public boolean isVideoExtension() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		// The extension is enabled on every client type except web.
		if (IntViewEnviroment.CLIENT_TYPE!=IntViewClientType.WEB){
			return true;
		}
		return false;
	}

	@Override
	public Control getVideoControl(Composite father) {
		// Returns the given composite itself; no control of its own is created.
		return father;
	}

	public void toggleRightArea(boolean enable, Composite parent) {

		this.destro=parent;
		enabled=enable;
		if (enabled==false){
			closeCurrentThread();
		}
		else{
			if (vdfile!=null){
				try {
					// cambio forces openVideoFormat to restart the thread on the new parent with
					// the last stored fields, even if their values match.
					cambio=true;
					openVideoFormat(vectorfields);
				} catch (IntViewException e) {
					e.printStackTrace();
				}
			}
		}

	}



}

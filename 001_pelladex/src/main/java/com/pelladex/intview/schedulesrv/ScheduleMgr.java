/*
 * Runs as a background thread that loads scheduled jobs from an XML properties file under the
 * user's home directory, checks them about once a second and starts each one whose schedule
 * reports it is due. Construction first opens a database connection through an SQL agent picked by
 * the "sql.type" property, and that agent is handed to a shared task services provider passed to
 * every started task. Task events come back through handleTaskEvent, are turned into schedule
 * events and passed to the registered schedule listeners. saveSchedule writes to the path that
 * loadSchedule sets, so loading must come first.
 */
package com.pelladex.intview.schedulesrv;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ScheduleEventType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.enums.TaskEventType;
import com.pelladex.intview.events.ScheduleEvent;
import com.pelladex.intview.events.TaskEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.listeners.ScheduleListener;
import com.pelladex.intview.listeners.TaskListener;
import com.pelladex.intview.schedulesrv.schedule.SchDate;
import com.pelladex.intview.schedulesrv.schedule.Schedule;
import com.pelladex.intview.schedulesrv.schedule.Task;
import com.pelladex.intview.schedulesrv.schedule.TaskServicesProvider;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ScheduleMgr extends Thread implements TaskListener {
	/**
	 * While false, the run loop keeps cycling; it is volatile so the polling thread sees the write
	 * made by close without taking a lock.
	 */
	volatile private boolean closed = false;
	/**
	 * While true, run sleeps in 10-second steps and checks no schedule.
	 */
	volatile private boolean held = false; // no schedule processing
	/**
	 * Raw Vector of Schedule objects, filled by parseSchedules and read by run, close,
	 * storeSchedules and getSchedules.
	 */
	private Vector schedules = null;
	private Vector scheduleListeners =null;
	
	final public static String SERVER_DIRECTORY = "server";
	final public static String SERVER_CONFIG_FILE = "scheduleserver.xml";
	/**
	 * Set by loadSchedule to the full config file path even when the file is absent, so
	 * saveSchedule can create it later.
	 */
	private String scheduleFilePath = null;
	
	private TaskServicesProvider taskServices = null; //annotazione di servizio per le task
	private SqlAgent sqlAgent = null;
	
	/**
	 * The connection is opened before loading; a missing extension properties file or an
	 * unreadable schedule file makes construction throw.
	 */
	public ScheduleMgr() throws IntViewException {
		closed = false;
		held = false;
		schedules =  new Vector();
		scheduleListeners =  new Vector();
		connectDatabase();
		loadSchedule();
	}
	
	/**
	 * Repeats the constructor's steps and replaces both lists with new empty ones, so registered
	 * listeners are dropped.
	 */
	private void reinitialize () throws IntViewException {
		closed = false;
		held = false;
		schedules =  new Vector();
		scheduleListeners =  new Vector();
		connectDatabase();
		loadSchedule();
	}
	
	private void connectDatabase() throws IntViewException {
		try {
			taskServices = new TaskServicesProvider();
			
			//load sql parameters
			String filePath = System.getProperty("user.home") + File.separator + "intview" + File.separator + "intviewexts.xml";
			Properties properties = new Properties();
			File file;
			if (! (file = new File(filePath)).exists()) {
				throw new Exception("Il file delle proprietà " + filePath + " non esiste!\n" +
						"Impossibile continuare");
			}
			properties.loadFromXML(new FileInputStream(file));
			
			String sqlType = properties.getProperty("sql.type");
			
			// If sql.type is absent, equals throws NullPointerException; if no SqlServerType name
			// matches, sqlAgent stays null and loadProperties throws. Both end up wrapped as
			// SqlException.
			sqlAgent = null;
			for (SqlServerType serverType: SqlServerType.values()) {
				if (sqlType.equals(serverType.getServerName()) ) {
					switch (serverType) {
						case DB2400:
							sqlAgent = new DB2400SqlAgent();
							break;
						case MYSQL:
							sqlAgent = new MySqlAgent();
							break;
						case POSTGRESQL:
							sqlAgent = new PostgreSqlAgent();
							break;
						default: break;
					}
				}
			}
			
			sqlAgent.loadProperties(properties); //setup connection parameters
			sqlAgent.openConnection(true); //open connection
			
			// Tasks started by run receive this open agent through taskServices.
			taskServices.setAgent(sqlAgent); //setup agent on provider
		} catch (IntViewException iEx) {
			throw iEx;
		} catch (Exception ex) {
			throw new SqlException(ExceptionType.ERROR, "Errore in fase di caricamento connessione al DataBase", ex);
		}
	}
	
	/*
	 * Carica la lista di tasks (dal file specifico, <code>SERVER_CONFIG_FILE<code>, nella directory SERVER)
	 * 
	 * @return Ritorna <code>true</code> in caso di success o <code>false</code> se non esiste il file da caricare.
	 * @throws <code>ScheduleException<code> in caso di errore
	 */
	protected boolean loadSchedule() throws IntViewException {
		try {
			scheduleFilePath = System.getProperty("user.home") + File.separator + "intview" + File.separator + SERVER_DIRECTORY;
			File folder;
			if (!(folder = new File(scheduleFilePath)).exists()) {			
				folder.mkdirs();
			}
			scheduleFilePath = scheduleFilePath + File.separator + SERVER_CONFIG_FILE;
			File file;
			// A missing file is not an error: the list stays empty and false is returned.
			if (!(file = new File(scheduleFilePath)).exists()) {
				return false;
			}
			Properties p = new Properties();
			p.loadFromXML(new FileInputStream(file));
			
			parseSchedules(p);
			
			return true;
		} catch (IntViewException iEx) {
			throw iEx;
		} catch (Exception ex) {
			throw new ScheduleException(ExceptionType.ERROR, "Errore in fase di caricamento schedulazioni da disco", ex);
		}
	}
	
	/*
	 * Scrive la lista di tasks (sul file specifico, <code>SERVER_CONFIG_FILE<code>, nella directory SERVER)
	 * 
	 * @return Ritorna <code>true</code> in caso di success
	 * @throws se ci sono errori <code>ScheduleException<code> e specificazione.
	 */
	public boolean saveSchedule() throws IntViewException {
		try {
			Properties p = new Properties();
			storeSchedules(p);

			p.storeToXML(
					new FileOutputStream(scheduleFilePath), 
					"Parametri lavori schedulati" );
			
			return true;
		} catch (IntViewException iEx) {
			throw iEx;
		} catch (Exception ex) {
			throw new ScheduleException(ExceptionType.ERROR, "Errore in fase di caricamento schedulazioni da disco", ex);
		}
	}
	
	/**
	 * Keys carry the schedule's list index, so the second schedule's name goes to "ScheduleName1";
	 * parseSchedules stops at the first missing index, so numbering must stay contiguous from 0.
	 */
	private void storeSchedules(Properties p) throws IntViewException {
		int i = -1;
		for (Schedule schedule: (Vector<Schedule>)this.schedules) {
			i++;
			String id = Integer.toString(i);
			p.setProperty("ScheduleName"+id, schedule.getScheduleName());
			SchDate date;
			boolean[] days = (date = schedule.getDate()).getDays();
			// One character per day, e.g. days {true,false,true,false,false,false,false} become
			// "1010000".
			String eDays = "";
			for (int k=0; k<days.length; k++) {
				eDays = eDays + (days[k] ? "1" : "0");
			}
			p.setProperty("ScheduleDateDays"+id, eDays);
			p.setProperty("ScheduleDateNextOffset"+id, Integer.toString(date.getNextOffset()));
			// Stored without zero padding, e.g. 9:05:00 becomes "9:5:0"; parseSchedules splits on
			// ':' and parses each part as an integer.
			String time = Integer.toString(date.getNextTime().get(Calendar.HOUR_OF_DAY)) + ":" +
				Integer.toString(date.getNextTime().get(Calendar.MINUTE)) + ":" +
				Integer.toString(date.getNextTime().get(Calendar.SECOND));
			p.setProperty("ScheduleDateNextTime"+id, time);
			p.setProperty("ScheduleDateType"+id, date.getType().toString());
			Task task = schedule.getTask();
			// The class name is saved so parseSchedules can rebuild the task by reflection.
			p.setProperty("ScheduleTaskClass"+id, task.getClass().getCanonicalName());
			p.setProperty("ScheduleTaskCommand"+id, task.getTaskCommand());
		}
	}

	private void parseSchedules(Properties p) throws  IntViewException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Ends at the first index with no ScheduleName key.
		for (int i=0; i<Integer.MAX_VALUE; i++) {
			
			String id = Integer.toString(i);
			String scheduleName;
			if ((scheduleName = p.getProperty("ScheduleName"+id)) == null) { //break if no name found
				break;
			}
			
			Schedule schedule = new Schedule();
			schedule.setScheduleName(scheduleName);
			
			SchDate date = new SchDate();
			// ScheduleDateDays must be present; only the first 7 characters are read, a shorter
			// string leaves the later days false, and any character other than '1' means false.
			String days = p.getProperty("ScheduleDateDays"+id);
			boolean[] eDays = new boolean[7];
			for (int k=0; k<days.length() && k < 7; k++) {
				eDays[k] = days.substring(k, k + 1).equals("1");
			}
			date.setDays(eDays);
			String offset;
			if ((offset = p.getProperty("ScheduleDateNextOffset"+id)) != null) {
				date.setNextOffset(Integer.parseInt(offset));
			}
			String time;
			if ((time = p.getProperty("ScheduleDateNextTime"+id)) != null) {
				Calendar eTime = new GregorianCalendar();
				String[] eTimeParts = time.split(":");
				// Year, month and day are set to zero; only hour, minute and second come from the
				// file.
				eTime.set(0, 0, 0, Integer.parseInt(eTimeParts[0]), Integer.parseInt(eTimeParts[1]), Integer.parseInt(eTimeParts[2]));
				date.setNextTime(eTime);
			}
			date.setType(SchDate.TypeOfOccurrences.getByString(p.getProperty("ScheduleDateType"+id)));
			schedule.setDate(date);
			
			Task task;
			String className = p.getProperty("ScheduleTaskClass"+id);
			// The class must be on the classpath, extend Task (otherwise asSubclass throws
			// ClassCastException) and have an accessible no-argument constructor for newInstance.
			Class clazz = Class.forName(className);
			Class<? extends Task> tclazz = clazz.asSubclass(Task.class);
			task = tclazz.newInstance();
			task.setTaskCommand(p.getProperty("ScheduleTaskCommand"+id));
			schedule.setTask(task);
			
			schedules.add(schedule);
		}
	}


	// Esegue primo tentativo di elaborare le task schedulate
	public void run() {
		try {
			
			// Each cycle waits while held, sleeps one second, then starts every due schedule.
			while (!closed) {
				
				// se in stato di hold attendi riattivazione
				while (held) { 
					sleep(10000); // 10 secondi
				}
	
				// sleep iniziale
				sleep(1000); 	// 1 secondo
			
				// se deve checkare lavori su schedule:
				Iterator<Schedule> it = schedules.iterator();
				while (it.hasNext()) {
	                Schedule sch = it.next();
	                // closed is checked again per schedule so a close during a pass starts no
	                // further tasks.
	                if (!closed && sch.checkElabNeeds()) {
	                	try {
	                		sch.startTask(this, taskServices);
	                	} catch ( Exception ex) {
	    					// A failure to start one task is reported as an ERROR event and the
	    					// pass goes on with the next schedule.
	    					fireScheduleEvent(new ScheduleEvent("Errore su gestione attività schedulate",ex.toString(),ScheduleEventType.ERROR));
	                	}
	                }
				}
				
			}
		}
		catch ( InterruptedException iex) {
			;
		}
		catch ( Exception ex) {
			// Any other exception ends the thread after one ERROR event reaches the listeners.
			fireScheduleEvent(new ScheduleEvent("Errore su gestione attività schedulate",ex.toString(),ScheduleEventType.ERROR));
		}
	}
	
	/**
	 * held is cleared first so the hold loop can exit; the run loop sees closed after its current
	 * sleep, up to one second, or ten when held.
	 */
	public synchronized void close() {	
		held = false;
		closed = true;
		if (isInterrupted()) {	
			notify(); // riattiva runner
		}
		
		try {
			// Exceptions from stopTask are swallowed so the remaining tasks are still stopped and
			// the connection still closed.
			Iterator<Schedule> it = schedules.iterator();
			while (it.hasNext()) {
                Schedule sch = it.next();
                if (sch.isActiveTask()) {
                	try {
                		sch.stopTask();
                	} catch ( Exception ex) {
                	}
                }
			}
		}
		catch ( Exception ex) {
		}
		
		try {
			// sqlAgent is null if connectDatabase failed before assigning it.
			if (sqlAgent != null) {
				sqlAgent.closeConnection();
			}
		} catch (Exception e) { ; }
	}

	
	/**
	 * Takes effect at run's next check; tasks already running are not stopped.
	 */
	public synchronized void holdSchedules() {
		held = true;
	}
	
	/**
	 * run resumes once its current 10-second sleep in the hold loop ends.
	 */
	public synchronized void releaseSchedules() {
		held = false;
		if (isInterrupted()) { // riattiva runner
			notify();
		}
	}
	
	// TaskListener implementation
	public void handleTaskEvent(TaskEvent event) {

		ScheduleEventType stype;
		String eFullMessag;
		// Only ERROR maps to an ERROR schedule event; START, END, WORK and any other type give
		// INFO, with the task's own message appended for WORK and ERROR.
		switch (event.getTType()) {
			case START:
				stype = ScheduleEventType.INFO; 
				eFullMessag = "Avvio task " + event.getTaskName();
				break;
			case END:
				stype = ScheduleEventType.INFO; 
				eFullMessag = "Fine task " + event.getTaskName();
				break;
			case WORK:
				stype = ScheduleEventType.INFO; 
				eFullMessag = "Elaborazione task " + event.getTaskName() + " " + event.getMessag();
				break;
			case ERROR:
				stype = ScheduleEventType.ERROR; 
				eFullMessag = "Errore task " + event.getTaskName() + event.getMessag();
				break;
			default: 
				stype = ScheduleEventType.INFO; 
				eFullMessag = "Task " + event.getTaskName();
				break;
		}

		fireScheduleEvent(new ScheduleEvent("Messaggio task",eFullMessag, stype));
	}	
	
	synchronized public void addScheduleListener(ScheduleListener scheduleListener) {
		scheduleListeners.add(scheduleListener);
	}

	synchronized public void removeScheduleListener(ScheduleListener scheduleListener) {
		scheduleListeners.remove(scheduleListener);
	}
	
    /**
     * Listeners are called in registration order on the calling thread, which is the run thread or
     * whichever thread reports the task event.
     */
    protected void fireScheduleEvent(ScheduleEvent event) {


        for (ScheduleListener listener: (Vector<? extends ScheduleListener>) scheduleListeners) {
            (listener).handleScheduleEvent(event);
        }
    }

	/**
	 * Returns the live list, so changes by the caller affect run, close and saveSchedule.
	 */
	public Vector getSchedules() {
		return schedules;
	}
}

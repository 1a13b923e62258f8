/*
 * Works out how many milliseconds remain until a schedule's next run. The interval types turn a
 * count of seconds, minutes or hours into milliseconds. NEXT_DATE measures the time up to a fixed
 * time of day, moving to the next day if that time has already passed, and marks the run's weekday
 * in the days array.
 */
package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.ScheduleException;

import java.util.Calendar;

public class SchDate {
	
	/**
	 * The Italian description of each constant is also its toString result, and getByString maps
	 * that text back to the constant, returning null when nothing matches.
	 */
	public static enum TypeOfOccurrences {
		
	    EVERY_SECOND("Ripetizione ogni n secondi"),
	    EVERY_MINUTE("Ripetizione ogni n minuti"),
	    EVERY_HOUR("Ripetizione ogni n ore"),
	    NEXT_DATE("Ora di elaborazione");
	    
	    private String description = null;
		
		private TypeOfOccurrences (String description) {
			
		    this.description = description;
		}
		
		public final String toString() {
			
			return this.description;
			
		}
		
		public static synchronized TypeOfOccurrences getByString (String description ) {
			
			for (TypeOfOccurrences next : values()) {
				
				if (next.toString().equals(description))
					return next;
			}
			
			return null;
			
		}

	}

	/**
	 * One flag per weekday: index = Calendar.DAY_OF_WEEK - 1, so Sunday is index 0.
	 */
	private boolean[] days = null;
	private TypeOfOccurrences type = null;
	/**
	 * -1 means unset; the interval types refuse to compute until it is zero or more.
	 */
	private int nextOffset = -1;
	private Calendar nextTime = null;
		
	public SchDate() {
		
		this.days = new boolean[7];
		this.type = null;
		this.nextOffset = -1;
		this.nextTime = null;
		
	}
		
	private void reset() {
		
		this.days = new boolean[7];
		this.type = null;
		this.nextOffset = -1;
		this.nextTime = null;
		
	}

	/**
	 * Validates the settings, then returns the delay in milliseconds from currentTime;
	 * IntViewException passes through as is and any other failure is wrapped in a
	 * ScheduleException.
	 */
	public long nextElabOffset(Calendar currentTime) throws IntViewException {
		
		try {
					
			long startElabOffset=0;
			int currentDayOfWeek =0;
			
			if (getType() == null)
				throw new ScheduleException(ExceptionType.ERROR,"Tipo di schedulazione non definito",null);
			if (getType() != TypeOfOccurrences.NEXT_DATE && getNextOffset() < 0)
				throw new ScheduleException(ExceptionType.ERROR,"Tempificatore dello schedulatore non definito",null);
			if (getType() == TypeOfOccurrences.NEXT_DATE && getNextTime() == null)
				throw new ScheduleException(ExceptionType.ERROR,"Tempificatore dello schedulatore non definito",null);
			
			switch (getType()) {

				case EVERY_SECOND:
					
					startElabOffset = getNextOffset()*1000;
					break;
					
				case EVERY_MINUTE:
					
					// Example: EVERY_MINUTE with nextOffset 5 gives 5*1000*60 = 300000 ms.
					startElabOffset = getNextOffset()*1000*60;
					break;
					
				case EVERY_HOUR:
					
					startElabOffset = getNextOffset()*1000*60*60;
					break;
					
				case NEXT_DATE:
					
					// Only the time of day is compared; the dates of both calendars are ignored.
					long secondNowDaily = (currentTime.get(Calendar.HOUR_OF_DAY)*60*60+currentTime.get(Calendar.MINUTE)*60+currentTime.get(Calendar.SECOND));
					
					long secondNextDaily = (getNextTime().get(Calendar.HOUR_OF_DAY)*60*60+getNextTime().get(Calendar.MINUTE)*60+getNextTime().get(Calendar.SECOND));

					currentDayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK); 
					
					// Example: now 23:00:00 (82800 s) and target 01:30:00 (5400 s) become 91800 s,
					// a 9000000 ms delay, and the weekday moves forward one, wrapping from 7 to 1.
					// An equal time of day gives a delay of 0.
					while (secondNextDaily < secondNowDaily) {
						
						secondNextDaily+=24*60*60;
											
						currentDayOfWeek++;
						if (currentDayOfWeek>7)
							currentDayOfWeek=1;
					
					}
					
					// The run's weekday is enabled as a side effect, so this call changes the days
					// array.
					days[currentDayOfWeek-1]=true;
					startElabOffset = (secondNextDaily - secondNowDaily)*1000L;
					break;
								
				default:
					
					return -1;
					
			 }
			

			
			return startElabOffset;				
			
		}catch (IntViewException ve) {
			
			throw (ve);
			
		}catch (Exception e) {
			
			throw new ScheduleException(ExceptionType.ERROR,"Problema su calcolo tempo schedulazione",e);
			
		}
		
	}
	
	private int enableDay(int day) {
		
		days[day]=true;
		
		return 0;
		
	}

	public boolean[] getDays() {
		
		return this.days;
		
	}
	
	public void setDays(boolean[] days) {
		
		this.days = days;
		
	}
	
	public TypeOfOccurrences getType() {
		
		return this.type;
		
	}
	
	public void setType(TypeOfOccurrences type) {
		
		this.type = type;
		
	}
	
	public int getNextOffset() {
		
		return this.nextOffset;
		
	}
	
	public void setNextOffset(int nextOffset) {
		
		this.nextOffset = nextOffset;
		
	}
	
	public Calendar getNextTime() {
		
		return this.nextTime;
		
	}
	
	public void setNextTime(Calendar nextTime) {
		
		this.nextTime = nextTime;
		
	}

}

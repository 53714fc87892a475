/*
 * Formats Unix timestamps, given as decimal strings of seconds, for display in Italian.
 * getShortFormattedDate gives a relative age for anything under a day old and a day-month-year
 * date beyond that. getFormattedDate always gives the time and date in the default locale.
 */
package com.calrolin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

	public static String getShortFormattedDate(String date){
        //get last post date
        long postDate = Long.parseLong(date);
        
        String published;
                
        //calculate time difference in seconds
        long secondsDiff = (System.currentTimeMillis()/1000 - postDate);
        // Timestamps at or after the current time show as "Adesso".
        if(secondsDiff <= 0)
        	published = "Adesso";
        else if(secondsDiff < 60){	//secondi
	        if(secondsDiff == 1)
	        	published = "1 secondo fa";
	        else
	        	published = String.valueOf(secondsDiff) + " secondi fa";
        }else if(secondsDiff < (60*60)){ //minuti
	        // Integer division rounds down, so 119 seconds shows as 1 minute.
	        long minutesDiff = secondsDiff / 60;
	        if(minutesDiff ==1)
	        	published = "1 minuto fa";
	        else
	        	published = String.valueOf(minutesDiff) + " minuti fa";
        }else if(secondsDiff < (60*60*24)){ //ore
	        // For example, 7199 seconds shows as 1 hour.
	        long hoursDiff = secondsDiff / (60*60);
	        if(hoursDiff == 1)
	        	published = "1 ora fa";
	        else
	        	published = String.valueOf(hoursDiff) + " ore fa";
        }else{ //giorni
        	SimpleDateFormat dateFormate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        	// The timestamp is multiplied by 1000 because Date takes milliseconds.
        	published = dateFormate.format(new Date(postDate*1000));	           
        }        
        return published;
	}
	
	public static String getFormattedDate(String date){
        //get last post date
        long postDate = Long.parseLong(date);
        
        // A null, empty or non-numeric date makes Long.parseLong above throw
        // NumberFormatException.
        SimpleDateFormat dateFormate = new SimpleDateFormat("HH:mm, dd MMMM", Locale.getDefault());
        
        return dateFormate.format(new Date(postDate*1000));        
	}
	
}

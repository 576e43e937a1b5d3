/*
 * Log4j appender that sends each logging event to Android's Log, using the logger name as the tag
 * and a message of the form "method: text", where the calling method name is cut to 20 characters.
 */
package com.zentarix.client.utility;

import android.util.Log;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

public class AndroidLogAppender extends AppenderSkeleton implements Appender
{
	private final static int LAYOUT_TAB = 20;

	public AndroidLogAppender()
	{
		super();
	}
	
	@Override
	public void close() 
	{}


	@Override
	public boolean requiresLayout()
	{	return false;
	}


	@Override
	protected void append(LoggingEvent event) 
	{
		String category = event.getLogger().getName();
		LocationInfo li = event.getLocationInformation();
		Object logmsg = event.getMessage();
		// A null message becomes empty text, so the output is just the method name and ": ".
		String message = String.format("%s: %s",
				StringHelper.getTruncatedString(li.getMethodName(), LAYOUT_TAB), 
				(logmsg != null)? logmsg.toString(): "");
		// TRACE and DEBUG both go to Log.d, and FATAL or any other level falls back to Log.i.
		if(Level.TRACE.equals(event.getLevel()) || Level.DEBUG.equals(event.getLevel())) 
			Log.d(category, message);
		else if(Level.INFO.equals(event.getLevel())) 
			Log.i(category, message);
		else if(Level.WARN.equals(event.getLevel())) 
			Log.w(category, message);
		else if(Level.ERROR.equals(event.getLevel())) 
			Log.e(category, message);
		else 
			Log.i(category, message);
	}

}

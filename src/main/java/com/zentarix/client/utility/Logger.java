package com.zentarix.client.utility;

/**
 * Wrapper over log4j that puts the caller's stack frame in front of each message. It uses one
 * log4j logger per class.
 */
public class Logger
{
	final org.apache.log4j.Logger mLog4j;

	private Logger(Class<?> classDef)
	{	mLog4j = org.apache.log4j.Logger.getLogger(classDef);
	}
	
	public static Logger getLogger(Class<?> classDef) 
	{	return new Logger(classDef);
	}
	
	/**
	 * Creates formatted message for log4j
	 * @param elem is a stack trace element which was taken to determine debug message's location
	 * @param message contains only the message itself
	 * @return formatted message
	 */
	private String formatMessage(String elem, Object message)
	{	
		return    "LOCATION {" + elem + "}"  
				+ ", MESSAGE {" + message + "}";
	}
	
	/**
	 * Index 3 counts frames above this method, so calling it through another helper reports the
	 * helper's frame. The same holds for error, warn and info.
	 */
	public void debug(Object obj)
	{	String logmsg = formatMessage(
				Thread.currentThread().getStackTrace()[3].toString(),
				obj);
		mLog4j.debug(logmsg);
	}
	
	public void error(Object obj)
	{	String logmsg = formatMessage(
				Thread.currentThread().getStackTrace()[3].toString(),
				obj);
		mLog4j.error(logmsg);
	}
	
	public void warn(Object obj)
	{	String logmsg = formatMessage(
				Thread.currentThread().getStackTrace()[3].toString(),
				obj);
		mLog4j.warn(logmsg);
	}
	
	public void info(Object obj)
	{	String logmsg = formatMessage(
				Thread.currentThread().getStackTrace()[3].toString(),
				obj);
		mLog4j.info(logmsg);
	}
	
}

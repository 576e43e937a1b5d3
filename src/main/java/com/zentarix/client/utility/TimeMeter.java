package com.zentarix.client.utility;

import android.os.SystemClock;

/**
 * Compares the current thread's CPU time with wall-clock time since reset.
 */
public class TimeMeter
{
	private long t0;
	private long x0;
	
	public TimeMeter()
	{	reset();
	}
	
	public void reset()
	{	t0 = System.currentTimeMillis();
		x0 = SystemClock.currentThreadTimeMillis();
	}
	
	/**
	 * @return CPU time in ms consumed by the current thread since reset
	 */
	public long getActual()
	{	long x = SystemClock.currentThreadTimeMillis(); 
		return x - x0;
	}
	
	/**
	 * @return wall-clock time in ms since reset
	 */
	public long getAbsolute()
	{	long t = System.currentTimeMillis();
		return t - t0;
	}

	/**
	 * Consumed-by-thread/Absolute
	 */
	public double getRelative()
	{	// gets actual/abs ratio
		// The result is 0.5 when the thread ran for half the elapsed time. Zero elapsed time gives
		// NaN or infinity.
		return (double)getActual()/(double)getAbsolute();
	}
	
	public String getRelativeString()
	{	return Math.round(getRelative()*100.)+"%";
	}
	
	public String toString()
	{	return getActual() + "/" + getAbsolute() + " ms";
	}
}

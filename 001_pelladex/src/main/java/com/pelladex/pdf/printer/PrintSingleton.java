/*
 * Holds one shared ReentrantLock inside a single, lazily created instance. getInstance is
 * synchronized, so concurrent first calls create only one instance. releaseLock must come from the
 * thread holding the lock, or ReentrantLock throws IllegalMonitorStateException.
 */
package com.pelladex.pdf.printer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PrintSingleton
{
	private static PrintSingleton instance = null;
	private final Lock lock = new ReentrantLock();

	private PrintSingleton()
	{
	}

	static public synchronized PrintSingleton getInstance() 
	{
		if (instance == null)
		{
			instance = new PrintSingleton();
		}    
		return instance;
	}

	public boolean obtainLock()
	{
		lock.lock();
		return true;
	}

	public boolean releaseLock()
	{
		lock.unlock();
		return true;
	}
}

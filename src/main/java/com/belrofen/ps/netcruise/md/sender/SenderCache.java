/*
 * Holds a FIFO list of alarms in front of an AlarmPool. getAlarm refills the list from the pool
 * only when it is empty. Alarms can be put back at the front or appended, and saveAlarms hands the
 * whole list back to the pool.
 */
package com.belrofen.ps.netcruise.md.sender;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.buffer.AlarmPool;
import com.belrofen.ps.netcruise.md.util.Alarm;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class SenderCache 
{
  
    protected LinkedList cache;	// LinkedList of Alarm;

    protected AlarmPool pool;
    
    private Logger logger = null;

    public SenderCache(AlarmPool pool) 
    {
		logger = GlobalInstance.getInstance().getLogger();
		cache = new LinkedList();
		this.pool = pool;
		logger.trace("SenderCache: init finished.");
    }
    
    public int size()
    {
		return cache.size();
    }
    
    public void clear()
    {
		cache.clear();
		logger.trace("SenderCache.clear is called.");
    }
    
    public Alarm getAlarm()
    {
		logger.trace("SenderCache.getAlarm() is called.");
		if (cache.isEmpty())
		{
			logger.trace("SenderCache: cache is empty,get from pool.");
			cache.addAll(pool.getAlarms());
		}	
		// Still empty after a refill means the pool had nothing, so callers must handle null.
		if(cache.isEmpty())
		{
			logger.trace("SenderCache: no alarm can get from pool.");
			return null;
		}
		logger.trace("SenderCache: return an alarm to AlarmSender");
		return (Alarm)(cache.removeFirst());
    }
     
    public void saveAlarms()
    {
		logger.trace("SenderCache.saveAlarms is called.");
		// The list keeps its contents after this; clear must be called to drop them.
		pool.pushbackAlarms(cache);
    }
    
    public void pushbackAlarm(Alarm alm)
    {
		logger.trace("SenderCache.pushbackAlarm is called.");
		// addFirst makes this alarm the next one getAlarm returns.
		cache.addFirst(alm);
    }

    public void pushbackAlarms(Collection alms)
    {
		logger.trace("SenderCache.pushbackAlarms is called.");
		// Unlike pushbackAlarm, these are appended and come out after everything already cached.
		cache.addAll(alms);
    }

}

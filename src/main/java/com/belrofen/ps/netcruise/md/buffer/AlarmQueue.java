/*
 * A list of alarms for one priority level that either keeps alarms in memory (mode 1) or passes
 * them straight to the shared AlarmFile (mode 2). All methods except hasAlmInFile are synchronized
 * on the queue, so additions, removals and file transfers don't interleave. A transfer holds the
 * queue's monitor while it takes the file's monitor. maxLength does not limit additions; it only
 * sets how many alarms loadFromFile pulls in.
 */
package com.belrofen.ps.netcruise.md.buffer;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Alarm;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public class AlarmQueue {

    private LinkedList queue;
    protected int maxLength;
    /**
     * Used only to tell queues apart in log messages.
     */
    protected int id;

    protected AlarmFile alarmFile;

    protected Logger logger = null;

    /**
     * 1 keeps added alarms in the list; 2 writes them through to the file.
     */
    protected int mode;
    
    
    public AlarmQueue(int maxLength, int id, AlarmFile alarmFile)
    {
        logger = GlobalInstance.getInstance().getLogger();
        queue = new LinkedList();
        this.maxLength = maxLength;
        this.id = id;
        this.alarmFile = alarmFile;

        mode = 1;
        logger.trace("AlarmQueue[" + id + "]: init finished.");
    }

    public synchronized void setMode(int mode)
    {
        this.mode = mode;
        switch (mode) {
            case 1:
                logger.trace("alarm queue[" + id + "] mode change to 1.");
                break;
            case 2:
                // Entering mode 2 first writes whatever is queued to the file and empties the
                // list, so nothing is left in memory.
                saveToFileAndClear();
                logger.trace("alarm queue[" + id + "] mode change to 2.");
                break;
        }
    }

    public synchronized int size()
    {
        return queue.size();
    }

    public synchronized void addAlarm(Alarm alarm) 
    {
        logger.trace("AlarmQueue[" + id + "].addAlarm is called.");

        switch (mode) {
            case 1:
            	queue.addLast(alarm);
				break;
            case 2:
                logger.trace("AlarmQueue[" + id + "]: save an alarm to file.");
                alarmFile.saveAlarm(alarm);
                break;
        }
    }

    public synchronized void addAlarms(LinkedList alarms) 
    {
        logger.trace("AlarmQueue[" + id + "].addAlarms is called.");

        switch (mode) {
            case 1:
            	queue.addAll(alarms);
                break;
            case 2:
            	logger.trace("AlarmQueue[" + id + "]: save alarms to file.");
                alarmFile.saveAlarms(alarms);
                break;
        }
    }

    public synchronized Alarm removeAlarm()
    {
        logger.trace("AlarmQueue[" + id + "].removeAlarm is called.");
        Alarm alm = null;
        
        // 考虑到有队列取空的特例， removeFirst 抛出NoSuchElementException异常，不用判断告警是否为空
        try{

            alm = (Alarm)queue.removeFirst();
        }catch(NoSuchElementException e){
            //it should do nothing.
        }
        return alm;
    }

    //取走所有的告警，队列为空则返回空链表
    public synchronized LinkedList removeAlarms()
    {
        logger.trace("AlarmQueue[" + id + "].removeAlarms is called.");
        // The old list is handed to the caller and replaced by a new one, so the caller owns it
        // and later additions go to the new list.
        LinkedList alarms = queue;
        queue = new LinkedList();
        
        return alarms;
    }
    
    
    //清空队列
    public synchronized void clearAllAlarms()
    {
        logger.trace("AlarmQueue[" + id + "].clearAllAlarms is called.");
        queue.clear();
    }

    //放回队列头部，下一次最先取出
    public synchronized void pushbackAlarm(Alarm alarm)
    {
        logger.trace("AlarmQueue[" + id + "].pushbackAlarm is called.");
        queue.addFirst(alarm);
    }

    //按原顺序放回队列头部
    public synchronized void pushbackAlarms(LinkedList alarms)
    {
        logger.trace("AlarmQueue[" + id + "].pushbackAlarms is called.");
        queue.addAll(0,alarms);
    }

    public synchronized void saveToFile()
    {
        logger.trace("AlarmQueue[" + id + "].saveToFile is called.");
        
        if (!queue.isEmpty()) {
            // The list itself is passed and kept, so the same alarms are now both in memory and in
            // the file.
            alarmFile.saveAlarms(queue);
        }
    }

    public synchronized void saveToFileAndClear()
    {
        logger.trace("AlarmQueue[" + id + "].saveToFileAndClear is called.");
        if (!queue.isEmpty()) {
            alarmFile.saveAlarms(queue);
            queue.clear();
        }
    }
    
    
    
    public  synchronized void loadFromFile()
    {
            LinkedList tmpList;
            // Skips the file while its hint says it has been drained.
            if(alarmFile.hasAlarms()){
                // Loads at most half the capacity, e.g. maxLength 1000 loads 500. A null result
                // from a failed open adds nothing.
                tmpList = alarmFile.loadAlarms(maxLength/2);
                if(tmpList!=null){
                	if(tmpList.size()==0){
                	}
                	 queue.addAll(tmpList);
                }
            }
    }
    
    public synchronized void loadAllFromFile()
    {
            LinkedList tmpList;
            logger.trace("AlarmQueue[" + id + "].loadAllFromFile is called.");
            if(alarmFile.hasAlarms()){
                tmpList = alarmFile.loadAlarms(-1);//一次读完文件中剩余的告警
                if(tmpList!=null){
                	 queue.addAll(tmpList);
                }
            }
    }
    
 
    public boolean hasAlmInFile()
    {
        return alarmFile.hasAlarms();
    }
    

}

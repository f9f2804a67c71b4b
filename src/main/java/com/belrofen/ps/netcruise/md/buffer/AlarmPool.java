/*
 * Process-wide alarm buffer that sorts incoming alarms by level into three AlarmQueue objects, all
 * backed by one AlarmFile, and hands them to consumers in priority order. Producers call saveAlarm
 * or saveAlarms, which set one bit of flags under lock and wake waiters. getAlarms blocks on that
 * lock when no bit is set and then drains one whole queue, while getAlarm takes single alarms
 * without waiting. The third queue is refilled from the file when it runs dry, and in mode 2 the
 * queues write incoming alarms straight to the file. savePool and saveAndClearPool first trim the
 * lines already read from the file and then append what is held in memory.
 */
package com.belrofen.ps.netcruise.md.buffer;

import com.belrofen.ps.netcruise.md.Configer;
import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.sender.TestSender;
import com.belrofen.ps.netcruise.md.util.Alarm;
import com.belrofen.ps.netcruise.md.util.LogFileUtil;

import java.util.LinkedList;

import org.apache.log4j.Logger;

//alarm pool has three alarm queues; the third one is refilled from the alarm file.
public class AlarmPool {

    protected AlarmQueue[] alarmQueues;
    protected AlarmFile    alarmFile;
    protected int          maxAlarmNumOfQueue;
    private static AlarmPool instance = null;
    private Logger logger = null;
    protected int mode;    //mode 1:alarms are kept in the queues of alarm pool;          
                           //mode 2:alarms will be saved to alarmfile.
    protected TestSender testSender = null;
    
    
    //one bit per queue that has new alarms:
    //1 is queue[0], 2 is queue[1], 4 is queue[2] (also set when alarms are loaded from file)
    protected int flags;    

    /**
     * Guards flags and is the monitor consumers wait on in getAlarms; it is separate from the
     * monitors taken by the synchronized methods.
     */
    protected Object lock;


    
    private AlarmPool(String filePath, int maxNum)
    {

    	String runmode=null;
        GlobalInstance gi = GlobalInstance.getInstance();
        Configer CFGinstance=gi.getConfiger();
        logger = gi.getLogger();
        this.maxAlarmNumOfQueue = maxNum;
        alarmFile = new AlarmFile(filePath);
        lock = new Object();
        mode = 1;
        
        alarmQueues=new AlarmQueue[3];
        alarmQueues[0] = new AlarmQueue(maxAlarmNumOfQueue, 1, alarmFile);
        alarmQueues[1] = new AlarmQueue(maxAlarmNumOfQueue, 2, alarmFile);
        alarmQueues[2] = new AlarmQueue(maxAlarmNumOfQueue, 3, alarmFile);
        // Loads up to half of maxNum alarms left in the file and sets the queue-3 bit, so the
        // first getAlarms call returns them without waiting.
        alarmQueues[2].loadFromFile();
        synchronized (lock) {
            flags |= 4;
        }
        
        runmode = CFGinstance.checkRunMode();
        // A null run mode throws here, and getInstance turns that into a null result; in any mode
        // other than TEST, no alarm is copied to a test sender.
        if(runmode.equals("TEST")){
        	testSender = gi.getTestSender();
        }else{
        	testSender = null;
        }

    }

    public synchronized static AlarmPool getInstance()
    {
        // Lazy creation under the class lock; any exception during construction returns null and
        // leaves instance unset, so the next call tries again.
        if (instance == null) {
        	try{
        		Configer cf = GlobalInstance.getInstance().getConfiger();
        		instance = new AlarmPool(cf.getAlarmFilePath(),cf.getBufferSize());
        	}catch(Exception e){
        		return null;
        	}
        }
        return instance;
    }

    public synchronized void setMode(int mode)
    {
        this.mode = mode;
        alarmQueues[0].setMode(mode);
        alarmQueues[1].setMode(mode);
        alarmQueues[2].setMode(mode);
        // Back in mode 1, part of the file is loaded into queue 3 again and its bit is set;
        // switching to mode 2 has already moved the queued alarms into the file through
        // AlarmQueue.setMode.
        if(1==mode){
        	alarmQueues[2].loadFromFile();
            synchronized (lock) {
                flags |= 4;
            }
        }
    }
    
    public void saveAlarm(Alarm alarm,int level){
    	Configer cf = GlobalInstance.getInstance().getConfiger();
        
        // The alarm is appended to the alarm log before the null check and before the level is
        // used, so it is logged even when the level is invalid.
        if(alarm!=null){
            new LogFileUtil().appendLog(cf.getAlarmLogPath(), alarm.getContent(),"UTF-8");
        }
        
        logger.trace("alarmPool receive an alarm." + "level:" + String.valueOf(level));
        if(alarm==null){
        	return;
        }

        try{
            // level must be 1 to 3; any other value throws ArrayIndexOutOfBoundsException, which
            // the catch swallows, so the alarm is neither queued nor flagged but still reaches the
            // test sender.
            alarmQueues[level-1].addAlarm(alarm);
            synchronized (lock) {
                // Levels 1, 2 and 3 set bits 1, 2 and 4.
                flags |= 1 << (level-1);
                // notify wakes a single waiting consumer, whereas saveAlarms wakes them all.
                lock.notify();
            }
        }catch(Exception e){
            //can't add alarm to alarm pool,it should ...
        }
        
        if (testSender != null) {
            testSender.putAlarm(alarm);
        }

    };

    public void saveAlarms(LinkedList alarms,int level) 
    {
        logger.trace("alarmPool receive alarms.");

        if (alarms == null) {
            return;
        }

        try{
            alarmQueues[level-1].addAlarms(alarms);
            synchronized (lock) {
                flags |= 1 << (level-1);
                lock.notifyAll();
            }
        }catch(Exception e){
            //can't add alarms to alarm pool,it should ...
        }

        if (testSender != null && !alarms.isEmpty()) {
            // Removes the first alarm from the caller's list; in mode 1 the queue already holds
            // its own references to the alarms, and in mode 2 they are already in the file, so
            // only the caller's list gets shorter.
            testSender.putAlarm  ((Alarm) (alarms.removeFirst()));   //测试时只发一条就好了
        }
    }

    public Alarm getAlarm()
    {
        Alarm alm = null;
        
        logger.trace("alarmPool is called to return an alarm");
        // Order is queue 1, then queue 3, then queue 3 again after the rest of the file has been
        // pulled into it, and queue 2 last; null means all are empty.
        if((alm=alarmQueues[0].removeAlarm())!=null){
            return alm;
        }
        
        
        if((alm=alarmQueues[2].removeAlarm())!=null){
            return alm;
        }
        
        alarmQueues[2].loadAllFromFile();//从硬盘读数据到队列2
        if((alm=alarmQueues[2].removeAlarm())!=null){
            return alm;
        }
        
        return alarmQueues[1].removeAlarm();//这里可能为空的
    }

    //没有标志位时等待唤醒，然后取走有标志位的队列中的全部告警：
    //队列0优先，其次是队列1（只有它有标志位时），再次是队列2
    public LinkedList getAlarms()
    {
        LinkedList alms=null;
        logger.trace("alarmPool is called to return alarms");
        
        synchronized (lock) {
            
            //队列2为空而文件中还有告警时，先从文件读入
            if( (alarmQueues[2].size()==0) && alarmQueues[2].hasAlmInFile()){
            	alarmQueues[2].loadFromFile();
            	if(alarmQueues[2].size()!=0){
                	flags |= 4;
            	}
            }
            	
            // Waits once, not in a loop: after any notify, a wakeup() call or a spurious wake it
            // falls through, and if flags is still 0 it returns an empty list.
            if (flags == 0) {//为了不忙等
                try {
                    lock.wait();
                }
                catch (InterruptedException ex) {
                }
            }
            
            // Bit 1 always wins; bit 4, alone or with bit 2, drains queue 3 before queue 2; queue
            // 2 is taken only when its bit is the only one set, and only the chosen bit is
            // cleared, e.g. flags 6 drains queue 3, leaves 2, and the next call drains queue 2.
            switch(flags){
            	case 0:
            	{
            		alms = new LinkedList(); //这里返回长度为0的链表
                	break;
            	}
            	case 1:
            	case 3:
            	case 5:
            	case 7:
            	{    
                    flags &= ~1;
                    alms = alarmQueues[0].removeAlarms();
                    break;
            	}
            	case 2:
            	{
                    flags &= ~2;
                    alms = alarmQueues[1].removeAlarms();
                    break;
            	}
            	case 4:
            	case 6:
            	{
                    flags &= ~4;
                    alms = alarmQueues[2].removeAlarms();
                    break;
            	}
            	// Only bits 1, 2 and 4 are ever set, so values above 7 don't occur; this keeps the
            	// switch total.
            	default:
            		alms = new LinkedList();//这里返回长度为0的链表
            		break;
            		
            }
        }
        return alms;
    }

    public void pushbackAlarm(Alarm alarm)
    {
        logger.trace("alarmPool is called to pushback an alarm");
        // Pushed-back alarms go to the front of queue 1 whatever queue they came from, so they are
        // served first; no bit is set, so a consumer blocked in getAlarms is not woken.
        alarmQueues[0].pushbackAlarm(alarm);
    }

    public void pushbackAlarms(LinkedList alarms)
    {
        logger.trace("alarmPool is called to pushback alarms");
        alarmQueues[0].pushbackAlarms(alarms);
    }

    public void savePool()
    {
        logger.trace("alarmPool is called to save alarms to file");
        // Lines already handed out are removed from the file first; the queues are then appended
        // in the order 1, 3, 2 and also stay in memory.
        alarmFile.updateFile();
        alarmQueues[0].saveToFile();
        alarmQueues[2].saveToFile();
        alarmQueues[1].saveToFile();
    }
    
    public void saveAndClearPool()
    {
        logger.trace("alarmPool is called to save alarms to file and clear");
        alarmFile.updateFile();
        alarmQueues[0].saveToFileAndClear();
        alarmQueues[2].saveToFileAndClear();
        alarmQueues[1].saveToFileAndClear();
        alarmFile.close();
    }

    public void clearPool()
    {
        logger.trace("alarmPool is called to clear alarms");
        alarmQueues[0].clearAllAlarms();
        alarmQueues[2].clearAllAlarms();
        alarmQueues[1].clearAllAlarms();
    }

    public void wakeup()
    {
        synchronized (lock) {
            // Lets a consumer blocked in getAlarms return, with an empty list if no bit is set.
            lock.notifyAll();
        }

    }

    public int size()
    {
        return (alarmQueues[0].size() + alarmQueues[1].size() + alarmQueues[2].size());
    }

    
    public boolean fileHasAlm()
    {
        // Reports the file's fileHasAlm hint, which can be true while the file is empty.
        return alarmQueues[2].hasAlmInFile();
    }

}

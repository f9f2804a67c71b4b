package com.belrofen.ps.netcruise.md.sender;

import com.belrofen.ps.netcruise.md.Configer;
import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.buffer.AlarmPool;
import com.belrofen.ps.netcruise.md.util.Alarm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Singleton thread that forwards alarms from the pool to the Netcool socket and reconnects with
 * backoff.
 */
public class AlarmSender extends Thread 
{
    protected static final int DISCONNECT = 0;
    protected static final int CONNECTED = 1;


    protected Socket socket;

    protected OutputStream os = null;

    protected int maxInterval;

    protected int interval;

    protected String NCAddr;

    protected int NCPort;

    protected volatile boolean powerOn;

    protected LinkedList cache;	// LinkedList of Alarm;
    
    protected AlarmPool pool;
    
    /**
     * Ring buffer of the last alms.length alarms written. bufSize must be at least 1, because
     * run takes the write index modulo alms.length.
     */
    protected Alarm[] alms; // 缓存已发送成功的告警

    //buffer pointer to alms
    protected int bufPt=0;


    private static AlarmSender instance = null;
    private Logger logger = null;

    protected int state;

    private AlarmSender(String addr, int port, int maxIntvl,
                        AlarmPool alarmPool, int bufSize) {
        NCAddr = addr;
        NCPort = port;
        // maxIntvl is in minutes and is converted to seconds, e.g. 5 gives 300.
        maxInterval = maxIntvl*60;
        interval = 1;
        powerOn = true;
        state = DISCONNECT;
        alms = new Alarm[bufSize]; 
        bufPt=0;
        logger = GlobalInstance.getInstance().getLogger();
        pool = GlobalInstance.getInstance().getAlarmPool();
        
        logger.trace("AlarmSender: init finished.");
    }

    public static synchronized AlarmSender getInstance() {
        if (instance == null) {
            try {
                Configer cf = GlobalInstance.getInstance().getConfiger();
                instance = new AlarmSender(cf.getNetcoolAddr(), cf.getNetcoolPort(),
                                           cf.getMaxRetryInterval(), 
						GlobalInstance.getInstance().getAlarmPool(), 
						// no use params in this version of constructor
                                           cf.getSendCacheSize());
            }
            catch (Exception e) {
                // A failed construction returns null and leaves instance null, so the next call
                // tries again.
                GlobalInstance.getInstance().getLogger().error("AlarmSender: init failed: " + e);
                return null;
            }
        }

        return instance;
    }

    protected boolean connectNC() {
        try {
            if (socket != null) {
                socket.close();
            }
            socket = new Socket(NCAddr, NCPort);
            os = socket.getOutputStream();
        }
        catch (Exception e) {
            logger.error("AlarmSender: connect Netcool failed.");
            return false;
        }
        logger.info("AlarmSender: Netcool connected.");
        return true;
    }

    protected void connectRule() {
        if (powerOn) {
            while (true) {
                if (connectNC()) {
                    interval = 1;
                    GlobalInstance.getInstance().getAlarmPool().setMode(1);
                    state = CONNECTED;
                    return;
                }
                // Each failure doubles the wait: 2, 4, 8, 16, 32 seconds, capped at maxInterval.
                // The check below fires only when the wait equals exactly 32. With maxInterval
                // under 32, e.g. 20, it never fires. With maxInterval exactly 32, it fires on
                // every retry.
                interval = interval << 1;
                interval = (interval < maxInterval) ? interval : maxInterval;
		if (32==interval) {
			// retry interval reached 32s: return the cached alarms to the pool and switch its mode
			if (cache!=null) {
					pool.pushbackAlarms(cache);
					// clear the original cached in LinkedList after push back
					cache.clear();
			}
			GlobalInstance.getInstance().getAlarmPool().setMode(2);
		}
                try {
                    // The interval is in seconds and sleep takes milliseconds.
                    Thread.sleep(interval*1000);
                }
                catch (InterruptedException e) {
                }
                // Shutdown is seen only after the sleep, so stopping can take up to maxInterval
                // seconds.
                if (!powerOn) {
                    state = DISCONNECT;
                    break;
                }
            }
        }
        else {
            interval = 1;
            state = DISCONNECT;
        }
    }

    public void shutdown(boolean off) {
        powerOn = !off;
    }


    protected boolean sendRule(Alarm alm) {
        String str = alm.getContent();
        byte[] buf = str.getBytes();// platform default encoding
        if (socket.isOutputShutdown()) {
                return false;
        }

        try {
            os.write(buf);
            os.flush();
        }
        catch (IOException e) {
            logger.error("AlarmSender.sendRule:failed in send "+str);
            return false;
        }
        logger.debug("AlarmSender.sendRule:has sended "+ str);
        return true;
    }

    public void run() 
    {
        while (powerOn) 
        {
            if (state==DISCONNECT) 
            {
                connectRule();
            }
            if (!powerOn) 
            {
                break;
            }

            Alarm alm = null;

	     // fetch alarms from the pool when the cache is used up
            if (cache==null || cache.isEmpty()) 
            {
                // A fresh batch is taken only after the current one is fully sent.
                cache = pool.getAlarms();
            }
		
            while (!cache.isEmpty() && powerOn) 
            {
                alm = (Alarm)cache.removeFirst();
                if (!sendRule(alm)) 
                {
                    // The failed alarm and every buffered, already-written alarm go back to the
                    // front of the cache for resend, oldest first, and the buffer is emptied.
                    cache.addFirst(alm);
                    for (int i=0; i < alms.length; i++) 
                    {
                        // From the newest (just before bufPt) back to the oldest.
                        int k = (bufPt + alms.length - 1 - i) % alms.length;
                        if (alms[k] != null) 
                        {
                            cache.addFirst(alms[k]);
                        }
                        alms[k] = null;
                    }
                    state = DISCONNECT;
                    break;
                }
                alms[bufPt] = alm;
                // The index advances and wraps, e.g. with length 3: 0, 1, 2, 0.
                bufPt = ++bufPt % alms.length;
            }
        }

        // On stop, already-written alarms in the buffer are also handed back to the pool, so they
        // can be sent again later.
        for (int i=0; i < alms.length; i++) 
        {
            int k = (bufPt + alms.length - 1 - i) % alms.length;
            if (alms[k] != null) 
            {
                cache.addFirst(alms[k]);
            }
            alms[k] = null;
        }
        //stop, return the unsent alarms to the pool
        if (cache != null) 
        {
            pool.pushbackAlarms(cache);
            cache.clear();
        }
        if (socket != null) 
        {
            try { 
                socket.close(); 
            }
            catch (IOException e) {}
            socket = null;
            state = DISCONNECT;
        }
        // A stopped thread cannot start again: the next getInstance gives a new sender.
        instance = null;
        logger.info("AlarmSender: Sender alarm thread stopped.");
    }

    public int cacheSize() {
        // Read from other threads without a lock.
        return (cache == null) ? 0 : cache.size();
    }

}

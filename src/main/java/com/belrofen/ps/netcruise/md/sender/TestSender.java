/*
 * Forwards alarms to a single TCP endpoint on its own thread: callers hand alarms to putAlarm,
 * which queues them up to a fixed limit, and run takes them one at a time and writes each alarm's
 * content to the socket. The connection is opened by run and retried with a growing delay; a
 * failed write drops that alarm and forces a reconnect. shutdown clears powerOn, after which run
 * discards whatever is still queued and closes the socket.
 */
package com.belrofen.ps.netcruise.md.sender;

import com.belrofen.ps.netcruise.md.Configer;
import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Alarm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class TestSender extends Thread 
{
    protected static final int DISCONNECT = 0;
    protected static final int CONNECTED = 1;


    protected Socket socket;

    protected OutputStream os = null;

    /**
     * Upper bound on the retry delay in seconds; the configured value is in minutes, so 5 becomes
     * 300.
     */
    protected int maxInterval;

    protected int interval;

    protected String NCAddr;

    protected int NCPort;

    protected volatile boolean powerOn;

    protected int  queueSize;
	protected LinkedList senderQueue ;

    protected int bufPt=0;

    private static TestSender instance = null;
    private Logger logger = null;

    protected int state;

    private TestSender(String addr, int port, int maxIntvl,int queueSize)
    {
        NCAddr = addr;
        NCPort = port;
        maxInterval = maxIntvl*60;
        // Zero marks that no retry has happened yet, so connectRule retries the first failure at
        // once without sleeping.
        interval = 0;
        powerOn = true;
        this.queueSize = queueSize;
        state = DISCONNECT;
		senderQueue = new LinkedList();
        logger = GlobalInstance.getInstance().getLogger();
        logger.trace("TestSender: init finished.");
    }

    public static synchronized TestSender getInstance() {
        if (instance == null)
        {
            try 
            {
                Configer cf = GlobalInstance.getInstance().getConfiger();
                instance = new TestSender(cf.getTestNetcoolAddr(), cf.getTestNetcoolPort(),
                            cf.getMaxRetryInterval(),cf.getTestSendCacheSize());
            }
            catch (Exception e) {
                GlobalInstance.getInstance().getLogger().error("TestSender: init failed: " + e);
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
            logger.error("TestSender: connect Netcool failed.");
            return false;
        }
        logger.info("TestSender: Netcool connected.");
        return true;
    }

    protected void connectRule() {
        if (powerOn) {
            while (true) {
                if (connectNC()) {
                    interval=0;
                    state = CONNECTED;
                    return;
                }
                // Delays on repeated failures: an immediate retry, then sleeps of 2, 4, 8, 16, 32
                // seconds, each doubling until capped; with maxInterval 60 the sixth sleep and
                // every later one is 60 seconds.
                if(interval==0)
                {
                    interval=1;
                    continue;
                }
                interval = interval << 1;
                interval = (interval < maxInterval) ? interval : maxInterval;
                try {
                    Thread.sleep(interval*1000);
                }
                catch (InterruptedException e) {
                }
                // The shutdown flag is checked only after a sleep, so a stop can wait up to one
                // full delay.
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


    protected boolean sendRule(Alarm alm)
    {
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
            logger.error("TestSender.sendRule:failed in send "+str);
            return false;
        }
        logger.debug("Sender.sendRule:has sended "+ str);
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
			// The queue's monitor is held through the send as well, so putAlarm blocks while a
			// write is in progress.
			synchronized(senderQueue)
            {
	            if(senderQueue.size()==0)
	            {
					try	{
						// wait releases the monitor; the thread wakes on putAlarm's notifyAll, and
						// the powerOn check after it is what lets a stop end the loop from here.
						senderQueue.wait();
					}
					catch(InterruptedException ie){
						// do nothing
					}
                    if (!powerOn)
                    {
                        break;
                    }
	            }
	            else
	            {
					alm = (Alarm)senderQueue.removeFirst();
		            // The alarm was already removed from the queue, so on failure it is lost;
		            // DISCONNECT makes the next pass reconnect first.
		            if (!sendRule(alm)) 
			        {
						// 忽略发送失败，直接丢弃告警，不放回队列
                        state = DISCONNECT;
		            }            
        		}
            }
        }
        // Alarms still queued at stop are discarded, not returned anywhere.
        senderQueue.clear();

        if (socket != null) 
        {
            try { 
                socket.close(); 
            }
            catch (IOException e) {}
            socket = null;
            state = DISCONNECT;
        }
        logger.info("TestSender: Sender alarm thread stopped.");
    }

	//外面调用发送，直接插入队列即可
    public void putAlarm(Alarm alm)
    {
        synchronized(senderQueue)
        {
            // When the queue already holds queueSize alarms the new one is dropped without notice;
            // notifyAll runs either way.
            if(queueSize > senderQueue.size())
			{
				senderQueue.add(alm);
			}
            senderQueue.notifyAll();
        }
    }

}

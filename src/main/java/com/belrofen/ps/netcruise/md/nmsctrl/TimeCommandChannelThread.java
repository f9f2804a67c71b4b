/*
 * Sends a "Time" command over a shared CommandSocket in a loop, sleeping interval between sends,
 * until shutdownThread sets the volatile flag; shutdown also marks the socket itself as shut down.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.GlobalInstance;

public class TimeCommandChannelThread  extends Thread {
    private long             interval;
    private CommandSocket cmdSocket;
    private volatile boolean  isShutdown; 
    
    public TimeCommandChannelThread() {
        
    }
    public TimeCommandChannelThread(long timeInterval,CommandSocket sock) {
        this.interval = timeInterval;
        this.cmdSocket  = sock;
    }
    
    /**
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        if(!isShutdown) {
            while(!isShutdown) {
                // Locks the socket so this send cannot interleave with any other thread holding
                // the same CommandSocket's monitor.
                synchronized(cmdSocket) {
                    cmdSocket.sendCommand("Time", "");
                }
                // interval is in milliseconds because it goes straight to sleep; an interrupt is
                // only logged and the loop goes on, so the flag is the only way out.
                try {
                    sleep(interval);
                }catch(InterruptedException e) {
                    GlobalInstance.getInstance().getLogger().error("Time Command thread interrupted "+e.getMessage());
                }
            }
        }
        GlobalInstance.getInstance().getLogger().info("Time send thread shutdowned ");
    }
    public void shutdownThread() {
        isShutdown = true;
        cmdSocket.setShutdown(true);
    }
}

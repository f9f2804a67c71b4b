/*
 * Holds the address, ports, specialty and sync point of one NMS and coordinates its command side.
 * init builds a single CommandSocket shared by a time thread and a general command thread, and
 * must run before startNMSCommunication. Starting connects, performs the first sync, which waits
 * until the registered alarm receive thread reports its channel up, and only then starts both
 * threads. Stopping sets their shutdown flags and closes the channel. It then writes the current
 * sync time back to the configuration under this NMS's name.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.buffer.CmdPool;

public class NMSCommunicator {
    private int NMSRemotePort;
    private int NMSLocalPort;
    /**
     * Period for the time thread in milliseconds: the configured value times 60000, so 10 gives
     * 600000.
     */
    private long NMSTimeInterval = GlobalInstance.getInstance().getConfiger().getTimeCommandInterval() * 60 * 1000;
    private String NMSIP;
    private String alarmSpecialty;
    private CommandSocket cmdSocket;
    //时间命令通道，定时发送时间命令
    private TimeCommandChannelThread sendTimeThread;
    //一般命令通道
    private GeneralCommandChannelThread sendCommandThread;
    private AlarmReceiveThread receiveAlarmThread = null;
    private String NMSSyncTime;
    //COSS 的时间与网元时间之差
    private long timeBetween;
    //NMS 的配置名称
    private String NMSName;
    //等待警告通道状态时使用的共享锁对象
    public Object receiveStatusLock = new Object();

    public NMSCommunicator() {

    }

    public NMSCommunicator(String name,String specialty,String IP,int remotePort,int localPort,String syncTime) {
        NMSName = name;
        alarmSpecialty = specialty;
        NMSIP = IP;
        NMSRemotePort = remotePort;
        NMSLocalPort = localPort;
        NMSSyncTime = syncTime;
    }

    public void init() {
        cmdSocket = new CommandSocket(NMSIP,NMSRemotePort,NMSLocalPort,this);
        sendTimeThread = new TimeCommandChannelThread(NMSTimeInterval,cmdSocket);
        sendCommandThread = new GeneralCommandChannelThread(cmdSocket);
    }

    public String getSpecialty() {
        return alarmSpecialty;
    }

    /**
     * Blocks the caller until the command channel is connected and the first sync has returned, or
     * until the socket's shutdown flag is set.
     */
    public void startNMSCommunication() {
        //先建立命令通道
        cmdSocket.setupCommandChannel();
        //等待警告通道建立后发送同步命令
        cmdSocket.syncAlarm();

        sendTimeThread.start();
        sendCommandThread.start();
    }

    public void stopNMSCommunication() {
        boolean activeStatus = true;
        CmdPool cmdP = GlobalInstance.getInstance().getCmdPool();
        sendTimeThread.shutdownThread();
        //在此中断它，让他出sleep
        sendTimeThread.interrupt();
        sendCommandThread.shutdownThread();
        // notifyAll on the pool's monitor wakes any thread waiting on that object, so the command
        // thread can reach its shutdown check.
        synchronized(cmdP) {
            cmdP.notifyAll();
        }
        if(receiveAlarmThread != null) {
            receiveAlarmThread.shutdownThread();
            // The threads are awaited, polling once a second, only when an alarm receive thread
            // has been registered; otherwise the channel is closed without waiting.
            while(activeStatus) {
                if(!sendTimeThread.isAlive() && !sendCommandThread.isAlive()) {
                    activeStatus = false;
                }
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {}
            }
        }
        //关闭命令通道后保存当前的同步时间点
        cmdSocket.shutdownCommandChannel();
        GlobalInstance.getInstance().getConfiger().setNMSSyncTimeAndSave(NMSName,NMSSyncTime);
    }

    /**
     * A previous alarm thread is shut down before the new one replaces it, so only the latest one
     * stays registered.
     */
    public synchronized void setAlarmReceiveThread(AlarmReceiveThread receiveThread) {
        if(receiveAlarmThread != null) {
            receiveAlarmThread.shutdownThread();
            receiveAlarmThread = null;
        }
        receiveAlarmThread = receiveThread;
    }

    public String getNMSIP() {
        return NMSIP;
    }

    public String getNMSSyncTime() {
        return NMSSyncTime;
    }

    public synchronized void setNMSSyncTime(String syncTime) {
        NMSSyncTime = syncTime;
    }

    public int getAlarmChannelStatus() {
        // With no alarm thread the status reads DISCONNECTED, which keeps syncAlarm waiting.
        return receiveAlarmThread != null?receiveAlarmThread.getAlarmChannelStatus():AlarmChannelStatus.DISCONNECTED;
    }

    public int getCommandChannelStatus() {
        return cmdSocket.getCommandChannelStatus();
    }

    public long getTimeBetween() {
        return timeBetween;
    }

    public synchronized void setTimeBetween(long time) {
        timeBetween = time;
    }
}

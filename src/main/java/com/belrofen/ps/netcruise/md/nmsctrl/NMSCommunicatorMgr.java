package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.Configer;
import com.belrofen.ps.netcruise.md.GlobalInstance;

import java.util.LinkedList;

/**
 * Keeps one communicator per NMS from the config. The list and the listening thread are static, so
 * every caller shares them.
 */
public class NMSCommunicatorMgr {
    private static LinkedList       NMSList        = new LinkedList();
    private static NMSCommunicatorMgr instance       = null;
    /**
     * Fetched when the class loads, so the listening thread exists before any manager method runs.
     */
    private static AlarmListeningThread listenThread= AlarmListeningThread.getInstance();

    /**
     * constructor method
     */
    private NMSCommunicatorMgr() {
    }
    /** singleton */
    public static synchronized NMSCommunicatorMgr getInstance() {
        if(instance == null) {
            instance = new NMSCommunicatorMgr();
        }
        return instance;
    }
    
    /**
     * construct all the NMS communicator according to config files
     * 
     */
    public void loadAllNMS() {
        NMSCommunicator aCommunicator = null;
        Configer aConfiger = GlobalInstance.getInstance().getConfiger();
        String [] NMSIDList = aConfiger.getNMSList();
        // The communicators of an earlier start have been stopped.
        NMSList.clear();
        for(int index = 0;index < NMSIDList.length ;index++) {
            String NMSIdentifier = NMSIDList[index];
            
            String NMSType = aConfiger.getNMSInfo(NMSIdentifier,"specialty");
            String NMSIP = aConfiger.getNMSInfo(NMSIdentifier,"address");
            // Integer.parseInt throws if a port is missing or not numeric. That ends the loop, and
            // communicators added for earlier entries stay in the list.
            int    NMSLocalPort = Integer.parseInt(aConfiger.getNMSInfo(NMSIdentifier,"local_port"));
            int    NMSRemotePort = Integer.parseInt(aConfiger.getNMSInfo(NMSIdentifier,"remote_port"));
            String NMSTime = aConfiger.getNMSSyncTime(NMSIdentifier);
            
            aCommunicator = new NMSCommunicator(NMSIdentifier,NMSType,NMSIP
                                                        ,NMSRemotePort,NMSLocalPort, NMSTime);
            // init() runs before the add, so a communicator whose init throws never enters the
            // list.
            aCommunicator.init();
            NMSList.add(aCommunicator);
        }
    }
    /**
     * start the listening thread,and start each NMS communication
     */
    public void startAllNMSComm() {
        //start the listening thread first, a new one after a stop
        listenThread = AlarmListeningThread.getInstance();
        listenThread.start();
        //start each NMScommunication
        for(int index = 0;index < NMSList.size() ;index++) {
            final NMSCommunicator aCommunicator = (NMSCommunicator)(NMSList.get(index));
            // Each communicator starts on its own thread, so one start does not delay the next.
            Thread aThread = new Thread() {
                public void run() {
                    aCommunicator.startNMSCommunication();
                }
            };
            aThread.start();
        }
    }
    /**
     * stop all threads of sending alarm and take time, 
     * and NMS communicators are kept if not shutdown
     */
    public void stopAllNMSComm() {
        //shutdow the listening thread
        listenThread.shutdownThread();
        // Its port is free again once its accept loop has seen the shutdown.
        try {
            listenThread.join();
        } catch (InterruptedException e) {
        }
        //stop all the communicators
        for(int index = 0;index < NMSList.size() ;index++) {
            NMSCommunicator aCommunicator = (NMSCommunicator)(NMSList.get(index));
            aCommunicator.stopNMSCommunication();
        }
    }

    /**
     * set the alarm receive thread of the communicator with the given IP
     * 
     * @param IP
     * @return 0 if a communicator was found, -1 otherwise
     */
    public int setAlarmThreadByIP(String IP,AlarmReceiveThread   thread) {
    	// The first communicator whose IP matches wins. Later entries with the same IP are never
    	// reached. A null IP never matches, so the result is -1.
    	synchronized(NMSList) {
	       for(int index = 0;index < NMSList.size() ;index++) {
	            NMSCommunicator aCommunicator = (NMSCommunicator)(NMSList.get(index));
	            if(aCommunicator.getNMSIP().equals(IP)) {
	                aCommunicator.setAlarmReceiveThread(thread);
	                return 0;
	            }
	       }
	       return -1;
    	}
    }
    /**
     * Returns null when no communicator has this IP. Like setAlarmThreadByIP, the first match
     * wins.
     */
    public NMSCommunicator getCommunicatorByIP(String IP) {
    	synchronized(NMSList) {
	       for(int index = 0;index < NMSList.size() ;index++) {
	            NMSCommunicator aCommunicator = (NMSCommunicator)(NMSList.get(index));
	            if(aCommunicator.getNMSIP().equals(IP)) {
	                return aCommunicator;
	            }
	       }
	       return null;
    	}
    }
}

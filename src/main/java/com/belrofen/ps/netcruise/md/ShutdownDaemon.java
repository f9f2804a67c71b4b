package com.belrofen.ps.netcruise.md;

import org.apache.log4j.Logger;

/**
 * To auto maintain MD's environment when MD crashed.
 * It ensures the environment has been cleared protectively
 * if MD exits abnormal.
 *
 */
public class ShutdownDaemon extends Thread {

    /** true when command listener safely stopped. */
    public boolean safe = false;


    /**
     * Shutdown all works of system if it haven't be done.
     * To make the works to stop, this method call methods of
     * some object, these methods later will call some other methods.
     */
    public void shutdownSys() {
    	Logger logger = GlobalInstance.getInstance().getLogger();

    	logger.error("MD's protect rule is executing to avoid exception, please wait.");
    	// When safe is true, all cleanup is skipped and only the start and finish messages are
    	// logged.
    	if(!safe) {
    		if(GlobalInstance.getInstance().getNMSCommunicatorMgr() != null) {
        		logger.error("Stoping NMS manager...");
        		// NMS communication is stopped before the alarm sender is shut down.
        		GlobalInstance.getInstance().getNMSCommunicatorMgr().stopAllNMSComm();
        		logger.error("NMS manager stopped.");
        	}
    		/**** stop alarm sender ****/
        	if(GlobalInstance.getInstance().getAlarmSender() != null) {
        		logger.error("Stoping alarm sender...");
        		GlobalInstance.getInstance().getAlarmSender().shutdown(true);
        	}
        	if(GlobalInstance.getInstance().getAlarmPool() != null) {
        		// The pool is woken after shutdown is requested, so a sender waiting on the pool
        		// gets to see the shutdown.
        		GlobalInstance.getInstance().getAlarmPool().wakeup();
        	}
        	/**** wait for alarm sender stoped ****/
        	if(GlobalInstance.getInstance().getAlarmSender() != null) {
        		GlobalInstance.getInstance().getAlarmSender().interrupt();
	        	// This polls once a second with no time limit. An InterruptedException is ignored
	        	// and the wait continues.
	        	while(GlobalInstance.getInstance().getAlarmSender().isAlive()) {
	    			try{
				        Thread.sleep(1000L);
	    			}catch(InterruptedException e) {  }
	        	}
	        	logger.error("Alarm sender stopped.");
        	}
        	if(GlobalInstance.getInstance().getAlarmPool() != null) {
        		logger.error("Saving the alarms left in MD, they will be sent next time.");
        		// The pool is saved only after the sender thread has ended, so the sender no
        		// longer runs while its contents are written.
        		GlobalInstance.getInstance().getAlarmPool().saveAndClearPool();
        	}
    		/**** save command pool ****/
        	if(GlobalInstance.getInstance().getCmdPool() != null) {
        		logger.error("Saving the commands left in MD, they will be sent next time.");
        		GlobalInstance.getInstance().getCmdPool().saveAndClearPool();
        	}
        	logger.error("Environment cleared.");
    	}
    	logger.error("MD's protect rule finished.");
    }


    /**
     * Shutdown all system threads when MD exits abnormal.
     */
    @Override
    public void run() {
    	//shutdown the command listener
    	if(GlobalInstance.getInstance().getCmdListener() != null) {
    		// The command listener is shut down before shutdownSys stops and saves everything
    		// else.
    		GlobalInstance.getInstance().getCmdListener().shutdown(true);
    	}
    	//call shutdownSys to make sure system shutdown
    	shutdownSys();
    }


    /**
     * Set safe variable, it tells 'shutdownSys' method
     * whether command listener has been stopped.
     */
    public void setSafe(boolean safe) {
    	// Setting this to true makes a later shutdownSys skip all cleanup.
    	this.safe = safe;
    }

}

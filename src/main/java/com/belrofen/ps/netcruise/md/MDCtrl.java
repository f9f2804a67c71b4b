package com.belrofen.ps.netcruise.md;

import com.belrofen.ps.netcruise.md.buffer.AlarmPool;
import com.belrofen.ps.netcruise.md.buffer.CmdPool;
import com.belrofen.ps.netcruise.md.cmdchannel.CmdListener;
import com.belrofen.ps.netcruise.md.nmsctrl.NMSCommunicatorMgr;
import com.belrofen.ps.netcruise.md.sender.AlarmSender;
import com.belrofen.ps.netcruise.md.sender.TestSender;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Control the whole MD.
 * The program cursor of MD gets in from this class.<br>
 *
 */
public class MDCtrl {

	/** NMS manager instance. */
	private NMSCommunicatorMgr nmsMgr = null;

	/** Alarm cache instance. */
	private AlarmPool alarmPool = null;

	/** Alarm sender instance. */
	private AlarmSender alarmSender = null;

	/** Command cache instance. */
	private CmdPool cmdPool = null;

	/** Configure file reader. */
	private Configer configer = null;

	/** Command listener instance. */
	private CmdListener cmdListener = null;

	/** Shutdown daemon instance. */
	private ShutdownDaemon guard = null;

	/** Logger. */
	private Logger logger = null;

	/** MDCtrl should be a singleton pattern. */
	private static MDCtrl instance = null;

	private TestSender testSender = null;

	/**
	 * Should not create the object directly,
	 * use getInstance() to get the instance.
	 */
	private MDCtrl() {

	}


	/**
	 * Get the one and only one instance of MDCtrl.
	 *
	 * @return The one and only MDCtrl instance.
	 */
	public static MDCtrl getInstance() {
		if(instance == null) {
			instance = new MDCtrl();
		}
		return instance;
	}


	/**
	 * Check the configure file. Only basic parameter is needed to ensure,
	 * to avoid exception occurring. Otherwise advanced parameter or a
	 * manual setting error in configure file cannot be checked.
	 *
	 * @param conf Configure file reader.
	 * @return
	 * false when basic parameter errors,
	 * true everything's ok.
	 */
	protected boolean checkConf(Configer conf) {
		// Path entries are checked for null before the error file's existence, so new File never
		// receives a null path.
		String[] nmsList = null;

		//check alarm path
		if(conf.getAlarmFilePath() == null) {
			logger.error("**Alarm file path error!");
			return false;
		}

		//check command path
		if(conf.getCmdFilePath() == null) {
			logger.error("**Command file path error!");
			return false;
		}

		//check error description file
		if(conf.getErrFilePath() == null) {
			logger.error("**Error file path error!");
			return false;
		}

		//check alarm log path
		if(conf.getAlarmLogPath() == null) {
			logger.error("**Alarm Log path error!");
			return false;
		}


		// Of the configured paths, only the error description file must already exist.
		File f = new File(conf.getErrFilePath());
		if( !f.exists() ) {
			logger.error("**Error file doesn't exists!");
			return false;
		}

		//check control port
		if(conf.getControlPort() <= 0) {
			logger.error("**Telnet port value error!");
			return false;
		}

		//check overtime
		if(conf.getTimeOut() <= 0) {
			logger.error("**Time out value error!");
			return false;
		}

		//check telnet wait time
		if(conf.getTelnetCmdWaitTime() <= 0) {
			logger.error("**Telnet command wait time value error!");
			return false;
		}

		//check listen port
		if(conf.getListenNMSPort() <= 0) {
			logger.error("**Listen NMS port value error!");
			return false;
		}

		//check time announce interval
		if(conf.getTimeCommandInterval() <= 0) {
			logger.error("**Time command interval value error!");
			return false;
		}

		//check upper limit of retry interval
		if(conf.getMaxRetryInterval() <= 0) {
			logger.error("**Retry interval upper limit value error!");
			return false;
		}

		//check upper limit of NMS count
		if(conf.getMaxNMSCount() <= 0) {
			logger.error("**NMS count upper limit value error!");
			return false;
		}

		//check alarm buffer size
		if(conf.getBufferSize() <= 0) {
			logger.error("**Buffer size value error!");
			return false;
		}

		//check send cache size
		if(conf.getSendCacheSize() <= 0) {
			logger.error("**Send cache size value error!");
			return false;
		}

		//check Netcool address
		if(conf.getNetcoolAddr() == null) {
			logger.error("**Netcool address value error!");
			return false;
		}

		//check Netcool port
		if(conf.getNetcoolPort() <= 0) {
			logger.error("**Netcool port value error!");
			return false;
		}

		//check NMS existence
		if((nmsList = conf.getNMSList()) == null) {
			logger.error("**Need NMS!");
			return false;
		} else {
			if(nmsList.length <= 0) {
				logger.error("**Need NMS!");
				return false;
			}
		}

		//check NMS's essential parameter
		for(int i = 0; i < nmsList.length; i++) {
			//check NMS specialty
			if(conf.getNMSInfo(nmsList[i], "specialty") == null) {
				logger.error(new StringBuffer("**").append(nmsList[i])
					.append("'s specialty error!").toString());
				return false;
			}
			//check NMS address
			if(conf.getNMSInfo(nmsList[i], "address") == null) {
				logger.error(new StringBuffer("**").append(nmsList[i])
					.append("'s address error!").toString());
				return false;
			}
			//check NMS remote port
			if(conf.getNMSInfo(nmsList[i], "remote_port") == null) {
				logger.error(new StringBuffer("**").append(nmsList[i])
					.append("'s remote port error!").toString());
				return false;
			}
			//check NMS local port
			if(conf.getNMSInfo(nmsList[i], "local_port") == null) {
				logger.error(new StringBuffer("**").append(nmsList[i])
					.append("'s local port error!").toString());
				return false;
			}
		}
		return true;
	}


	/**
	 * MD system starting up operation.
	 *
	 * @param args Start argument from command line.
	 */
	public void startUp(String[] args) {

		System.out.println("************************************************************");
		System.out.println("* Program Name: MD(general)                                *");
		System.out.println("* Version: 1.0.0                                           *");
		System.out.println("* Copyright (c) ACME Co.  All rights reserved.             *");
		System.out.println("* Visit http://www.acme.example                            *");
		System.out.println("************************************************************");
		System.out.println("");

		//assistant initialize, for logger
		logger = GlobalInstance.getInstance().getLogger();
		logger.info("Program name: MD(general)");
		logger.info("MD.version=1.0.0");
		logger.info("MD.vendor=ACME.CO");
		logger.info("Description: Copyright (c) ACME Co.  All rights reserved.");

		logger.info("MD starting up.");

		//set a protect rule to auto save alarm cache and command cache
		//when MD crashed
		guard = new ShutdownDaemon();
		// The hook is registered before initCore. It therefore also runs on the System.exit calls
		// made when the configuration is missing or invalid.
		Runtime.getRuntime().addShutdownHook(guard);

		//set configure file path
		if(args.length > 0) {
			// This must run before initCore, because the Configer keeps the path it first loaded
			// successfully.
			GlobalInstance.getInstance().setCfgFilePath(args[0]);
		}

		//core part initialize
		initCore();

		logger.info("MD has startuped.");

		//core part start to serve
		beginToServe();
	}


	/**
     * Listen the command port.
     * It should be called after initCore().
     */
    public void beginToServe() {
    	logger.info("Starting the command listener......");
    	// The listener is started only after initCore has checked the configuration and started
    	// the sender threads.
    	cmdListener = GlobalInstance.getInstance().getCmdListener();
    	logger.info("Command listener started.");
    	cmdListener.listenAndServe();
    }


    /**
     * MD core initialize operation.
     * It'll initialize alarm cache, alarm sender, NMS manager and command cache.
     */
    public void initCore() {
    	GlobalInstance global = GlobalInstance.getInstance();

    	//load configure file
    	configer = global.getConfiger();
    	// getConfiger returns null when the configuration file could not be loaded.
    	if(configer == null) {
    		logger.error(new StringBuffer("**Can't find or open configure file, please ")
    			.append("make sure that it's exist.").toString());
    		// The exit status 1 tells the failed start; the shutdown hook still runs.
    		System.exit(1);
    	}
    	if(!checkConf(configer)) {
    		logger.error(new StringBuffer("**There are some problems with ")
    			.append("configure file, please check it.").toString());
    		System.exit(1);
    	}

    	logger.info("Initializing the core......");

    	//init data control environment, alarm cache and command cache
    	alarmPool = global.getAlarmPool();
    	// Both pools exist before any sender or NMS thread is started.
    	cmdPool = global.getCmdPool();

    	logger.error("Initializing core done.");

    	//start the NO.0 thread : test sender, only in test mode
    	String mode = configer.checkRunMode();
    	// The test sender keeps running across a reboot, so it is started only once.
    	if(mode.equals("TEST") && global.getTestSender().getState() == Thread.State.NEW) {
    		logger.error("Starting the test sender......");

    		//start test sender
    		testSender = global.getTestSender();
    		testSender.setName("testSender");
    		testSender.start();
    		logger.error("Test sender started.");
    	}

    	//start the NO.1 thread : alarm sender
    	logger.info("Starting the alarm sender......");

    	//start forwarding dispatcher
    	alarmSender = global.getAlarmSender();
    	alarmSender.setName("alarmSender");
    	alarmSender.start();

    	logger.info("Alarm sender started.");

    	//start the NO.2 thread : nms comm manager,
    	//for managing NMS to communicate with
    	logger.info("Starting the NMS manager......");
    	nmsMgr = global.getNMSCommunicatorMgr();
    	//load all NMS
    	nmsMgr.loadAllNMS();
    	//start all NMS connection
    	nmsMgr.startAllNMSComm();

    	logger.info("NMS manager started.");
    }


    /**
     * Main method.
     *
     * @param args System init arguments from command line.
     */
    public static void main(String[] args) {
    	MDCtrl mdCtrl = getInstance();
    	mdCtrl.startUp(args);
    }

}

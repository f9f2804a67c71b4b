package com.belrofen.ps.netcruise.md;

import com.belrofen.ps.netcruise.md.buffer.AlarmPool;
import com.belrofen.ps.netcruise.md.buffer.CmdPool;
import com.belrofen.ps.netcruise.md.cmdchannel.CmdListener;
import com.belrofen.ps.netcruise.md.cmdchannel.PwdMgr;
import com.belrofen.ps.netcruise.md.nmsctrl.NMSCommunicatorMgr;
import com.belrofen.ps.netcruise.md.sender.AlarmSender;
import com.belrofen.ps.netcruise.md.sender.TestSender;
import com.belrofen.ps.netcruise.md.util.ErrParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * All global instances stored in this class.
 * This class is a Singleton pattern.
 *
 */
public class GlobalInstance {

	/** Only one Global Instance instance for whole MD. */
	private static GlobalInstance instance = null;

	/** Alarm pool instance. */
	private static AlarmPool alarmPool = null;

	/** Alarm sender instance. */
	private static AlarmSender alarmSender = null;

	/** NMS manager instance. */
	private static NMSCommunicatorMgr nmsConnMgr = null;

	/** Command pool instance. */
	private static CmdPool cmdPool = null;

	/** Command listener instance. */
	private static CmdListener cmdListener = null;

	/** Configure file info reader. */
	private static Configer configer = null;

	/** Error file info reader. */
	private static ErrParser errParser = null;

	/** Logger instance. */
	private static Logger logger = null;

	/** MD's control instance. */
	private static MDCtrl mdCtrl = null;

	/** Password manager instance. */
	private static PwdMgr pwdMgr = null;

	/** Test sender instance. */
	private static TestSender testSender = null;

	/** Configure file full path. */
	private String cfgFilePath = null;

	/** Log configure file full path. */
	private String logFilePath = null;


	/**
	 * Constructor, set the configure file path and log file path.
	 */
	private GlobalInstance() {
		try {
			// This is the directory of the jar or classes folder holding this class. For example,
			// /opt/md/lib/md.jar gives /opt/md/lib, and conf.ini is then looked for at
			// /opt/md/lib/../etc/conf.ini.
			String path = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath())
			.getParent();

			System.out.println("conf.ini url:".concat(path));
			// The URL path is percent-encoded (for example, a space is %20), so it is decoded.
			// URLDecoder would turn '+' into a space, so '+' is escaped first and stays a '+'.
			cfgFilePath = URLDecoder.decode(path.replace("+", "%2B") +File.separator+ "../etc/conf.ini","UTF-8");
			logFilePath = URLDecoder.decode(path.replace("+", "%2B")+File.separator+"../etc/log4j.properties","UTF-8");

		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception is not expected.
			throw new RuntimeException(e);
		}
	}


	/**
     * Get the ONLY GlobalInstance object.
     *
     * @return Return the ONLY GlobalInstance object.
     */
	public static synchronized GlobalInstance getInstance() {
		// getInstance is synchronized so that concurrent first calls create only one instance.
		if(instance == null) {
			instance = new GlobalInstance();
		}
		return instance;
	}


	/**
	 * Get the ONLY MDCtrl.
	 *
	 * @return Return the ONLY MDCtrl object.
	 */
	public MDCtrl getMDCtrl() {
		mdCtrl = MDCtrl.getInstance();
		return mdCtrl;
	}


	/**
	 * Get logger. It is configured by the log configure file if it exists,
	 * else by the basic configuration.
	 *
	 * @return return logger.
	 */
	public Logger getLogger() {
		File f = null;
		// Configuration happens only on the first call. logFilePath is read then, so
		// setLogFilePath has no effect after that.
		if(logger == null) {
			logger = Logger.getLogger("file");
			f = new File(logFilePath);
			// If log4j.properties is absent, BasicConfigurator's console setup is used.
			if(f.exists()) {
				PropertyConfigurator.configure(logFilePath);
			} else {
				BasicConfigurator.configure();
			}
		}
		return logger;
	}


	/**
	 * Get alarm pool instance.
	 *
	 * @return The ONLY alarm pool instance.
	 */
	public AlarmPool getAlarmPool() {
		// The static fields only cache the last value returned. Each getter asks the class's own
		// getInstance every time.
		alarmPool = AlarmPool.getInstance();
		return alarmPool;
	}


	/**
	 * Get alarm sender instance.
	 *
	 * @return The ONLY alarm sender instance.
	 */
	public AlarmSender getAlarmSender() {
		alarmSender = AlarmSender.getInstance();
		return alarmSender;
	}


	/**
	 * Get test sender instance.
	 *
	 * @return The ONLY test sender instance.
	 */
	public TestSender getTestSender() {
		testSender = TestSender.getInstance();
		return testSender;
	}


	/**
     * Get NMS manager instance.
     *
     * @return Return the ONLY NMS manager object.
     */
	public NMSCommunicatorMgr getNMSCommunicatorMgr() {
		nmsConnMgr = NMSCommunicatorMgr.getInstance();
		return nmsConnMgr;
	}


	/**
     * Get command pool instance.
     *
     * @return Return the ONLY command pool object.
     */
	public CmdPool getCmdPool() {
		cmdPool = CmdPool.getInstance();
		return cmdPool;
	}


	/**
     * Get command listener instance.
     *
     * @return Return the ONLY command listener object.
     */
	public CmdListener getCmdListener() {
		cmdListener = CmdListener.getInstance();
		return cmdListener;
	}


	/**
     * Get configure file info reader.
     *
     * @return Return the ONLY configure file info reader.
     */
	public Configer getConfiger() {
		// The path matters only until a Configer loads successfully. After that, Configer ignores
		// it, so setCfgFilePath must be called before the first getConfiger.
		configer = Configer.getInstance(cfgFilePath);
		return configer;
	}


	/**
     * Get error file info reader.
     *
     * @return Return the ONLY error file info reader.
     */
	public ErrParser getErrParser() {
		errParser = ErrParser.getInstance();
		return errParser;
	}


	/**
     * Get password manager instance.
     *
     * @return Return the ONLY password manager object.
     */
	public PwdMgr getPwdMgr() {
		pwdMgr = PwdMgr.getInstance();
		return pwdMgr;
	}


	/**
     * Get configure file path.
     *
     * @return Configure file path.
     */
    public String getCfgFilePath() {
        return cfgFilePath;
    }


    /**
     * Set configure file path.
     *
     * @param cfgFilePath Configure file path.
     */
    public void setCfgFilePath(String cfgFilePath) {
        // This takes effect only if called before the first successful getConfiger.
        this.cfgFilePath = cfgFilePath;
    }


    /**
     * Get log configure file path.
     *
     * @return Log configure file path.
     */
    public String getLogFilePath() {
        return logFilePath;
    }


    /**
     * Set log configure file path.
     *
     * @param logFilePath Log configure file path.
     */
    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

}

/*
 * Holds the fixed settings the MD program shares: default ports, timeouts, counts and buffer
 * sizes, the run-mode strings, version strings, and the relative paths of the config and log4j
 * files, which resolve against the working directory. It also holds the section and key names that
 * are looked up in the INI-style configuration. ALARMTERMINATOR is the same two-character ending
 * that WinStyleLineReader treats as a line end.
 */
package com.belrofen.ps.netcruise.md.util;

public class ConstantValue {
	/**
	 * 本地监听端口 10023
	 */
	public static final int CONTROLPORT = 10023;

	/**
	 * socket、其他超时时间 10秒
	 */
	public static final int TIMEOUT = 10;

	/**
	 * telnet超时时间 180秒
	 */
	public static final int TELNETTIMEOUT = 180;

	/**
	 * 被监听的NMS监听端口
	 */
	public static final int LISTENNMSPORT = 30000;

	/**
	 * 设备时间自校正次数间隔
	 */
	public static final int TIMECOMMANDINTERVAL = 1;

	/**
	 * 最大重连时间间隔 2分
	 */
	public static final int MAXRETRYINTERVAL = 2;

	/**
	 * 被采集网管最大数目
	 */
	public static final int MAXNMSCOUNT = 5;

	/**
	 * 告警发送缓存长度
	 */
	public static final int ALARMBUFFERSIZE = 300;

	/**
	 * 告警同时发出的条数
	 */
	public static final int SENDCACHESIZE = 1;

	/**
	 * 测试模式下告警同时发出的条数
	 */
	public static final int TESTSENDCACHESIZE = 300;

	/**
	 * 告警通道类型
	 */
	public static final int ALARMCHANNELTYPE = 1;

	/**
	 * 告警终止符(Windows格式)
	 */
	public static final String ALARMTERMINATOR = "\r\n";

	/**
	 * 正常模式
	 */
	public static final String NORMALMODE = "NORMAL";

	/**
	 * 测试模式
	 */
	public static final String TESTMODE = "TEST";

	/**
	 * MD版本信息
	 */
	public static final String MDNAME = "MD(general)";
	/**
	 * Version, vendor and description strings, grouped with MDNAME as identification text.
	 */
	public static final String MDVERSION = "1.0.0";
	public static final String MDVENDOR = "ExampleCorp";
	public static final String MDDESCRIPTION =
		"Copyright (c) ExampleCorp.  All rights reserved.";

	/**
	 * 配置文件路径
	 */
	public static final String CONFIGFILE = "../etc/conf.ini";

	/**
	 * 日志的配置文件
	 */
	public static final String LOGFILE = "../etc/log4j.properties";

	/**
	 * LOG4j logger名称
	 */
	public static final String LOGGERNAME = "file";

	/**
	 * Section:NMS---Key
	 */
	public static final String NMS_SPECIALTY = "specialty";
	/**
	 * These, with NMS_SPECIALTY, are key names and not values. ExProperties.getProperty compares
	 * them exactly against the text left of the delimiter on each line.
	 */
	public static final String NMS_ADDRESS = "address";
	public static final String NMS_REMOTE_PORT = "remote_port";
	public static final String NMS_LOCAL_PORT = "local_port";

	/**
	 * Section:MD System
	 */
	public static final String MD_SYSTEM = "MDSystem";
	/**
	 * Keys looked up inside the MDSystem section. A line such as "time_out=20" matches
	 * WAIT_TIME_OUT exactly, but "time_out =20" does not, because the key text keeps the space.
	 */
	public static final String PASSWD_FILE = "passwd_file";
	public static final String ALARM_FILE = "alarm_file";
	public static final String CMD_FILE = "command_file";
	public static final String ERRDESP_FILE = "error_description_file";
	public static final String WAIT_TIME_OUT = "time_out";
	public static final String TELNET_TIMEOUT = "telnet_time_out";
	public static final String CTRL_PORT = "control_port";
	public static final String LISTEN_NMS_PORT = "listen_NMS_port";
	public static final String MAX_RETRY_INTERVAL = "max_retry_interval";
	public static final String TIME_CMD_INTERVAL = "time_command_interval";
	public static final String MAX_NMS_COUNT = "max_NMS_count";
	public static final String ALARM_BUF_SIZE = "alarm_buffer_size";
	public static final String SEND_CACHE_SIZE = "send_cache_size";
	public static final String NC_NAME = "Netcool_name";
	public static final String NC_ADDR = "Netcool_address";
	public static final String NC_PORT = "Netcool_port";
	/**
	 * Section name, unlike the NC_ keys around it, which are key names.
	 */
	public static final String NET_COOL = "Netcool";
	public static final String ALARM_TERMINATOR = "alarm_terminator";
	public static final String ALARM_CHANNEL_TYPE = "alarm_channel_type";
	public static final String TEST_NC_ADDR = "test_address";
	public static final String TEST_NC_PORT = "test_port";
	public static final String TEST_SEND_CACHE_SIZE = "test_send_cache_size";
	/**
	 * Key whose value is expected to be one of the two mode strings above, NORMALMODE or TESTMODE.
	 */
	public static final String RUN_MODE = "run_mode";

    /**
     * 编码字符集
     */
    public static final String CHARSET_UTF_8="UTF-8";
}

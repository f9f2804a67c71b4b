package com.belrofen.ps.netcruise.md;

import com.belrofen.ps.netcruise.md.util.ConstantValue;
import com.belrofen.ps.netcruise.md.util.ExProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Configure file info acquirer.
 *
 */
public class Configer {

	/** Only one Configer instance. */
	private static Configer instance = null;

	/** Configure file info saver. */
	protected ExProperties config = null;

	/** Configure file path. */
	private String fileName = null;

	/** Logger. */
    protected Logger logger = null;


    /**
     * Constructor.
     *
     * @param fileName Configure file path
     * @throws IOException while configure file not found.
     */
    private Configer(String fileName) throws IOException {
    	// The path is recorded only after load succeeds, so a Configer never holds a path it could
    	// not read.
    	config = new ExProperties();
    	config.load(fileName);
    	this.fileName = fileName;
    	// The logger comes from GlobalInstance, so the log configuration is set up the first time
    	// a Configer is built.
    	logger = GlobalInstance.getInstance().getLogger();
    }


    /**
     * Get the ONLY Configer object.
     * There is only ONE configure file.
     * Configer is Singleton pattern.
     *
     * @param fileName Configure file path
     * @return Return the ONLY Configer object.
     */
    public synchronized static Configer getInstance(String fileName) {
        // If loading fails, instance stays null and the next call tries again, possibly with
        // another path. Once one load succeeds, the fileName given to later calls is ignored.
        if(instance == null) {
            try {
                instance = new Configer(fileName);
            }
            //if no configure file, return null.
            catch(IOException e) {
            	return null;
            }
        }
        return instance;
    }


    /**
     * Get password file path.
     *
     * @return Password file path if success, else return null.
     */
    public String getPasswdFilePath() {
    	return config.getProperty("MDSystem", "passwd_file", null);
    }


    /**
     * Get alarm file path.
     *
     * @return Alarm file path if success, else return null.
     */
    public String getAlarmFilePath() {
    	return config.getProperty("MDSystem", "alarm_file", null);
    }


    /**
     * Get command file path.
     *
     * @return Command file path if success, else return null.
     */
    public String getCmdFilePath() {
    	return config.getProperty("MDSystem", "command_file", null);
    }


    /**
     * Get error description file path.
     *
     * @return Error file path if success, else return null.
     */
    public String getErrFilePath() {
    	return config.getProperty("MDSystem", "error_description_file", null);
    }


    /**
     * Get waiting time out.
     *
     * @return Time out if it's a digit bigger than zero, else return 0.
     */
    public int getTimeOut() {
    	int result = 0;
    	int time;
    	try {
    		// A missing key gives 10. A zero, negative or non-numeric value gives 0, which
    		// checkConf rejects.
    		time = Integer.parseInt(config.getProperty("MDSystem", "time_out", Integer.toString(ConstantValue.TIMEOUT)));
    		if(time > 0) {
    			result = time;
    		}
    	} catch(NumberFormatException e) {
    		result = 0;
    	}
    	return result;
    }


    /**
     * Get waiting time limit for telnet terminal.
     *
     * @return waiting time limit if it's a digit bigger than zero, else return 0.
     */
    public int getTelnetCmdWaitTime() {
    	int result = 0;
    	int time;
    	try {
    		// A missing key gives 180. Values that are not positive become 0.
    		time = Integer.parseInt(config.getProperty("MDSystem", "telnet_time_out", Integer.toString(ConstantValue.TELNETTIMEOUT)));
    		if(time > 0) {
    			result = time;
    		}
    	} catch(NumberFormatException e) {
    		result = 0;
    	}
    	return result;
    }


    /**
     * Get control port. The port used by command line
     * during configuring the MD.
     *
     * @return Control port if it's a digit between 1 and 65535,
     * else return 0.
     */
    public int getControlPort() {
    	int result = 0;
        int port;
        try {
            port = Integer.parseInt(config.getProperty("MDSystem", "control_port", Integer.toString(ConstantValue.CONTROLPORT)));
            // Only 1..65535 is kept. For example, 65536 or -1 gives 0, and a missing key gives
            // 10023.
            if(port <= 0 || port >= 65536) {
            	result = 0;
            } else {
            	result = port;
            }
        } catch(NumberFormatException e) {
            result = 0;
        }
        return result;
    }


    /**
     * Get local listen port that for NMS connected to.
     *
     * @return Local listen port if it's a digit between 1 and 65535,
     * else return 0.
     */
    public int getListenNMSPort() {
    	int result = 0;
        int port;
        try {
            // A missing key gives 30000. Out-of-range or non-numeric values give 0.
            port = Integer.parseInt(config.getProperty("MDSystem", "listen_NMS_port", Integer.toString(ConstantValue.LISTENNMSPORT)));
            if(port <= 0 || port >= 65536) {
            	result = 0;
            } else {
            	result = port;
            }
        } catch(NumberFormatException e) {
            result = 0;
        }
        return result;
    }


    /**
     * Get upper limit of retry interval that connects to NMS.
     *
     * @return Retry interval limit if it's a digit bigger than zero,
     * else return 0.
     */
    public int getMaxRetryInterval() {
    	int result = 0;
        int time;
        try {
            time = Integer.parseInt(config.getProperty("MDSystem", "max_retry_interval", Integer.toString(ConstantValue.MAXRETRYINTERVAL)));
            if(time > 0) {
            	result = time;
            }
        } catch(NumberFormatException e) {
            result = 0;
        }
        return result;
    }


    /**
     * Get time command interval time.
     *
     * @return TimeCommand interval time, or 0 if it's not a digit.
     */
    public int getTimeCommandInterval() {
        int interval = 0;
        try {
            // Unlike the other numeric getters, a negative value is returned unchanged. Only
            // checkConf rejects values <= 0.
            interval = Integer.parseInt(config.getProperty("MDSystem", "time_command_interval", Integer.toString(ConstantValue.TIMECOMMANDINTERVAL)));
        } catch(NumberFormatException e) {
            interval = 0;
        }
        return interval;
    }


    /**
     * Get upper limit of NMS count in configure file.
     *
     * @return Upper limit of NMS count if it's a digit bigger than zero,
     * else return 0.
     */
    public int getMaxNMSCount() {
    	int result = 0;
        int count;
        try {
            count = Integer.parseInt(config.getProperty("MDSystem", "max_NMS_count", Integer.toString(ConstantValue.MAXNMSCOUNT)));
            if(count > 0) {
            	result = count;
            }
        } catch(NumberFormatException e) {
            result = 0;
        }
        return result;
    }


    /**
     * Get alarm buffer size.
     *
     * @return Buffer size if it's a digit bigger than zero,
     * else return 0.
     */
    public int getBufferSize() {
    	int result = 0;
        int size;
        try {
            size = Integer.parseInt(config.getProperty("MDSystem", "alarm_buffer_size", Integer.toString(ConstantValue.ALARMBUFFERSIZE)));
            if(size > 0) {
            	result = size;
            }
        } catch(NumberFormatException e) {
            result = 0;
        }
        return result;
    }


    /**
     * Get the alarm count permitted sending once.
     *
     * @return Send count if it's digit bigger than zero,
     * else return 0.
     */
    public int getSendCacheSize() {
    	int result = 0;
    	int size;
        try {
            // A missing key gives 1, meaning one alarm per send in normal mode.
            size = Integer.parseInt(config.getProperty("MDSystem", "send_cache_size", Integer.toString(ConstantValue.SENDCACHESIZE)));
            if(size > 0) {
            	result = size;
            }
        } catch(NumberFormatException e) {
            result = 0;
        }
        return result;
    }


    /**
     * Get the alarm count permitted sending once in test mode.
     *
     * @return Send count if it's digit bigger than zero,
     * else return 0.
     */
    public int getTestSendCacheSize() {
    	int result = 0;
    	int size;
        try {
            // A missing key gives 300. checkRunMode falls back to NORMAL when this is <= 0.
            size = Integer.parseInt(config.getProperty("MDSystem", "test_send_cache_size", Integer.toString(ConstantValue.TESTSENDCACHESIZE)));
            if(size > 0) {
            	result = size;
            }
        } catch(NumberFormatException e) {
            result = 0;
        }
        return result;
    }


    /**
     * Get run mode. A MD can work at test mode or normal mode.
     *
     * @return Run mode, default is NORMAL.
     */
    public String getRunMode() {
    	return config.getProperty("MDSystem", "run_mode", "NORMAL");
    }


    /**
     * Get alarm channel type. It decide the type of socket.
     *
     * @return Alarm channel type, default is 1.
     */
    public int getAlmChannelType() {
    	int type;
    	try {
    		// The default is 1 when the key is missing.
    		type = Integer.parseInt(config.getProperty("MDSystem", "alarm_channel_type", Integer.toString(ConstantValue.ALARMCHANNELTYPE)));
    	} catch(NumberFormatException e) {
    		// A non-numeric value also falls back to 1, not 0, so this getter never reports an
    		// error value.
    		type = ConstantValue.ALARMCHANNELTYPE;
    	}
    	return type;
    }


    /**
     * Get terminator of sending alarm.
     *
     * @return alarm terminator string, default is "\r\n".
     */
    public String getAlmTerminator() {
    	return config.getProperty("MDSystem", "alarm_terminator", "\r\n");
    }


    /**
     * Get Netcool name.
     *
     * @return Netcool name.
     */
    public String getNetcoolName() {
    	return config.getProperty("Netcool", "Netcool_name", null);
    }


    /**
     * Get Netcool IP address.
     *
     * @return Netcool IP address.
     */
    public String getNetcoolAddr() {
    	return config.getProperty("Netcool", "Netcool_address", null);
    }


    /**
     * Get Netcool port.
     *
     * @return Netcool port if it's a digit between 1 and 65535,
     * else return 0.
     */
    public int getNetcoolPort() {
    	int result = 0;
    	int port;
    	try {
    		// The default is "0", so a missing Netcool_port yields 0 and checkConf fails.
    		port = Integer.parseInt(config.getProperty("Netcool", "Netcool_port", "0"));
    		if(port > 0 && port < 65536) {
    			result = port;
    		}
    	} catch (NumberFormatException e) {
    		result = 0;
    	}
    	return result;
    }


    /**
     * Get Netcool IP address in test mode.
     *
     * @return Netcool test IP address.
     */
    public String getTestNetcoolAddr() {
    	return config.getProperty("Netcool", "test_address", null);
    }


    /**
     * Get Netcool port in test mode.
     *
     * @return Netcool test port if it's a digit between 1 and 65535,
     * else return 0.
     */
    public int getTestNetcoolPort() {
    	int result = 0;
    	int port;
    	try {
    		// A missing test_port yields 0, which makes checkRunMode return NORMAL.
    		port = Integer.parseInt(config.getProperty("Netcool", "test_port", "0"));
    		if(port > 0 && port < 65536) {
    			result = port;
    		}
    	} catch (NumberFormatException e) {
    		result = 0;
    	}
    	return result;
    }


    /**
     * Get all NMS names from configure file.
     *
     * @return All NMS name.
     */
    public String[] getNMSList() {
    	boolean exist = false;
    	// Every section other than MDSystem and Netcool is taken as an NMS name. For example,
    	// sections MDSystem, Netcool, nms1 and nms2 give {nms1, nms2}.
    	String[] src = config.getSectionList();
    	int srcSize = src.length;
    	// With two or fewer sections there can be no NMS section, so the result is null, never an
    	// empty array.
    	if(2 >= srcSize) {
    		return null;
    	}
    	// Sized for every section; only the j NMS names found are returned.
    	String[] result = new String[srcSize];
    	int j = 0;
    	for(int i = 0; i < srcSize; i++) {
    		if(!src[i].equals("MDSystem") && !src[i].equals("Netcool")) {
    			exist = true;
    			result[j] = src[i];
    			j++;
    		}
    	}
    	if(exist) {
    		return Arrays.copyOf(result, j);
    	} else {
    		return null;
    	}
    }


    /**
     * Get particular info of a NMS.
     *
     * @param nmsName NMS name.
     * @param nmsProp NMS property.
     * @return NMS property info if the value set in configure file is reasonable,
     * else return null.
     */
    public String getNMSInfo(String nmsName, String nmsProp) {
    	String s = config.getProperty(nmsName, nmsProp, null);
    	if(s == null) {
    		return null;
    	}
    	//check IP address format
    	if(nmsProp.equals("address")) {
    		if(!s.matches("[0-9]{1,3}\\x2e[0-9]{1,3}\\x2e[0-9]{1,3}\\x2e[0-9]{1,3}")) {
    			return null;
    		}
    	}
    	//check port range
    	if(nmsProp.equals("remote_port") || nmsProp.equals("local_port")) {
    		try {
    			int i = Integer.parseInt(s);
    			// A port must be in 1..65535. A non-numeric value also gives null.
    			if(!(i > 0 && i < 65536)) {
    				return null;
    			}
    		} catch(NumberFormatException e) {
    			return null;
    		}
    	}
    	// Other properties, such as specialty, are returned with no format check.
    	return s;
    }


    /**
     * Check run mode. If test mode has set without test IP, test port
     * or test send cache size, NORMAL mode would be set in instead.
     *
     * @return Check result, NORMAL or TEST.
     */
    public String checkRunMode() {
    	// This reads through the singleton, which is the only Configer that getInstance ever
    	// creates.
    	String mode = instance.getRunMode();
    	// Any mode other than "TEST" is returned unchanged. TEST falls back to NORMAL unless test
    	// address, test port and test send size are all usable.
    	if(mode.equals("TEST")) {
    		if(instance.getTestNetcoolAddr() == null) {
    			return "NORMAL";
    		}
    		if(instance.getTestNetcoolPort() <= 0) {
    			return "NORMAL";
    		}
    		if(instance.getTestSendCacheSize() <= 0) {
    			return "NORMAL";
    		}
    	}
    	return mode;
    }


    /**
     * Get last synchronous time of some NMS.
     *
     * @param nmsName NMS name
     * @return Sync time if time file exists or success else return null.
     */
    public String getNMSSyncTime(String nmsName) {
    	//realize var file path
    	String varPath = getAlarmFilePath();
    	if(varPath == null) {
    		return null;
    	}
    	// The file sits in the alarm file's directory. For example, alarm_file
    	// "/opt/md/var/alarm.dat" and nmsName "nms1" give "/opt/md/var/nms1LastAlarmTime.var".
    	// Only '/' counts as a separator. With none, lastIndexOf gives -1 and the name is relative
    	// to the working directory.
    	String fName = (varPath.substring(0, varPath.lastIndexOf("/") + 1)).concat(nmsName).concat("LastAlarmTime.var");
    	if(fName == null) {
    		return null;
    	}
    	//open file
    	BufferedReader br = null;
    	File f = new File(fName);
    	if(!f.exists()) {
    		return null;
    	}
    	try {
    		br = new BufferedReader(new FileReader(f));
    	} catch(FileNotFoundException e) {
    		return null;
    	}
    	try {
    		// Only the first line is returned. An empty file gives null.
    		return br.readLine();
    	} catch(IOException e) {
    		return null;
    	} finally {
    		try {
    			br.close();
    		} catch(IOException e) {
    		}
    	}
    }


    /**
     * Save the NMS last synchronous time in the var file named by the file path,
     * if file doesn't exists, it would be create.
     *
     * @param nmsName NMS name
     * @param time Last synchronous time
     */
    public void setNMSSyncTimeAndSave(String nmsName, String time) {
    	//realize alarm file path
    	String varPath = getAlarmFilePath();
    	// The path is built the same way as in getNMSSyncTime, so both methods use the same file.
    	String fName = (varPath.substring(0, varPath.lastIndexOf("/") + 1)).concat(nmsName).concat("LastAlarmTime.var");
    	BufferedWriter bw = null;
    	File f = null;
    	FileWriter fw = null;
    	//open file
    	try {
    		f = new File(fName);
    		// createNewFile does nothing if the file exists. FileWriter with append=false then
    		// truncates it.
    		f.createNewFile();
    		fw = new FileWriter(f, false);
    		bw = new BufferedWriter(fw);
    		if(time == null) {
    			// A null time leaves an empty file, which getNMSSyncTime then reads back as null.
    			bw.write("");
    		} else {
    			bw.write(time);
    		}
    		// The flush pushes the buffered text into fw before the finally block closes fw. The
    		// BufferedWriter itself is never closed.
    		bw.flush();
    		logger.error(fName.concat(" saved."));
    	//if write error, save to error file
    	} catch (IOException e) {
    		// On any I/O failure, the time goes to a timestamp-suffixed sibling file instead.
    		tmpSaveNMSSyncTime(fName, time);
    	} finally {
    		try {
    			if(fw != null) {
    				fw.close();
    			}
    		}catch(IOException e) {

    		}
    		fw = null;
    	}
    }


    /**
     * Save alarm last synchronous time to a new unique file.
     *
     * @param fName Sync time file name, date time info will be appended
     * @param time Last synchronous time
     */
    protected void tmpSaveNMSSyncTime(String fName, String time) {
    	BufferedWriter bw = null;
    	File f = null;
    	FileWriter fw = null;
    	//generate a new file name
    	Calendar calendar = Calendar.getInstance();
        String year = Integer.toString(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1.
        String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        String second = Integer.toString(calendar.get(Calendar.SECOND));
        // The fields are not zero-padded, so month 4 appears as "4", not "04". The suffix is
        // unique only to the second.
        fName = new StringBuffer(String.valueOf(fName)).append(".").append(year)
        	.append("-").append(month)
        	.append("-").append(day)
        	.append("-").append(hour)
        	.append("-").append(minute)
        	.append("-").append(second).toString();
    	System.out.println(new StringBuffer("Can't open time file. SyncTime will save to ")
    		.append(fName).append(" ."));
        //save it
        try {
    		f = new File(fName);
    		f.createNewFile();
    		fw = new FileWriter(f, false);
    		bw = new BufferedWriter(fw);
    		// This file is written only when the normal time file could not be; nothing reads it
    		// back automatically. A null time leaves it empty, as in setNMSSyncTimeAndSave.
    		bw.write(time == null ? "" : time);
    		bw.flush();
    	} catch (IOException e) {
    		//do nothing then if we can't save it,
    		//because there is no good solution to ensure it can be saved.
    		System.out.println(new StringBuffer("Sorry, ").append(fName)
    			.append(" can't open too. SyncTime will lost!!!"));
    	} finally {
    		try {
    			if(fw != null) {
    				fw.close();
    			}
    		}catch(IOException e) {

    		}
    		fw = null;
    	}
    }


    /**
     * Save changes of configure file.
     * When NMS configure is changed, call this function.
     */
    public void saveToFile() {
    	// The file is saved back to the same path it was loaded from.
    	config.save(fileName);
    }

    public String getAlarmLogPath() {
        return config.getProperty("MDSystem", "alarm_log_path", null);
    }

}

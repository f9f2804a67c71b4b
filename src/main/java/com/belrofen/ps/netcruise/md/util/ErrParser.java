/*
 * Loads an error-description properties file once and maps numeric error codes to their text. The
 * file path comes from the configuration through GlobalInstance.
 */
package com.belrofen.ps.netcruise.md.util;

import com.belrofen.ps.netcruise.md.GlobalInstance;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ErrParser {
	private static ErrParser instance = null;
	private Logger logger = null;
	private Properties errList = new Properties();
	private String fn = null;
	private String fileName = null;

	private ErrParser(String fileName) throws IOException {
		FileInputStream fin;

		// 将读取的错误信息文件写入缓存
		fin = new FileInputStream(fileName);
		try {
			errList.load(fin);
		} finally {
			fin.close();
		}
		this.fileName = fileName;
	}

	/**
	 * 获取实例的唯一句柄
	 * @return ErrParser
	 */
	public static synchronized ErrParser getInstance() {
		// A failed load returns null and leaves instance unset, so the next call tries the file
		// again.
		if (instance == null) {
			try{
				instance = new ErrParser(GlobalInstance.getInstance().
							getConfiger().getErrFilePath());
			}catch(IOException e)
			{
				return null;
			 }
		}

		return instance;
	}

	/**
	 * 获取错误码的描述信息
	 * @param code int
	 * @return String
	 */
	public String getErrDescription(int code) {
		// The code is looked up as its decimal string, so 404 matches key "404". Unknown codes
		// give null.
		return errList.getProperty(Integer.toString(code));
	}
}

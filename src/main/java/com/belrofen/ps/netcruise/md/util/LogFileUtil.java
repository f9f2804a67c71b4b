/*
 * Appends one binary-framed record per call to a daily file, named by the eight-digit
 * year-month-day plus ".log", under filePath. Each record is a marker byte, the hex timestamp, two
 * fixed bytes, "\r\n", the content in the caller's charset, and a closing zero byte.
 */
package com.belrofen.ps.netcruise.md.util;

import com.belrofen.ps.netcruise.md.GlobalInstance;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class LogFileUtil {
  /**
   * Fetched when the object is built, so GlobalInstance must be ready before any LogFileUtil is
   * created.
   */
  private Logger log = GlobalInstance.getInstance().getLogger();

  /**
   * 异常日志格式化写文件
   * @param filePath String
   * @param content String
   * @param fileCharacterSet String
   */
  public void appendLog(String filePath,String content,String fileCharacterSet) {
    // 判断路径是否存在，不存在则建立路径
    File file = new File(filePath + "/");
    // A missing path, or one that is a plain file, triggers mkdirs before the log file is opened.
    if(!file.exists() || !file.isDirectory()) {
      file.mkdirs();
      log.info("Create file path:" + file.getPath());
    }

    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String fileName = sdf.format(date) + ".log";

    FileOutputStream fos = null;
    try {
      // true appends, so every call on the same day adds to one file.
      fos = new FileOutputStream(new File(filePath + "/" + fileName), true);
      BufferedOutputStream buff = new BufferedOutputStream(fos);

      // 0xBE
      byte byteArr[] = new byte[1];
      byteArr[0] = Integer.decode("0xBE").byteValue();
      buff.write(byteArr);

      // TIME
      String timeStr = Long.toHexString(date.getTime()/1000);
      buff.write(timeStr.getBytes());

      // 0x30 0x30
      byte byteArr1[] = new byte[2];
      byteArr1[0] = Integer.decode("0x30").byteValue();
      byteArr1[1] = Integer.decode("0x30").byteValue();
      buff.write(byteArr1);

      // \r\n
      String lrStr = "\r\n";
      buff.write(lrStr.getBytes());

      // CONTENT
      buff.write(content.getBytes(fileCharacterSet));

      // 0x00
      byte byteArr2[] = new byte[1];
      byteArr2[0] = Integer.decode("0x00").byteValue();
      buff.write(byteArr2);

      buff.flush();
      buff.close();
      fos.close();
    } catch (FileNotFoundException e) {
      log.debug("FileNotFoundException: ", e);
    } catch (UnsupportedEncodingException e) {
      log.debug("UnsupportedEncodingException: ", e);
    } catch (IOException e) {
      log.debug("IOException: ", e);
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
      }
    }
  }
}

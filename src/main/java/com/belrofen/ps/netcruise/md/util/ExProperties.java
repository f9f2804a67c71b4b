/*
 * Keeps an INI-style file as two parallel lists: every raw line, and that line's key at the same
 * index. A lookup finds the first "[section]" header among the keys, then scans forward until the
 * key or the next header. setProperty only rewrites lines that already exist, and save() writes
 * the lines back in order. If writing fails, tmpSave() writes them to a timestamped sibling file
 * instead. load() must run before anything else, and reload() rereads the last name stored.
 */
package com.belrofen.ps.netcruise.md.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * <p>Title: WinPS MD模块</p>
 *
 * <p>Description: 实现和JAVA.PROPERTIES同样的功能</p>
 */

public class ExProperties {

  /**
   * 保存每行字符串，以ArrayList保存
   */
  protected ArrayList list = null;

  /**
   * 保存每行的KEY
   */
  protected ArrayList keys = null;

  /**
   * 记录最后LOAD的文件名，以方便后出现异常时用于记录当前配置信息
   */
  protected String fileName = null;

  /**
   * 用于分隔KEY和VALUE，默认为"="
   */
  protected String delims = "=";

  /**
   * 初始化，以默认KEY和VALUE的分隔符为"="
   */
  public ExProperties() {
    this.list = new ArrayList(100);
    this.keys = new ArrayList(100);
    this.delims = "=";
  }

  /**
   * 初始化，指定KEY和VALUE的分隔符为delims，仅支持单字符
   * @param delims String
   */
  public ExProperties(String delims) {
    this.list = new ArrayList(100);
    this.keys = new ArrayList(100);
    this.delims = delims;
  }

  /**
   * 读入文件内容，并保存到两个ArrayList中，一个是全部内容，另一个只保存KEY
   * 这样有利于加快查找速度
   * @param fileName String 指定文件名
   * @throws IOException 若文件不存在或没有权限读，抛出IOEXCEPTION
   */
  public void load(String fileName) throws IOException {
    BufferedReader reader = null;
    String content = null;

    // Both lists are cleared first, so a failed load leaves the store empty. fileName is set even
    // when the file is missing.
    this.keys.clear();
    this.list.clear();

    // 同时为保存当前文件名
    this.fileName = fileName;

    // 检测，如果文件不存在，则抛出异常
    File f = new File(fileName);
    if (!f.exists()) {
      throw new FileNotFoundException();
    }

    reader = new BufferedReader(new FileReader(fileName));
    try {
      while ( (content = reader.readLine()) != null) {
        // keys holds the text before the first delimiter, or the whole line if it has none, so
        // keys and list line up by index. "[NMS]" is its own key, "port = 1" has key "port " with
        // the space, and split treats delims as a regular expression.
        this.keys.add(content.split(this.delims, 0)[0]);
        this.list.add(content);
      }
    } finally {
      reader.close();
    }
  }

  /**
   * 再次载入
   * @throws IOException 若文件不存在或没有权限读，抛出IOEXCEPTION
   */
  public void reload() throws IOException {
    // Needs an earlier load(). It reads whatever fileName holds, which tmpSave() may have changed.
    this.load(this.fileName);
  }

  /**
   * 将缓存保存到文件中
   * @param fileName String 指定文件名
   */
  public void save(String fileName) {
    PrintWriter writer = null;
    int size = 0;

    try {
      writer = new PrintWriter(new FileWriter(fileName));
      size = this.list.size();

      for (int i = 0; i < size; i++) {
        writer.println(this.list.get(i));
      }

      writer.flush();
      writer.close();
    }
    // 文件读写错误，不能保存，执行临时保存
    catch (IOException ioEx) {
      this.tmpSave();
    }
  }

  /**
   * 设置相应值，本方法只支持已存在的值，即表里面存在的KEY才可以放
   * 进行查找，找到本SECTION，再在此SECTION内寻找对应的KEY。若有，则赋值
   * 若不存在，则写入失败。
   * @param section String 节点号
   * @param key String 关键字
   * @param value String 写入的值
   * @return boolean 成功返回 true,否则返回false.
   */
  public boolean setProperty(String section, String key, String value) {
    String candidateKey = null;
    int size = 0;
    int sectionStart = 0;

    boolean result = true;
    int i = 0;

    // 寻找本节点的位置
    sectionStart = this.keys.indexOf("[" + section + "]");
    if ( -1 == sectionStart) {
      result = false;
      return result;
    }

    // 对应临时列表内容
    size = this.keys.size();

    // Scans from the line after the header until the key or the next header. If the file ends
    // first, i equals size.
    for (i = sectionStart + 1; i < size; i++) {
      try {
        candidateKey = (String) this.keys.get(i);
      } catch (ArrayIndexOutOfBoundsException ex) {
        result = false;
        return result;
      }

      // 遇到下一节点，则不存在要查找的关键字，退出
      if (candidateKey.startsWith("[") && candidateKey.endsWith("]")) {
        result = false;
        return result;
      }

      // 查找到要找的关键字
      if (candidateKey.equals(key)) {
        break;
      }
    }

    // 找到相应的KEY
    try {
      // The whole line is replaced by the key, the first delimiter character and the value, so any
      // other text on it is lost. Example: key "time_out" with value "20" gives "time_out=20". set
      // at index size throws, which yields false.
      this.list.set(i,
          key + this.delims.substring(0, 1) + value);
    } catch (IndexOutOfBoundsException ex1) {
      result = false;
    }

    return result;
  }

  /**
   * 读取配置项的属性值，如果和输入域相同的关键字没有值，则返回指定的默认值
   * @param section String 关键节点段
   * @param key String  关键字
   * @param def String 未找到的默认值
   * @return String 找到对应配置项，则返回配置的属性值，否则返回默认值
   */
  public String getProperty(String section, String key, String def){
    String value = null;
    String candidateKey = null;
    int sectionStart = 0;
    int size = 0;
    int i = 0;

    // 找到section的位置; 空section从第0行开始找
    if (section.equals("")) {
      sectionStart = -1;
    } else {
      sectionStart = this.keys.indexOf("[" + section + "]");
      if ( -1 == sectionStart) {
        return def;
      }
    }

    // 对应临时列表内容
    size = this.keys.size();

    for (i = sectionStart + 1; i < size; i++) {
      try {
        candidateKey = (String) this.keys.get(i);
      } catch (ArrayIndexOutOfBoundsException ex) {
        return def;
      }

      // 遇到下一节点，则不存在要查找的关键字，退出
      if (candidateKey.startsWith("[") && candidateKey.endsWith("]")) {
        return def;
      }

      // 查找到要找的关键字
      if (candidateKey.equals(key)) {
        break;
      }
    }

    // 找到相应的KEY
    try {
      // Takes the text between the first and second delimiter: "a=b=c" gives "b", and "a=" gives
      // "", which turns into def. A line with no delimiter, or i equal to size, throws and gives
      // def.
      value = ( (String) this.list.get(i)).split(this.delims, -1)[1];
    } catch (Exception ex) {
      return def;
    }

    return value.equals("") ? def : value;
  }

  /**
   * 返回配置文件中的所有节点列表
   * @return String[] 所有项
   */
  public String[] getSectionList() {
    ArrayList tmpList = new ArrayList();
    int sourceSize;
    int resultSize;
    String s;
    String[] result;

    // 查找当前所有节点
    sourceSize = this.list.size();

    for (resultSize = 0; resultSize < sourceSize; resultSize++) {
      s = (String) this.list.get(resultSize);
      // Headers are matched on whole lines in list. When none are found the result is null, not an
      // empty array.
      if (s.startsWith("[") && s.endsWith("]")) {
        // 移去“[”和“]”
        tmpList.add(s.substring(1, s.length() - 1));
      }
    }

    resultSize = tmpList.size();
    if (0 >= resultSize) {
      return null;
    }

    result = new String[resultSize];

    for (int i = 0; i < resultSize; i++) {
      result[i] = (String) tmpList.get(i);
    }

    return result;
  }

  /**
   * 根据行号获取行内容，这里的行号以0开始
   * @param index int 行号
   * @return String 行内容，当溢出时，返回null
   */
  public String getLine(int index) {
    String content = null;

    try {
      content = (String) this.list.get(index);
    } catch (IndexOutOfBoundsException ex) {
      return null;
    }

    return content;
  }

  /**
   * 返回指定内容所在的行,从0开始的行号.
   * @param content String
   * @return int 存在时，返回>=0的数，否则返回-1
   */
  public int indexOf(String content) {
    return this.list.indexOf(content);
  }

  /**
   * 在指定目录下创建临时配置文件
   */
  protected void tmpSave() {
    File f = null;
    FileWriter fw = null;
    PrintWriter writer = null;
    String year;
    String month;
    String day;
    String hour;
    String minute;
    String second;
    Calendar cald;
    int size = 0;

    // 首先获取时间标志
    cald = Calendar.getInstance();
    year = Integer.toString(cald.get(Calendar.YEAR));
    // Calendar months count from 0, hence the +1. No part is zero-padded, so 5 minutes gives "5".
    month = Integer.toString(cald.get(Calendar.MONTH) + 1);
    day = Integer.toString(cald.get(Calendar.DATE));
    hour = Integer.toString(cald.get(Calendar.HOUR_OF_DAY));
    minute = Integer.toString(cald.get(Calendar.MINUTE));
    second = Integer.toString(cald.get(Calendar.SECOND));

    // 然后拼在文件名前面，文件仍在原目录下
    f = new File(this.fileName);
    // fileName now points at the timestamped copy, so a later reload() or tmpSave() uses that
    // path. A name without a directory has a null parent and stays relative to the working
    // directory.
    this.fileName = new File(f.getParentFile(), year + "-" + month + "-" + day + "-" + hour + "-" +
        minute + "-" + second + "_" + f.getName()).getPath();

    System.out.println("Can't open ini file. configure will be saved to " +
                       this.fileName + " .");
    try {
      writer = new PrintWriter(new FileWriter(this.fileName));
      size = this.list.size();

      for (int i = 0; i < size; i++) {
        writer.println(this.list.get(i));
      }

      writer.flush();
      writer.close();
    } catch (IOException ioEx) {
      System.out.println("Sorry, Can't open " +
                         this.fileName + ", the configure will lost!!!");
    }
  }
}

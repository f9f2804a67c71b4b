/*
 * Buffers alarms in a text file so callers can append them, read them back in batches from where
 * the last read stopped, and drop the lines already read. One file handle switches between a
 * reader and a writer that either appends or truncates, tracked by fileState. curLine counts the
 * lines handed out since the start of the file, so a reopened reader can skip them. loadAlarms
 * empties the file once it reaches the end, and updateFile rewrites only the unread lines. If the
 * file can't be opened or written, alarms go to a new timestamped file, which then replaces the
 * buffer for all later calls. The loading, saving, clearing and updating methods are synchronized
 * on the instance, so the handle and the counters change under one thread at a time.
 */
package com.belrofen.ps.netcruise.md.buffer;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Alarm;
import com.belrofen.ps.netcruise.md.util.WinStyleLineReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class AlarmFile {

    protected String filePath;
    /**
     * Number of lines from the start of the file already returned by loadAlarms; a fresh
     * openForRead(true) skips this many, and it goes back to 0 when the file is emptied, rewritten
     * or replaced by tmpSave.
     */
    protected int    curLine;      
    protected int    fileState;    //0:file closed; 1:file opened for read; 2:file opened for write;
    protected WinStyleLineReader reader = null;
    protected BufferedWriter writer = null;
    private Logger logger = null;
    /**
     * A hint, not a count: it starts true, every save sets it, and only an empty load or a clear
     * resets it, so it can be true while the file holds nothing.
     */
    protected boolean fileHasAlm;
    
    public AlarmFile(String filePath)
    {
        logger = GlobalInstance.getInstance().getLogger();
        this.filePath = filePath;

        // Creates the file if it is absent so the first openForRead finds it; a failure here is
        // ignored and shows up later as a failed open.
        File file = new File(filePath);
        try {
        	file.createNewFile();
        }catch(IOException ioe){
        }
        
        // Starts true so the first load looks in the file, which may already hold lines.
        fileHasAlm = true;
        fileState = 0;
        logger.trace("AlarmFile:init finished.");
    }
    
    //打开文件准备读取
    //新打开文件时，keepPos为true则跳过已读取的curLine行；为false则curLine归零
    protected boolean openForRead(boolean keepPos)
    {
        int i;
        
        // Cases fall through on purpose: when writing, the writer is closed and a reader is opened
        // as from the closed state; a reader that is already open (state 1) is kept where it is,
        // so keepPos only takes effect on a fresh open.
        switch (fileState) {
        
            case 2:
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (IOException ioe) {
                        logger.error("**AlarmFile: close file writer failed.");
                    }
                    writer = null;
                }
                
            case 0:
                try{
                	reader = new WinStyleLineReader(new FileReader(filePath));

                }catch(IOException ioe){
                    fileState = 0;
                    logger.error("**AlarmFile: open file for reading failed.");
                    return false;
                }
                
                if (keepPos) {
                    for (i = 0; i < curLine; i++) {
                        try {
                            reader.readLine();
                        }catch(IOException ioe){
                            logger.error("**AlarmFile: error ocurrs when opening alarmfile.");
                            // The new reader is open: close() releases it and leaves the file closed.
                            fileState = 1;
                            close();
                            return false;
                        }
                    }
                }
                
            case 1:
                break;
                
            default:
                return false;
        }
        
        fileState = 1;
        
        // With keepPos false the count restarts at 0, but a reader that was already open is not
        // rewound.
        if (!keepPos) curLine = 0;
        return true;
    }
    
    
    //打开文件准备写入
    //新打开文件时，根据append决定是重头开始还是从文件尾开始；已处于写入模式时不做改变
    protected boolean openForWrite(boolean append)
    {
        // Mirrors openForRead: a reader is closed first and then a writer is opened; an open
        // writer is reused and append has no effect, so a truncating open only happens from states
        // 0 or 1.
        switch (fileState) {
        
            case 1:
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ioe) {
                        logger.error("**AlarmFile: close file reader failed.");
                    }
                    reader = null;
                }
                
            case 0:
                try{
                	// With append false, FileWriter truncates the file when it opens; with true,
                	// writes go to the end.
                	writer = new BufferedWriter(new FileWriter(filePath, append));

                }catch(IOException ioe){
                    fileState = 0;
                    logger.error("**AlarmFile: open file for writing failed.");
                    return false;
                }
                
            case 2:
                break;
                
            default:
                return false;
        }
        
        fileState = 2;
        return true;
    }
    
 
    //此函数每次从文件读取最多count条告警, 如果到达文件尾, 清空文件
    public synchronized LinkedList loadAlarms(int count)
    {                                                    
        String content = "";
        Alarm alm = null;
        LinkedList alarms = new LinkedList();
        int curCount = 0;
        
        logger.trace("AlarmFile.loadAlarms(" + count + ") is called.");

        // keepPos true continues after the curLine lines already handed out.
        if (!openForRead(true)) return null;
        
        try{
            logger.trace("AlarmFile: begin read alarm from " + curLine + " line in alarmfile.");
            /**
             * 最多读取count条, count为负数时读到文件尾为止
             * 读取到文件尾时, 需要调用clearAlarms()去清空文件
             */
            if (count < 0) count = Integer.MAX_VALUE;
            // curCount is tested before readLine, so once count alarms are taken no further line
            // is read, none is consumed and none is lost; a negative count was raised to
            // Integer.MAX_VALUE, so it reads to the end of the file.
            while ((curCount < count) && ( (content = reader.readLine()) != null)) {
                alm = new Alarm();
                alm.setContent(content);
                alarms.add(alm);
                curCount++;
                curLine++;
            }
            logger.trace("AlarmFile: end read alarm at " + curLine + "line in alarmfile.");
            logger.trace("AlarmFile: read " + curCount + "alarms in fact.");
        }catch(IOException ioe){
            logger.error("**AlarmFile: error ocurrs when reading alarmfile.");
            // curLine already counts the alarms read so far, so they are handed out.
            return alarms;
        }
        
        // content starts non-null and only becomes null when readLine hits the end of the file; if
        // a batch ends exactly on the last line, the file is emptied on the next call instead, and
        // curLine > 0 keeps a file that was never read from from being cleared.
        if ((content == null) && (curLine > 0)) {
            if (clearAlarms()) curLine = 0;
            logger.trace("AlarmFile: alarmfile is cleared.");
        }

        // An empty batch marks the file as drained, so callers stop loading until the next save.
        if (alarms.isEmpty()) fileHasAlm = false;

        return alarms;
    }
    

    //following function appends the alarms in list to the alarm file
    public synchronized void saveAlarms(LinkedList alarms)
    {   
        logger.trace("AlarmFile.saveAlarms() is called.");
        
        // Set before writing, so hasAlarms turns true even when the alarms end up in the temporary
        // file.
        fileHasAlm = true;        
        
        if (!openForWrite(true)) {
            //can't open alarmfile for write,
            //it should use tmp_alarmfile save alarms now!
            tmpSave(alarms);
        }
        else {
            try{
                int i = 0;
                while (i < alarms.size()) {
                    // Each alarm's content is written as it is; no separator is added here.
                    writer.write( ((Alarm)alarms.get(i)).getContent().toCharArray());
                    i++;
                }
                // Flushed so the lines reach the file before a later reader opens it.
                writer.flush();
                logger.trace("AlarmFile: " + i + " alarms saved to alarmfile.");
            }catch(IOException ioe){
                //error ocurr when write file. it should use tmp_alarmfile save alarm now!
                tmpSave(alarms);
            }
        }
    }
    
    
    public synchronized void saveAlarm(Alarm alm)
    {   
        logger.trace("AlarmFile.saveAlarm() is called.");

        fileHasAlm = true;

        if (!openForWrite(true)) {
            //can't open alarmfile for write,
            //it should use tmp_alarmfile save alarms now!
            LinkedList alarms = new LinkedList();
            alarms.add(alm);
            tmpSave(alarms);
        }
        else {
            try{
                // Unlike saveAlarms, this does not flush, so the text stays in the writer's buffer
                // until a later flush or close.
                writer.write( (alm.getContent()).toCharArray());
            }catch(IOException ioe){
                //error ocurr when write file. it should use tmp_alarmfile save alarm now!
                LinkedList alarms = new LinkedList();
                alarms.add(alm);
                tmpSave(alarms);
            }
        }
    }
    
    
    //the function wipes the alarm data in the alarmFile; it returns false when the file can't be opened
    public synchronized boolean clearAlarms()
    {                            
        // The truncation comes from openForWrite(false) opening a new FileWriter; writing an empty
        // string adds nothing, and the flush only pushes out buffered data.
        boolean cleared = openForWrite(false);
        if (cleared) {
            try {
                writer.write("");
                writer.flush();
            }
            catch (IOException e) {
            }
        }
        
        // Cleared even when the open failed; the return value tells the caller whether the file
        // was actually truncated.
        fileHasAlm = false;
        return cleared;
    }
    
    
    // this function will update alarmfile. it will load alarms in file that no read
	// and add to file. so do not call for save data
    public synchronized void updateFile()
    {
        LinkedList alarms = new LinkedList();
        Alarm alm;
        String content;
        int i;
        
        logger.trace("AlarmFile.updateFile is called.");

        if (curLine == 0) return;   //nothing has been read, no need to update.

        // Closing first makes openForRead build a new reader from the start of the file, so
        // skipping curLine lines lands on the first unread line even if a reader was already open.
        close();

        if(!openForRead(true)){
            logger.error("AlarmFile: can't update alarms in file.");
            return;
        }
        
        try {
            // Collects every unread line; e.g. with 10 lines and curLine 4, the last 6 are kept.
            while ((content = reader.readLine()) != null) {
                alm = new Alarm();
                alm.setContent(content);
                alarms.add(alm);
            }
        } catch (IOException e) {
            logger.error("AlarmFile: error occurs when reading alarm from file.");
            // The file is left as it is; the next open skips the curLine read lines again.
            close();
            return;
        }

        // This closes the reader and truncates the file, and the kept lines are then written back,
        // which removes the lines already read.
        if (!openForWrite(false)) {
            logger.error("AlarmFile: can't update alarms in file.");
            return;
        }

        try {
            writer = new BufferedWriter(writer);
            //to rewrite the alarm in file.
            for (i = 0; i < alarms.size(); i++) {
                writer.write( ((Alarm)alarms.get(i)).getContent().toCharArray());
            }
            writer.flush();
            logger.trace("AlarmFile: " + i + " alarms update to alarmfile.");
        }
        catch (IOException e) {
            logger.error("AlarmFile: can't update alarms in file.");
            return;
        }

        // The rewritten file holds only unread alarms, so the count of lines read starts over.
        curLine = 0;

        return;
    }

    
    //if file that save alarms can't open. it should create new file and continue save alarms.
    protected void tmpSave(LinkedList alarms)
    {
        int i = 0;
        BufferedWriter bw = null;
        File f = null;
        FileWriter fw = null;
        Calendar cald = Calendar.getInstance();
        String year  = Integer.toString(cald.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1; none of the fields are zero-padded.
        String month = Integer.toString(cald.get(Calendar.MONTH) + 1);
        String day   = Integer.toString(cald.get(Calendar.DATE));
        String hour = Integer.toString(cald.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toString(cald.get(Calendar.MINUTE));
        String second = Integer.toString(cald.get(Calendar.SECOND));

        //file name : filePath.YYYY-M-D-h-m-s
        filePath += "." + year + "-" + month + "-" + day + "-" + hour + "-" + minute + "-" + second;
        // filePath now names the new file for good, so every later open, read and write uses it;
        // curLine restarts because nothing has been read from that file.
        curLine = 0;
        logger.error("**Can't open alarm file. Alarms will save to " + filePath + " .");
        try {
            f = new File(filePath);   //create the "tmp_alarmfile" for use.
            f.createNewFile();        //if file null.
            
            fw = new FileWriter(f, true);   //try to open the file.
            bw = new BufferedWriter(fw);
            
            for (i = 0; i < alarms.size(); i++) {
                bw.write( ((Alarm)alarms.get(i)).getContent().toCharArray());
            }
            logger.trace("AlarmFile: " + i + " alarms saved to tmp_alarm_file.");
            bw.flush();
                        
        }
        catch (IOException ioe) {
            //opps ! can't do more for all other way.
            logger.error("**Sorry, " + filePath + " can't open too. Alarms will lost!!!");
        }
        finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            }
            catch (IOException e) {
            }
            fw = null;
        }
    }

    
    public boolean close()
    {
        // Returns false when nothing was open; otherwise it releases the reader or the writer
        // (closing a BufferedWriter flushes it) and marks the file closed.
        switch (fileState) {
            case 0:
                return false;
                
            case 1:
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ioe) {
                        logger.error("**AlarmFile: close file reader failed.");
                    }
                    reader = null;
                }
                break;
                
            case 2:
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (IOException ioe) {
                        logger.error("**AlarmFile: close file writer failed.");
                    }
                    writer = null;
                }
                break;
                
            default:
                return false;
        }
        
        fileState = 0;
        return true;
    }

    /**
     * Returns the fileHasAlm hint; the file itself is not examined.
     */
    public boolean hasAlarms()
    {
        return fileHasAlm;
    }
    
    
}

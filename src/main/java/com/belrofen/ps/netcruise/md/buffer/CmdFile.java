/*
 * Stores a queue of commands in a text file, one per line as content, a space and the arguments,
 * so that commands survive a restart. loadAllCmds reads every line back into Command objects and
 * then empties the file. saveCmds appends a list to the file, and clearCmds truncates it. When
 * appending fails, tmpSave writes the same list to a new file named from the path plus the current
 * time. The public methods are synchronized on the instance, so a load, save or clear on one
 * CmdFile does not interleave with another.
 */
package com.belrofen.ps.netcruise.md.buffer;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Command;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * 存取Command序列到磁盘上的一个文件的类
 *
 */
public class CmdFile {
	/**
	 * Every method reopens the file from this path; a null path makes the File constructor throw
	 * NullPointerException, which loadAllCmds reports as a null file name.
	 */
	protected String filePath=null;
	private Logger logger=null;
	
	/**
	 * 构造函数
	 * @param path 存取文件的路径
	 */
	public CmdFile(String path){
		filePath=path;
		logger=GlobalInstance.getInstance().getLogger();
	}
	/**
	 * 在文件中读入所有的Command，以LinkedList的列表返回
	 * @return 返回读入的Command序列
	 */	
	public synchronized LinkedList loadAllCmds(){
		LineNumberReader lineReader=null;
		File f=null;
		FileReader fr=null;
		String s="";
		Command cmd=null;
		LinkedList cmds=new LinkedList();
		int curNum=1;
		/*提取所有存在的命令*/
		try{
			f=new File(filePath);
			// Creating the file first means a missing file reads as an empty list instead of
			// ending in FileNotFoundException.
			f.createNewFile();
			fr=new FileReader(f);		
			lineReader=new LineNumberReader(fr);
			
			/*逐个读入命令存放到链表中*/
			while((s=lineReader.readLine())!=null){
				cmd=new Command();
				// Each line splits at its first space: "ping a b" gives content "ping" and args "a
				// b", and "ping" alone gives empty args. A line whose first character is a space
				// keeps the Command from the loop head, with no content or args set.
				int gap=s.indexOf(" ");
				if(gap>0){
					cmd=new Command();
					cmd.setContent(s.substring(0,gap));
					cmd.setArgs(s.substring(gap+1));
				}else if(gap<0){
					cmd=new Command();
					cmd.setContent(s);
					cmd.setArgs("");
				}
				cmds.add(cmd);
			}
		}catch(NullPointerException npe){
			logger.error("**CmdFile: Command file name can't be null.");
			return null;
		}catch(FileNotFoundException fnfe){
			logger.error("**CmdFile: load command file failed.");
			return null;
		}catch(java.io.IOException ioe){
			logger.error("**CmdFile: error ocurrs when reading command file.");
			return null;
		}finally{
			try{
				if(fr!=null){
					fr.close();
				}
			}catch(java.io.IOException ioe){}
			fr=null;
		}
		/*文件读完后清空*/
		if(s==null){
			this.clearCmds();
		}
		
		return cmds;
	}
	/**
	 * 将Command保存到文件中
	 * @param cmds 要保存的命令
	 */	
	public synchronized void saveCmds(LinkedList cmds){
		BufferedWriter bw=null;
		File f=null;
		FileWriter fw=null;
		try{
			f=new File(filePath);
			f.createNewFile();
			// Append mode adds to what is already in the file. Each command is written as content,
			// a space, args and CRLF; empty args leave a trailing space, which loadAllCmds reads
			// back as that content with empty args.
			fw=new FileWriter(f,true);
			bw=new BufferedWriter(fw);
			for(int i=0;i<cmds.size();i++){
				bw.write(((((Command)cmds.get(i)).getContent())+" "+(((Command)cmds.get(i)).getArgs())+"\r\n"));
			}
			bw.flush();
		}catch(java.io.IOException ioe){
			// Any write failure sends the whole list to tmpSave, including commands already
			// written before the error.
			this.tmpSave(cmds);
		}finally{
			try{
				if(fw!=null){
					fw.close();
				}
			}catch(java.io.IOException ioe){}
			fw=null;
		}
	}
	/**
	 * 清空文件，下一次读入操作什么也不会读到
	 */
	public synchronized void clearCmds(){
		File f=null;
		FileWriter fw=null;
		try{
			f=new File(filePath);
			f.createNewFile();
			fw=new FileWriter(f,false);
			fw.write("");
			fw.flush();
		}catch(IOException ioe){
		}finally{
			try{
				if(fw!=null){
					fw.close();
				}
			}catch(IOException ioe2){}
			fw=null;
		}
		
	}
	/**
	 * 在普通文件存取失败时，用这个函数暂时将命令存到一个临时文件中
	 * @param cmds 要保存的命令
	 */	
	protected void tmpSave(LinkedList cmds){
		BufferedWriter bw=null;
		File f=null;
		FileWriter fw=null;
		
		// Calendar months start at 0, hence the +1; no field is zero-padded, and two failures
		// within the same second share one name, where append mode keeps both lists.
		Calendar cald=Calendar.getInstance();
		String year=Integer.toString(cald.get(Calendar.YEAR));
		String month=Integer.toString((cald.get(Calendar.MONTH))+1);//1~12
		String day=Integer.toString(cald.get(Calendar.DAY_OF_MONTH));
		String hour=Integer.toString(cald.get(Calendar.HOUR_OF_DAY));
		String minute=Integer.toString(cald.get(Calendar.MINUTE));
		String second=Integer.toString(cald.get(Calendar.SECOND));
		
		String tmpPath=(filePath+"."+year+"-"+month+"-"+day+"-"+hour+"-"+minute+"-"+second);
		logger.error("**Can't open command file. Commands will save to "+tmpPath+" .");
		
		try{
			f=new File(tmpPath);
			f.createNewFile();
			fw=new FileWriter(f,true);
			bw=new BufferedWriter(fw);
			for(int i=0;i<cmds.size();i++){
				bw.write(((((Command)cmds.get(i)).getContent())+" "+(((Command)cmds.get(i)).getArgs())+"\r\n"));
			}
			bw.flush();
		}catch(java.io.IOException ioe){
			logger.error("**Sorry, "+tmpPath+" can't open too. Commands will lost!!!");
		}finally{
			try{
				if(fw!=null){
					fw.close();
				}
			}catch(java.io.IOException ioe){}
			fw=null;
		}		
	}
}

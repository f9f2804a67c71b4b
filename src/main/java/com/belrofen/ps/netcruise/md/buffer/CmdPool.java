/*
 * Holds pending commands in memory as a FIFO list shared by producer and consumer threads, seeded
 * from the command file when the single instance is built. saveCmd and pushbackCmd add a command
 * and wake one waiting thread, getCmd blocks while the list is empty, and the save methods write
 * the list back through CmdFile. Every access goes through methods synchronized on the pool, which
 * is also the monitor for wait and notify.
 */
package com.belrofen.ps.netcruise.md.buffer;

import com.belrofen.ps.netcruise.md.Configer;
import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Command;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * 管理 缓存未处理命令的LinkedList将CmdFile和LinkedList以及对它的各种操作封装起来的类
 *
 */
public class CmdPool {
	protected CmdFile cmdFile;
	protected LinkedList cmds;
	private Logger logger=null;
	private static CmdPool instance=null;
	
	/**
	 * If construction throws, the error is logged, null is returned and the next call tries again.
	 */
	public static synchronized CmdPool getInstance(){
		if(CmdPool.instance==null){
			try{
				Configer cfger=GlobalInstance.getInstance().getConfiger();
				CmdPool.instance=new CmdPool(cfger.getCmdFilePath());
			}catch(Exception e){
				GlobalInstance.getInstance().getLogger().error("**CmdPool: can't create the command pool: "+e);
				return null;
			}
		}
		return CmdPool.instance;
	}	
	/**
	 * 构造函数
	 * @param cmdFilePath 文件路径
	 */	
	private CmdPool(String cmdFilePath){
		cmdFile=new CmdFile(cmdFilePath);
		// Loading empties the file, so this list is the only copy until savePool or
		// saveAndClearPool runs.
		cmds=cmdFile.loadAllCmds();
		if(cmds==null){
			cmds=new LinkedList();
		}
	}
	/**
	 * 向CmdPool中添加一个要处理的命令
	 * @param cmd 要处理的命令
	 */	
	public synchronized void saveCmd(Command cmd){
		cmds.add(cmd);
		notify();
	}
	/**
	 * 从CmdPool中弹出一个要等待处理的命令，如果没有命令线程就会被阻塞
	 * @return 要处理的命令
	 */
	public synchronized Command getCmd(){
		Command cmd=null;
		if(cmds.size()==0){
			try{
				// The wait happens once: if the thread wakes by interruption or finds the list
				// still empty, removeFirst throws and null is returned, so callers must handle
				// null.
				wait();
			}catch(InterruptedException ie){}
		}
		try{
			cmd=(Command)cmds.removeFirst();
		}catch(NoSuchElementException nsee){
			return null;
		}
		return cmd;
	}
	 /**
	  * 将一个刚处理完的命令放回pool中的第一个位置，用于在pool被停止操作时
	  * 将已经弹出的命令放回
	  * @param cmd 已处理的命令
	  */
	public synchronized void pushbackCmd(Command cmd){
		// Putting the command at the head makes it the next one getCmd returns.
		cmds.addFirst(cmd);
		notify();
	}
	/**
	 * 将pool中所有未处理的命令写入磁盘
	 */
	public synchronized void savePool(){
		cmdFile.saveCmds(cmds);
	}
	/**
	 * 将pool中所有未处理的命令写入磁盘,并清空CmdPool中的命令
	 */
	public synchronized void saveAndClearPool(){
		cmdFile.saveCmds(cmds);
		cmds.clear();
	}
}

/*
 * Carries out the session commands that the control listener does not queue, writing each reply to
 * the client's stream. dealCmd splits a line on spaces and picks a handler by the first word.
 * Handlers read further lines from the same input where they need them, as the password change
 * does. The boolean result tells the listener whether to keep the session open.
 */
package com.belrofen.ps.netcruise.md.cmdchannel;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.ShutdownDaemon;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;

/**
 * 处理域指令的类
 */
public class CmdDealer{
	/**
	 * 处理域指令的函数
	 * @param cmd	命令的内容
	 * @param cmdSource	命令来源输入流
	 * @param reporter	命令结果输出流
	 * @return 是否继续处理命令
	 */
	protected boolean dealCmd(String cmd,LineNumberReader cmdSource,PrintWriter reporter){
		// Splitting on single spaces means "status  x" yields an empty middle cell; only cells[0]
		// chooses the handler, and every handler except shutdown ignores the other cells.
		String[] cells=cmd.split(" ");
		if(cells[0].equals("test")){
			this.dealTest(cells,cmdSource,reporter);
		}else if(cells[0].equals("shutdown")){
			this.dealShutdown(cells,cmdSource,reporter);
		}else if(cells[0].equals("status")){
			this.dealStatus(cells,cmdSource,reporter);
		}else if(cells[0].equals("passwd")){
			this.dealEditPwdCmd(cells,cmdSource,reporter);
		}else if(cells[0].equals("reboot")){
			this.dealReboot(cells,cmdSource,reporter);
		}else if(cells[0].equals("logout")){
			// logout is the only command that returns false, which makes the listener end the
			// connection.
			return false;
		}else{
			this.dealErrCmd(cells,cmdSource,reporter);
		}
		return true;
	}
	/**
	 * 处理test指令的函数
	 * @param args	该指令接收的参数
	 * @param cmdSource	命令来源输入流
	 * @param reporter	命令结果输出流
	 */
	protected void dealTest(String[] args,LineNumberReader cmdSource,PrintWriter reporter){
		reporter.println("MD is working.");
		reporter.flush();
	}
	/**
	 * 处理reboot指令的函数
	 * @param args	该指令接收的参数
	 * @param cmdSource	命令来源输入流
	 * @param reporter	命令结果输出流
	 */
	protected void dealReboot(String[] args,LineNumberReader cmdSource,PrintWriter reporter){
		reporter.println("MD is restarting...");
		reporter.flush();
		// The stop and the re-initialisation run in this order inside the session thread, so the
		// client sees the second message only after initCore returns.
		ShutdownDaemon sdd=new ShutdownDaemon();
		sdd.shutdownSys();
		
		GlobalInstance.getInstance().getMDCtrl().initCore();
		reporter.println("MD restarted.");
		reporter.flush();
	}
	/**
	 * 处理status指令的函数
	 * 反馈MD当前状态
	 * @param args	该指令接收的参数
	 * @param cmdSource	命令来源输入流
	 * @param reporter	命令结果输出流
	 */
	protected void dealStatus(String[] args,LineNumberReader cmdSource,PrintWriter reporter){
		String mode=GlobalInstance.getInstance().getConfiger().checkRunMode();
		reporter.println("Status:");
		reporter.println("running mode: "+mode);
		reporter.println("file has alarms: "+GlobalInstance.getInstance().getAlarmPool().fileHasAlm());
		reporter.println("alarm count in pool: "+GlobalInstance.getInstance().getAlarmPool().size());
		reporter.println("alarm count in cache: "+GlobalInstance.getInstance().getAlarmSender().cacheSize());
		reporter.flush();
	}
	/**
	 * 处理shutdown指令的函数
	 * 停止MD
	 * @param args	该指令接收的参数
	 * @param cmdSource	命令来源输入流
	 * @param reporter	命令结果输出流
	 */
	protected void dealShutdown(String[] args,LineNumberReader cmdSource,PrintWriter reporter){
		// Only the bare word shutdown is accepted; "shutdown now" has two cells and gets an
		// argument error. System.exit ends the whole JVM with no reply to the client.
		if(1==args.length){
			System.exit(0);		
		}else{
			reporter.println("Arguments error.");
			reporter.flush();
		}	
	}
	/**
	 *	MD收到错误指令时的处理方法
	 * @param args	该指令接收的参数
	 * @param cmdSource	命令来源输入流
	 * @param reporter	命令结果输出流
	 */
	protected void dealErrCmd(String[] args,LineNumberReader cmdSource,PrintWriter reporter){
		reporter.println("Error Command for MD!");
		reporter.flush();		
	}
	/**
	 * 修改密码
	 * @param args	该指令接收的参数
	 * @param cmdSource	命令来源输入流
	 * @param reporter	命令结果输出流
	 */
	protected void dealEditPwdCmd(String[] args,LineNumberReader cmdSource,PrintWriter reporter){
		String oldPwd="";
		String newPwd="";
		String newPwd2="";
		reporter.println("Please input old password:");
		reporter.flush();
		try{
			// A read error leaves oldPwd empty, and a closed stream returns null, which becomes
			// empty too, so checkPwd always receives a string.
			oldPwd=cmdSource.readLine();
		}catch(IOException ioe){}
		if(oldPwd==null){
			oldPwd="";
		}
		// PwdMgr.checkPwd also accepts any string when the password file has no first line.
		if(GlobalInstance.getInstance().getPwdMgr().checkPwd(oldPwd)){
			try{
				reporter.println("Input new password:");
				reporter.flush();
				newPwd=cmdSource.readLine();
				reporter.println("Input new password again:");
				reporter.flush();
				newPwd2=cmdSource.readLine();
				// Both entries must match exactly before the file is overwritten; an IOException
				// while reading them ends the exchange with no reply.
				if(newPwd.equals(newPwd2)){
					if(GlobalInstance.getInstance().getPwdMgr().updatePwd(newPwd)){
						reporter.println("Passwords changed successfully.");
						reporter.flush();				
					}else{
						reporter.println("Passwords changed failed. There's something wrong with the password file.");
						reporter.flush();					
					}
				}else{
					reporter.println("Passwords doesn't match! Change password failed.");
					reporter.flush();					
				}
			}catch(IOException ioe){}			
		}else{
			reporter.println("Password error.");
			reporter.flush();					
		}
	}		
}

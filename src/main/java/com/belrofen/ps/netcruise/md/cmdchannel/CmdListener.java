/*
 * Runs a single-client control service on the configured TCP port. The thread accepts one
 * connection at a time, asks for the password, then reads lines. A line starting with $ becomes a
 * Command in the shared CmdPool for other threads to process, and any other line is handed to
 * CmdDealer, which answers on the same connection. shutdown clears the volatile powerOn flag that
 * both loops check, and the server socket is closed once the outer loop ends. cmdSource and
 * cmdResult belong to the current connection and are reset after it closes.
 */
package com.belrofen.ps.netcruise.md.cmdchannel;

import com.belrofen.ps.netcruise.md.Configer;
import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.buffer.CmdPool;
import com.belrofen.ps.netcruise.md.util.Command;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * 监听MD命令的线程 负责接收指定端口的TCP连接，建立一个命令系统，读入未处理的命令。命令处理由CmdDealer完成
 *
 */
public class CmdListener extends Thread {
	protected ServerSocket listener;
	protected Socket recvSocket;
	protected int port = 0;
	/**
	 * Written by shutdown from another thread and read by the loops here, hence volatile.
	 */
	protected volatile boolean powerOn = true;
	protected CmdPool buf;
	protected LineNumberReader cmdSource; //命令来源输入流
	protected PrintWriter cmdResult; //命令结果输出流

	private Logger logger = null;

	protected CmdDealer cmdDealer = null;//处理域指令的指针

	private static CmdListener instance = null;
	
	public static CmdListener getInstance() {
		if (CmdListener.instance == null) {
			try {
				Configer cfger = GlobalInstance.getInstance().getConfiger();
				CmdListener.instance = new CmdListener(cfger.getControlPort());
			} catch (Exception e) {
				return null;
			}
		}
		return CmdListener.instance;
	}
	/**
	 * 构造函数
	 * @param listenPort 监听的端口
	 */
	private CmdListener(int listenPort) {
		port = listenPort;
		powerOn = true;
		// The pool comes from GlobalInstance, so it must exist before the listener is built.
		buf = GlobalInstance.getInstance().getCmdPool();
		cmdDealer = new CmdDealer();
		logger = GlobalInstance.getInstance().getLogger();
	}
	/**
	 * 建立Listener
	 * 从Socket中读入命令，缓存在Command中，然后存放到CmdPool中等待处理
	 */
	public void listenAndServe() {
		String tmp = null;
		Command cmd = null;
		//建立服务器Socket
		try {
			listener = new ServerSocket(port);
			// The one-second accept timeout lets the outer loop notice powerOn turning false at
			// least once a second instead of blocking in accept.
			listener.setSoTimeout(1000);
		} catch (java.io.IOException ioe) {
			logger.error(
				"** Can't open listen command port("
					+ port
					+ ").listen command thread will be stopped.");
			return;
		}
		//如果建立connection不成功,退出
		if (listener == null) {
			logger.error(
				"** Can't open listen command port("
					+ port
					+ ").listen command thread will be stopped.");
			return;
		}
		while (powerOn) { //主循环
			try {
				recvSocket = listener.accept();
				// The configured wait is in seconds. A client idle longer than that makes readLine
				// throw SocketTimeoutException, an IOException, which is logged and ends the
				// connection.
				recvSocket.setSoTimeout(
					GlobalInstance
						.getInstance()
						.getConfiger()
						.getTelnetCmdWaitTime()
						* 1000);
			} catch (SocketTimeoutException timeout) {
				continue;
			} catch (java.io.IOException ioe) {
				logger.error("CmdListener: There is an error occurs when listening the command port.");
				continue;
			}

			try {
				cmdSource =
					new LineNumberReader(
						new InputStreamReader(recvSocket.getInputStream()));
				cmdResult =
					new PrintWriter(
						new OutputStreamWriter(recvSocket.getOutputStream()));
				//口令检查不通过则结束本次连接
				boolean passed = checkPwd();
				//等待并反馈命令
				while (powerOn && passed) { //请求服务主循环
					cmdResult.print(">>");
					cmdResult.flush();
					// When the client disconnects, readLine returns null, so tmp.length() throws
					// NullPointerException; that exception is caught below and the socket is
					// closed without a log entry.
					tmp = cmdSource.readLine();
					
					// After shutdown, the loop leaves here before handling the line it just read.
					if(!(powerOn)){//防止shutdown命令发出方法执行后，就不打印出Telnet已经断开的信息
						break;
					}
					if (tmp.length() == 0) { //跳过空行
						continue;
					}
					
					if ('$' == tmp.charAt(0)) {//判断是放入Pool的命令还是域命令
						// The first character is $, so gap is never 0: "$ping a b" queues content
						// "ping" with args "a b", and "$ping" queues "ping" with empty args.
						int gap = tmp.indexOf(" "); //分离参数跟命令
						if (gap > 0) {
							//将命令放入缓冲区等待处理
							cmd = new Command();
							cmd.setContent(tmp.substring(1, gap));
							cmd.setArgs(tmp.substring(gap + 1));
							buf.saveCmd(cmd);
						} else if (gap < 0) {
							//将无参数的命令也放到缓冲区
							cmd = new Command();
							cmd.setContent(tmp.substring(1));
							cmd.setArgs("");
							buf.saveCmd(cmd);
						}
					} else{
						//判断命令正确与否,判断是否关闭Socket连接,发送错误消息到Socket
						if(!(cmdDealer.dealCmd(tmp,cmdSource,cmdResult))){
							break;	
						}
					}
				}					
			} catch (IOException ioe) {
				logger.error(
					"CmdListener: There is an error occurs when getting command from remote.");
			} catch (NullPointerException npe){
			}
			try {
				// The fields are cleared after closing so that shutdown, which checks cmdResult
				// for null, does not write into a finished session.
				recvSocket.close();
				recvSocket = null;
				//取输入输出流失败时，读写器可能尚未建立
				if (cmdSource != null) {
					cmdSource.close();
					cmdSource = null;
				}
				if (cmdResult != null) {
					cmdResult.close();
					cmdResult = null;
				}
			} catch (IOException ioe) {
				logger.error(
					"CmdListener: There is an error occurs when closing command conversation.");
			}	
		}
		try {		
			listener.close();
		} catch (IOException ioe) {
			logger.error(
				"CmdListener: There is an error occurs when closing command connection.");
		}		
		listener = null;
		logger.info("CmdListener: Listener command thread stopped.");
    }
	/**
	 * 关闭Listener
	 * @param off 如果off为真则listener进入关闭过程
	 */
	public void shutdown(boolean off) {
		// The loops read the flag only at their next check, so an open session ends after its
		// current readLine returns, while its client gets the closing notice at once.
		powerOn = !off;
		if(cmdResult!=null){
			cmdResult.println("MD is closing.Session will stop now!");
			cmdResult.flush();			
		}
	
	}
	/**
	 * 检查密码
	 * @return 是否通过密码检查
	 */
	protected boolean checkPwd() {
		//读取口令
		String passwd = null;
		cmdResult.println("Please input password:");
		cmdResult.flush();
		try {
			// Only one line is read; a null line from a closed client is rejected by
			// PwdMgr.checkPwd.
			passwd = cmdSource.readLine();
		} catch (IOException e) {
			return false;
		}
		//验证口令
		if (GlobalInstance.getInstance().getPwdMgr().checkPwd(passwd)) {
			cmdResult.println("OK!");
			cmdResult.flush();
			return true;
		} else {
			cmdResult.println("Wrong password!");
			cmdResult.flush();
			return false;
		}
	}

	public void run() {
		this.listenAndServe();
	}
}

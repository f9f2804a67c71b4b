/*
 * Accepts NMS connections on the configured listening port and hands each accepted socket to a new
 * AlarmReceiveThread, which does the actual reading; this thread keeps no reference to those
 * threads. getInstance lazily builds one shared instance from the configured port, and run must be
 * started on it. shutdownThread raises a volatile flag that the accept loop checks, and clears the
 * singleton so the next getInstance call builds a fresh thread.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.GlobalInstance;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**告警侦听线程，收到网管连接请求时，启动收告警线程(AlarmReceiveThread).
 注意这个线程并不真正收取告警，只负责接受连接
 */
public class AlarmListeningThread extends Thread
{

	// 单例
	private static AlarmListeningThread instance = null;

	public AlarmListeningThread()
	{
	}

	// 构造函数
	private AlarmListeningThread(int port)
	{
		listeningPort = port;
	}

	// 获得单例
	public static synchronized AlarmListeningThread getInstance()
	{
		if (instance == null)
		{
			// 获取监听NMS的端口号
			int port = GlobalInstance.getInstance().getConfiger()
					.getListenNMSPort();
			instance = new AlarmListeningThread(port);
		}
		return instance;
	}

	// 定义线程方法
	public void run()
	{
		Socket alrmSock = null;
		try
		{
			server = new ServerSocket(listeningPort);
			// The 5-second accept timeout lets the loop wake up and recheck isShutdown, so a
			// shutdown takes effect within about 5 seconds even when no connection arrives.
			server.setSoTimeout(5000);
		}
		catch (IOException e)
		{
			GlobalInstance.getInstance().getLogger().error(
					"Alarm listening server init failed " + e.getMessage());
			return;
		}
		GlobalInstance.getInstance().getLogger().info(
				"Alarm listening server started");
		while (!isShutdown)
		{
			try
			{
				alrmSock = server.accept();
			}
			catch (SocketTimeoutException e)
			{
				// A timeout only means no connection came in; loop again to test the flag.
				continue;
			}
			catch (IOException e)
			{
				GlobalInstance.getInstance().getLogger().error(
						"Alarm listening server got request failed "
								+ e.getMessage());
				continue;
			}
			AlarmReceiveThread receiveAlarmThread = new AlarmReceiveThread(
					alrmSock);
			receiveAlarmThread.start();
		}
		try
		{
			// Closing the server socket does not close sockets already accepted, so receive
			// threads that are already running keep their connections.
			server.close();
		}
		catch (IOException e)
		{
			GlobalInstance.getInstance().getLogger().error(
					"Alarm listening server close failed " + e.getMessage());
		}
		GlobalInstance.getInstance().getLogger().info(
				"Alarm listening server shutdown ");
	}

	// 关闭线程
	public void shutdownThread()
	{
		// 设置标志
		isShutdown = true;
		// A stopped thread cannot start again: the next getInstance gives a new one.
		instance = null;
	}

	private ServerSocket server;

	private int listeningPort;

	/**
	 * Volatile because shutdownThread writes it from another thread while run reads it.
	 */
	private volatile boolean isShutdown = false;
}

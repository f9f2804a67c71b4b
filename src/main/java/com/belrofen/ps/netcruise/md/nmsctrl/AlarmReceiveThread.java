/*
 * Reads alarm lines from one accepted NMS socket and stores them in the global alarm pool. run
 * first ties itself to the communicator whose IP matches the peer, closing the socket if none
 * accepts it. It then stores an error-description alarm, marks the channel connected and wakes
 * threads waiting on the communicator's receiveStatusLock. Each line read is stored as
 * specialty|line|time until the flag is set or a read fails; on leaving the loop the reader and
 * socket are closed in finally and the status returns to DISCONNECTED.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Alarm;
import com.belrofen.ps.netcruise.md.util.DateTool;
import com.belrofen.ps.netcruise.md.util.WinStyleLineReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**收告警线程,根据对端IP找到对应网管的通信器后收取告警*/
public class AlarmReceiveThread extends Thread
{
	public AlarmReceiveThread()
	{
	}

	// 构造函数
	public AlarmReceiveThread(Socket sock)
	{
		receiveSock = sock;
	}

	// 设置所属的通信器
	public void setParent(NMSCommunicator aCommunicator)
	{
		parent = aCommunicator;
	}

	// 线程执行体
	public void run()
	{

		// 获取远端连接的IP地址
		String NMSIP = receiveSock.getInetAddress().getHostAddress();
		GlobalInstance.getInstance().getLogger().info(
				"Alarm listening server got request from " + NMSIP);

		// 获取NMSCommunicatorMgr
		NMSCommunicatorMgr communicatorMgr = GlobalInstance.getInstance()
				.getNMSCommunicatorMgr();

		// 根据IP获取对应的通信器
		NMSCommunicator comm = communicatorMgr.getCommunicatorByIP(NMSIP);
		// Connections from an IP with no matching communicator, or whose communicator is gone
		// before this thread is set on it (设置成功返回0), end here and their socket is closed.
		if (comm == null || communicatorMgr.setAlarmThreadByIP(NMSIP, this) != 0)
		{

			GlobalInstance.getInstance().getLogger().warn(
					"Alarm receive thread can not find communicator");
			try
			{
				receiveSock.close();
			}
			catch (IOException e)
			{
			}
			return;
		}
		else
		{
			// parent is used by every later log line and by the status lock, so it is set before
			// any reading starts.
			setParent(comm);
		}

		BufferedReader bufferReader = null;
		try
		{
			bufferReader = new BufferedReader(new InputStreamReader(receiveSock
					.getInputStream()));
			alrmReceiver = new WinStyleLineReader(bufferReader);
		}
		catch (IOException e)
		{
			GlobalInstance.getInstance().getLogger().error(
					"Alarm receiving reader can not created" + e.getMessage());
			try
			{
				if (alrmReceiver != null)
				{
					alrmReceiver.close();
				}
				receiveSock.close();
			}
			catch (IOException ex)
			{
				GlobalInstance.getInstance().getLogger().error(
						parent.getSpecialty() + ":Alarm channel close error= "
								+ ex.getMessage());
			}
			return;
		}

		String now = DateTool.getNow();
		GlobalInstance.getInstance().getLogger().debug(
				parent.getSpecialty() + " :Alarm channel created");

		// 保存告警
		Alarm aItem = new Alarm();
		// The first alarm stored for the channel carries the description for code 801 and the time
		// the channel opened, as description|time followed by CRLF.
		aItem.setContent(GlobalInstance.getInstance().getErrParser()
				.getErrDescription(801)
				+ "|" + now + "\r\n");
		GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem, 1);
		// 通知等待告警通道连通的线程
		synchronized (parent.receiveStatusLock)
		{
			// The status is set inside the same lock that waiters hold, so a waiter woken by
			// notifyAll reads CONNECTED rather than the old DISCONNECTED.
			alarmChannelStatus = AlarmChannelStatus.CONNECTED;
			parent.receiveStatusLock.notifyAll();
		}
		try
		{
			// isShutdown is only tested between reads, so after shutdownThread the thread stays
			// blocked in readLine until another line arrives or the socket is closed, as
			// shutdownByforce does.
			while (!isShutdown)
			{
				// 收取告警
				String alarmContent = alrmReceiver.readLine();
				// The NMS closed the alarm channel: this ends the loop as a read error does.
				if (alarmContent == null)
				{
					throw new IOException("closed by the NMS");
				}
				now = DateTool.getNow();
				if (alarmContent != null)
				{
					GlobalInstance.getInstance().getLogger().info(
							parent.getSpecialty() + " :Receive alarm ="
									+ alarmContent);
					// The last two characters of each line are dropped before storing; for example
					// a line abcde from specialty S at time T is saved as S|abc|T followed by
					// CRLF.
					alarmContent = alarmContent.substring(0, alarmContent
							.length() - 2);
					aItem = new Alarm();
					aItem.setContent(parent.getSpecialty() + "|"
							+ alarmContent + "|" + now + "\r\n");
					GlobalInstance.getInstance().getAlarmPool().saveAlarm(
							aItem, 1);
					//收到告警，同步时间需要回溯
					if (parent.getCommandChannelStatus() > CommandChannelStatus.SYNCSTARTED)
					{
						// Statuses 4 to 6 (SYNCFINISHED, SENDSUCCESS, SENDFAILURE) are above
						// SYNCSTARTED, so in those states each alarm moves the NMS sync time back
						// by getTimeBetween from now; at CREATED or SYNCSTARTED it is left
						// unchanged.
						parent.setNMSSyncTime(DateTool
								.getTimebefore(parent.getTimeBetween()));
					}
				}
			}
		}
		catch (IOException e)
		{
			// When the flag is set the read error is an expected part of stopping, so only a break
			// nobody asked for logs an error and stores the code 800 alarm.
			if (!isShutdown)
			{
				GlobalInstance.getInstance().getLogger().error(
						parent.getSpecialty() + ":Alarm channel disconnected "
								+ e.getMessage());
				alarmChannelStatus = AlarmChannelStatus.DISCONNECTED;
				now = DateTool.getNow();
				// 保存告警
				aItem = new Alarm();
				aItem.setContent(GlobalInstance.getInstance().getErrParser()
						.getErrDescription(800)
						+ "|" + now + "\r\n");
				GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem, 1);
			}
		}
		finally
		{
			try
			{
				alrmReceiver.close();
				receiveSock.close();
				GlobalInstance.getInstance().getLogger().debug(
						parent.getSpecialty() + "alarm socket closed ");
			}
			catch (IOException e)
			{
				GlobalInstance.getInstance().getLogger().error(
						parent.getSpecialty() + ":Alarm channel close error= "
								+ e.getMessage());
			}
			// Reset here as well, so leaving the loop by shutdown also ends with the status
			// DISCONNECTED.
			alarmChannelStatus = AlarmChannelStatus.DISCONNECTED;
			GlobalInstance.getInstance().getLogger().info(
					parent.getSpecialty() + ":Alarm channel shutdowned ");
		}
	}

	public void shutdownThread()
	{
		isShutdown = true;
	}

	/**
	 * Closes the reader and socket from another thread so a read blocked on the socket fails;
	 * because isShutdown stays false, run's catch then also logs the disconnect and stores the
	 * code 800 alarm.
	 */
	public void shutdownByforce()
	{
		try
		{
			if (alrmReceiver != null)
			{
				alrmReceiver.close();
			}
			if (receiveSock != null)
			{
				receiveSock.close();
			}
		}
		catch (IOException e)
		{
			GlobalInstance.getInstance().getLogger().error(
					parent.getSpecialty() + ":Alarm channel close error= "
							+ e.getMessage());
		}
		alarmChannelStatus = AlarmChannelStatus.DISCONNECTED;
		GlobalInstance.getInstance().getLogger().info(
				parent.getSpecialty() + ":Alarm channel shutdowned ");
	}

	public int getAlarmChannelStatus()
	{
		return alarmChannelStatus;
	}

	private Socket receiveSock;

	private WinStyleLineReader alrmReceiver;

	private NMSCommunicator parent;

	//记录告警连接是否连通
	private int alarmChannelStatus = AlarmChannelStatus.DISCONNECTED;

	/**
	 * Volatile because shutdownThread is called from another thread while run reads the flag.
	 */
	private volatile boolean isShutdown = false;
}

/*
 * Maintains the TCP command connection to one NMS and carries a line-based request and reply
 * exchange over it. Each request is a "name args\r\n" line, and the first three characters of each
 * reply are taken as a code; code 501 may be followed by data lines ended by a blank line.
 * setupCommandChannel connects with growing waits and creates the reader and writer that syncAlarm
 * and sendCommand use, so it must succeed first. syncAlarm waits for the parent's alarm channel,
 * then asks for alarms since the parent's sync time and saves them in the global alarm pool.
 * sendCommand keeps reconnecting, resyncing and resending until it gets an accepted reply or
 * shutdown is set.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Alarm;
import com.belrofen.ps.netcruise.md.util.Command;
import com.belrofen.ps.netcruise.md.util.DateTool;
import com.belrofen.ps.netcruise.md.util.WinStyleLineReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class CommandSocket{
    private Socket clientSock;
    private WinStyleLineReader commandReceiver;
    private PrintWriter commandSender;
    private String NMSIP;
    private int NMSRemotePort;
    private int NMSLocalPort;
    /**
     * Takes the values DISCONNECTED, CREATED, SYNCSTARTED, SYNCFINISHED and SENDSUCCESS;
     * setupCommandChannel treats anything but CREATED as needing a new connection.
     */
    private int commandChannelStatus = CommandChannelStatus.DISCONNECTED;
    private NMSCommunicator parent;
    /**
     * Upper bound of the reconnect wait in milliseconds: the configured value times 60000, so a
     * setting of 5 caps each wait at 300000 ms.
     */
    private long maxRetryInterval = GlobalInstance.getInstance().getConfiger().getMaxRetryInterval() * 60 * 1000;
    /**
     * Volatile because setShutdown is called from another thread; every retry loop below checks
     * it, so setting it stops reconnecting and resending.
     */
    private volatile boolean isShutdown = false;

    public CommandSocket(){
    }

    public CommandSocket(String IP,int remotePort,int localPort,NMSCommunicator communicator) {
        NMSIP = IP;
        NMSRemotePort = remotePort;
        NMSLocalPort = localPort;
        parent = communicator;
    }

    /**
     * Blocks until a new socket is connected and the status is CREATED, or returns early once
     * shutdown is set. Callers set the status to DISCONNECTED first; with a live socket and
     * CREATED status the loop does not run and the existing connection is kept.
     */
    public void setupCommandChannel() {
        int index = 0;

        while(clientSock == null || commandChannelStatus != CommandChannelStatus.CREATED) {
            if(isShutdown) {
                return ;
            }
            try {
                // No wait before the first attempt. Later waits double with each I/O failure:
                // index 1 waits 2000 ms and index 3 waits 8000 ms; with a 300000 ms cap, index 9
                // would give 512000 ms, so 300000 ms is used instead. A negative product from
                // overflow is also replaced by the cap.
                if(index > 0) {
                    long sleepTime = (long)Math.pow(2,index) * 1000;
                    if(sleepTime >= maxRetryInterval || sleepTime < 0 ) {
                        Thread.sleep(maxRetryInterval);
                    }
                    else {
                        Thread.sleep(sleepTime);
                    }
                }
                // The previous socket is closed and dropped before a new one is built, so the
                // stale connection is released before the retry.
                if(clientSock != null) {
                    if(!clientSock.isClosed()) {
                        clientSock.close();
                    }
                    clientSock = null;
                }
                clientSock = new Socket();
                clientSock.setReuseAddress(true);
                clientSock.connect(new InetSocketAddress(NMSIP,NMSRemotePort));
                // The configured timeout is in seconds and converted to milliseconds; it makes
                // later reads on a silent peer raise SocketTimeoutException.
                clientSock.setSoTimeout(GlobalInstance.getInstance().getConfiger().getTimeOut() * 1000);
                // Reader and writer are rebuilt for every new socket; syncAlarm and sendCommand
                // read these fields afresh after each reconnect.
                commandReceiver = new WinStyleLineReader(new BufferedReader(new InputStreamReader(clientSock.getInputStream())));
                commandSender = new PrintWriter(clientSock.getOutputStream());
                commandChannelStatus = CommandChannelStatus.CREATED;
                String now = DateTool.getNow();
                Alarm aItem = new Alarm();
                // A successful connection is reported as an alarm made of error description 803, a
                // '|' and the current time, saved with second argument 1.
                aItem.setContent(GlobalInstance.getInstance().getErrParser().getErrDescription(803)+"|"
                                 +now+"\r\n");
                GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,1);
                GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Command channel created " );
            }
            catch (UnknownHostException e) {
                // UnknownHostException is caught before the IOException handler, so index is not
                // raised and the wait before the next attempt does not grow.
                GlobalInstance.getInstance().getLogger().error("Command channel failed " + e.getMessage());
            }
            catch (InterruptedException e) {
                // An interrupted sleep is logged and the loop goes on to connect; only a
                // successful connection or the shutdown flag ends it.
                GlobalInstance.getInstance().getLogger().error("Thread interrupted " + e.getMessage());
            }
            catch (IOException e) {
                GlobalInstance.getInstance().getLogger().error("Command channel failed " + e.getMessage());
                // Each I/O failure raises index by one, doubling the next wait until the cap is
                // reached.
                if(index < maxRetryInterval) {
                    index ++;
                }
            }
        }
    }

    /**
     * Returns the accepted reply code of a Sync request, or -1 once shutdown is set. The timed
     * 2-second wait lets it recheck the alarm channel status and the shutdown flag even when no
     * notify arrives. Every failure saves alarm 802, reconnects and sends Sync again on the new
     * connection.
     */
    public int syncAlarm() {
        //如果警告通道没有建立,则命令通道等待直到警告通道建立为止
        synchronized(parent.receiveStatusLock) {
            while(parent.getAlarmChannelStatus() == AlarmChannelStatus.DISCONNECTED && !isShutdown) {
                try {
                    GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Wait alarm channel to created ");
                    parent.receiveStatusLock.wait(2000);
                }
                catch (InterruptedException e) {
                    GlobalInstance.getInstance().getLogger().error("Command thread interrupted " + e.getMessage());
                }
            }
        }
        while(!isShutdown) {
            // Set on every attempt, so the CREATED status left by a reconnect inside this loop is
            // replaced before the next Sync goes out.
            commandChannelStatus = CommandChannelStatus.SYNCSTARTED;
            try {
                // A null parent sync time sends Sync with an empty argument instead of a time
                // point.
                if(parent.getNMSSyncTime() != null) {
                    //发送格式：Sync 20030501230000\r\n
                    commandSender.print("Sync "+parent.getNMSSyncTime()+"\r"+"\n");
                    GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Start to sync alarm " + parent.getNMSSyncTime());
                }
                else {
                    //发送格式：Sync \r\n
                    commandSender.print("Sync \r\n");
                    GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Start to sync alarm all");
                }
                // PrintWriter buffers output, so without the flush the request may not leave and
                // the read below would wait with no timeout.
                commandSender.flush();
                //命令发送后接收的是数据所以接收的超时时间设置为0
                clientSock.setSoTimeout(0);
                String line = commandReceiver.readLine();
                // End of stream means the peer closed the connection: alarm 802 is saved, the
                // socket rebuilt, and the loop sends Sync again unless shutdown was set meanwhile.
                if(line == null) {
                    GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Sync alarm get return code failed" );
                    //自动保存代码为802的告警
                    String now = DateTool.getNow();
                    Alarm aItem = new Alarm();
                    aItem.setContent(GlobalInstance.getInstance().getErrParser().getErrDescription(802)+"|"
                                     +now+"\r\n");
                    GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,1);
                    commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                    setupCommandChannel();
                }
                else {
                    // parseCode gives -1 for any reply whose first three characters are not 100,
                    // 200, 300, 400, 500 or 501.
                    int retCode = parseCode(line);
                    GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Get sync return="+retCode);
                    // Any accepted code other than 501 ends the sync without reading any alarm
                    // lines, and the read timeout lifted for them is restored.
                    if(retCode != -1 && retCode != 501) {
                        commandChannelStatus = CommandChannelStatus.SYNCFINISHED;
                        clientSock.setSoTimeout(GlobalInstance.getInstance().getConfiger().getTimeOut() * 1000);
                        return retCode;
                    }
                    // A malformed code is handled like a closed connection; continue is needed so
                    // control skips the alarm-line reading below and resends Sync.
                    if(retCode == -1) {
                        GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Sync alarm get return code failed" );
                        //自动保存代码为802的告警
                        String now = DateTool.getNow();
                        Alarm aItem = new Alarm();
                        aItem.setContent(GlobalInstance.getInstance().getErrParser().getErrDescription(802)+"|"
                                         +now+"\r\n");
                        GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,1);
                        commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                        setupCommandChannel();
                        continue;
                    }
                    //返回501时逐行接收同步的告警,直到空行为止
                    String alarmContent = commandReceiver.readLine();
                    // Lines keep their two-character terminator, so a length of 2 is the blank
                    // line that ends the list. The loop strips it before saving.
                    while(alarmContent != null && alarmContent.length() != 2) {
                        //保存警告以便发送到综合网管
                        GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Receive sync alarm"+alarmContent);
                        // Example: "abc\r\n" has length 5 and is stored as "abc"; the saved alarm
                        // text is the specialty, that text and the current time joined by '|'.
                        alarmContent = alarmContent.substring(0,alarmContent.length() - 2);
                        String now = DateTool.getNow();
                        Alarm aItem = new Alarm();
                        aItem.setContent(parent.getSpecialty()+"|"+alarmContent+"|"+now+"\r\n");
                        // Synced alarms are saved with second argument 2, unlike the 802 and 803
                        // status alarms saved with 1.
                        GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,2);
                        alarmContent = commandReceiver.readLine();
                    }
                    commandChannelStatus = CommandChannelStatus.SYNCFINISHED;
                    GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Sync alarm finished");
                    // Restores the configured read timeout lifted before the reply, so later
                    // command reads can time out again.
                    clientSock.setSoTimeout(GlobalInstance.getInstance().getConfiger().getTimeOut() * 1000);
                    return retCode;
                }
            }
            catch(SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first;
                // both handlers save alarm 802, mark the channel DISCONNECTED and reconnect before
                // the loop resends Sync.
                GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Sync alarm failed" + e.getMessage());
                String now = DateTool.getNow();
                Alarm aItem = new Alarm();
                aItem.setContent(GlobalInstance.getInstance().getErrParser().getErrDescription(802)+"|"
                             +now+"\r\n");
                GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,1);
                commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                setupCommandChannel();
            }
            catch(IOException e) {
                GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Sync alarm failed" + e.getMessage());
                String now = DateTool.getNow();
                Alarm aItem = new Alarm();
                aItem.setContent(GlobalInstance.getInstance().getErrParser().getErrDescription(802)+"|"
                             +now+"\r\n");
                GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,1);
                commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                setupCommandChannel();
            }
        }
        // Reached only after shutdown is set; callers get -1, the same value parseCode uses for a
        // bad code.
        return -1;
    }

    /**
     * Sends one request line and returns its accepted reply code, resending the same command after
     * each failure. A closed stream, a bad code, a read timeout or an I/O error each lead to
     * setupCommandChannel and then syncAlarm, so alarms missed while the link was down are fetched
     * before the command goes out again.
     */
    public int sendCommand(String commandName, String parms) {
        while(!isShutdown) {
            int retCode = 0;
            try {
                commandSender.print(commandName+" "+parms+"\r"+"\n");
                GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Send command ="+ commandName+" "+parms);
                commandSender.flush();
                String line = commandReceiver.readLine();
                if(line == null) {
                    GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Command send failed,command return code is wrong" );
                    commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                    setupCommandChannel();
                    syncAlarm();
                }
                else {
                    GlobalInstance.getInstance().getLogger().trace(parent.getSpecialty() +":Receive command return line="+line);
                    retCode = parseCode(line);
                    GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Receive command return code="+retCode);
                    //如果返回为-1则重新建立命令通道
                    if(retCode == -1) {
                        GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Command send failed,command return code is wrong" );
                        commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                        setupCommandChannel();
                        syncAlarm();
                    }
                    else if(retCode != 501) {
                        commandChannelStatus = CommandChannelStatus.SENDSUCCESS;
                        return retCode;
                    }
                    else {
                        // For Time, 501 is followed by one data line; it is passed as read,
                        // terminator included, to DateTool.getTimeDiffer and the result is stored
                        // in the parent. A null or blank line of length 2 is treated as a failure,
                        // and the command is resent after reconnecting and resyncing.
                        if(commandName.equals("Time")) {
                            line = commandReceiver.readLine();
                            GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Receive command return message="+line);
                            if(line != null && line.length() != 2) {
                                parent.setTimeBetween(DateTool.getTimeDiffer(line));
                                return retCode;
                            }
                            else {
                                GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Command send failed,return code is wrong" );
                                commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                                setupCommandChannel();
                                syncAlarm();
                            }
                        }
                        else if(commandName.equals("Sync")) {
                            // For Sync, 501 is followed by alarm lines read until a blank or null
                            // line; each is stripped and saved with argument 2 as in syncAlarm,
                            // while the channel status and read timeout are left unchanged.
                            line = commandReceiver.readLine();
                            while(line != null && line.length() != 2) {
                                //保存警告以便发送到综合网管
                                GlobalInstance.getInstance().getLogger().info(parent.getSpecialty() +":Receive sync alarm"+line);
                                String now = DateTool.getNow();
                                line = line.substring(0,line.length() - 2);
                                Alarm aItem = new Alarm();
                                aItem.setContent(parent.getSpecialty()+"|"+line+"|"+now+"\r\n");
                                GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,2);
                                line = commandReceiver.readLine();
                            }
                            GlobalInstance.getInstance().getLogger().debug(parent.getSpecialty() +":Sync alarm finished");
                            return retCode;
                        }
                        // Any other command takes 501 as its reply, as it does the other codes.
                        else {
                            commandChannelStatus = CommandChannelStatus.SENDSUCCESS;
                            return retCode;
                        }
                    }
                }
            }
            catch(SocketTimeoutException e) {
                // A timeout also saves alarm 802 before reconnecting; the plain IOException
                // handler below reconnects and resyncs without saving an alarm.
                GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Command send failed" + e.getMessage());
                String now = DateTool.getNow();
                Alarm aItem = new Alarm();
                aItem.setContent(GlobalInstance.getInstance().getErrParser().getErrDescription(802)+"|"
                             +now+"\r\n");
                GlobalInstance.getInstance().getAlarmPool().saveAlarm(aItem,1);
                commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                setupCommandChannel();
                syncAlarm();
            }
            catch(IOException e) {
                GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Command send failed" + e.getMessage());
                commandChannelStatus = CommandChannelStatus.DISCONNECTED;
                setupCommandChannel();
                syncAlarm();
            }
        }
        // On shutdown, the command is returned to the pool only when the channel is down. Time
        // belongs to the Time thread and is not pooled.
        if(commandChannelStatus == CommandChannelStatus.DISCONNECTED && !commandName.equals("Time")) {
            //出现异常后把命令送回命令池
            GlobalInstance.getInstance().getCmdPool().pushbackCmd(new Command(commandName,parms));
        }
        return -1;
    }

    public int getCommandChannelStatus() {
        return commandChannelStatus;
    }

    public void setShutdown(boolean shutdown) {
        isShutdown = shutdown;
    }

    /**
     * Closes the reader, writer and socket in that order, skipping any not yet created. The status
     * becomes DISCONNECTED only if a close throws; after a clean close it keeps its last value.
     */
    public void shutdownCommandChannel() {
        try {
            if(commandReceiver != null) {
                commandReceiver.close();
            }
            if(commandSender != null) {
                commandSender.close();
            }
            if(clientSock != null) {
                clientSock.close();
            }
            GlobalInstance.getInstance().getLogger().info(parent.getSpecialty() +":Command channel shutdown");
        }
        catch (IOException e) {
            GlobalInstance.getInstance().getLogger().error(parent.getSpecialty() +":Command channel shutdown failed" + e.getMessage());
            commandChannelStatus = CommandChannelStatus.DISCONNECTED;
        }
    }

    /**
     * Takes the first three characters as the code. For example, "501 data\r\n" gives 501 and "250
     * ok" gives -1 because 250 is not accepted. "5a1" gives -1 through NumberFormatException, and
     * "OK" gives -1 because it is shorter than three characters.
     */
    private int parseCode(String code) {
        int retCode ;
        if(code.length() >= 3) {
            try {
                retCode = Integer.parseInt(code.substring(0,3));
                if(retCode == 100 || retCode == 200 ||retCode == 300 || retCode == 400|| retCode == 500|| retCode == 501) {
                    return retCode;
                }
                else {
                    return -1;
                }
            }
            catch( NumberFormatException e) {
                return -1;
            }
        }
        else {
            return -1;
        }
    }
}

/*
 * Runs a loop that takes commands from the global command pool and sends each through a shared
 * CommandSocket until shutdown is set.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.util.Command;

public class GeneralCommandChannelThread extends Thread {
    private volatile boolean isShutdown = false;
    private CommandSocket cmdSocket;

    public GeneralCommandChannelThread(){
    }

    public GeneralCommandChannelThread(CommandSocket sock) {
        cmdSocket = sock;
    }

    /**
     * Each send holds the socket's monitor, so it cannot interleave with other code locking the
     * same CommandSocket; a null command just leads to asking the pool again.
     */
    public void run() {
        while(!isShutdown) {
            Command cmd = GlobalInstance.getInstance().getCmdPool().getCmd();
            if(cmd != null) {
                synchronized(cmdSocket){
                    cmdSocket.sendCommand(cmd.getContent(),cmd.getArgs());
                }
            }
        }
        GlobalInstance.getInstance().getLogger().info("General command thread shutdowned ");
    }

    /**
     * Also sets the socket's flag, so a send stuck in reconnect retries returns and the loop can
     * see its own flag.
     */
    public void shutdownThread() {
        isShutdown = true;
        //同时让命令SOCKET通道停止重试
        cmdSocket.setShutdown(true);
    }
}

/*
 * Ordered integer states of a command channel; the order matters, since AlarmReceiveThread
 * compares a status against SYNCSTARTED with greater-than.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

public class CommandChannelStatus
{

	private CommandChannelStatus()
	{
	}

	protected static final int DISCONNECTED = 1;

	protected static final int CREATED = 2;

	protected static final int SYNCSTARTED = 3;

	protected static final int SYNCFINISHED = 4;

	protected static final int SENDSUCCESS = 5;

	protected static final int SENDFAILURE = 6;
}

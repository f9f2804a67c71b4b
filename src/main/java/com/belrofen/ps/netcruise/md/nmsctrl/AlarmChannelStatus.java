/*
 * Integer alarm channel states that AlarmReceiveThread stores and reports.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

public class AlarmChannelStatus
{

	private AlarmChannelStatus()
	{
	}

	protected static final int DISCONNECTED = 1;

	protected static final int CONNECTED = 2;
}

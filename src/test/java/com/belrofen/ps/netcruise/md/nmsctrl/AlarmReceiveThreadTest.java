/*
 * Plays the NMS side of the alarm channel with a bare socket on MD's listen port, then closes it;
 * MD is expected to report the connection and the disconnection as lines on the test's Netcool
 * socket.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import com.belrofen.ps.netcruise.md.MdHarness;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class AlarmReceiveThreadTest {
	private final MdHarness h;

	public AlarmReceiveThreadTest() throws Exception {
		h = new MdHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.close();
	}

	@Test
	public void alarmChannelClosedByTheNmsRaisesThe800Alarm() throws Exception {
		h.conf(true);
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		h.startMd();
		Socket nms = new Socket("127.0.0.1", h.listenPort);
		netcool.await("alarm channel connected|", 30);
		nms.close();
		netcool.await("alarm channel disconnected|", 30);
	}
}

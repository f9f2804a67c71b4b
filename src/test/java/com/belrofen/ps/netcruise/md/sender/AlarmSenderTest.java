/*
 * Runs AlarmSender in this JVM against a ServerSocket of the test as Netcool, with
 * send_cache_size=3. Alarms saved to the shared pool go out on the accepted connection; after the
 * test resets that connection, the next send fails and MD should send again the last three alarms
 * it wrote before the new one. The sender is shut down and the sockets and folder closed at the
 * end.
 */
package com.belrofen.ps.netcruise.md.sender;

import static org.junit.Assert.assertEquals;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.MdHarness;
import com.belrofen.ps.netcruise.md.buffer.AlarmPool;
import com.belrofen.ps.netcruise.md.util.Alarm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class AlarmSenderTest {

	private static void save(AlarmPool pool, String text) {
		Alarm a = new Alarm();
		a.setContent(text + "\r\n");
		pool.saveAlarm(a, 1);
	}

	private static String lines(Socket s, int count) throws Exception {
		s.setSoTimeout(30000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++) {
			text.append(in.readLine()).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void alarmsWrittenBeforeAFailedSendAreSentAgainInTheirOrder() throws Exception {
		MdHarness h = new MdHarness();
		h.mdSystemLines = "send_cache_size=3\n";
		ServerSocket netcool = new ServerSocket(h.netcoolPort);
		netcool.setSoTimeout(30000);
		GlobalInstance.getInstance().setCfgFilePath(h.conf(false).getPath());
		AlarmPool pool = GlobalInstance.getInstance().getAlarmPool();
		AlarmSender sender = GlobalInstance.getInstance().getAlarmSender();
		sender.start();
		// The sender connects on start, so accept returns before any alarm is saved.
		Socket first = netcool.accept();
		for (String text : new String[] {"a", "b", "c", "d"}) {
			save(pool, text);
		}
		assertEquals("a b c d", lines(first, 4));
		// Netcool resets the connection: the next send fails and the last three written go again.
		first.setSoLinger(true, 0);
		first.close();
		// The pause gives the reset time to reach MD before e is written.
		Thread.sleep(500);
		save(pool, "e");
		// Traced: after a, b, c and d are written, a cache of three holds b, c and d; with e added
		// on the new connection the lines are b c d e.
		assertEquals("b c d e", lines(netcool.accept(), 4));
		sender.shutdown(true);
		pool.wakeup();
		netcool.close();
		h.close();
	}
}

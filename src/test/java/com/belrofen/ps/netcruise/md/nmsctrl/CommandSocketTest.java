/*
 * Plays the NMS command side with a ServerSocket of the test on nmsPort, so it can send replies
 * the NMS stub does not. MD connects out to it, sends Sync once the test opens the alarm channel
 * and Time after that; the test answers each with 200 OK. Then one console command is answered
 * with 501, after which nothing may be sent again, and one is left without a reply, after which MD
 * is expected to reconnect and send Sync again. time_out=2 keeps that wait short.
 */
package com.belrofen.ps.netcruise.md.nmsctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belrofen.ps.netcruise.md.MdHarness;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;

/**
 * MD's command channel against an NMS of the test's that gives the replies the stand-in never
 * gives.
 */
public class CommandSocketTest {
	private final MdHarness h;
	private ServerSocket nms;

	public CommandSocketTest() throws Exception {
		h = new MdHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.close();
		nms.close();
	}

	private static BufferedReader reader(Socket s) throws Exception {
		s.setSoTimeout(30000);
		return new BufferedReader(new InputStreamReader(s.getInputStream()));
	}

	private static void reply(Socket s, String line) throws Exception {
		Writer out = new OutputStreamWriter(s.getOutputStream());
		out.write(line + "\r\n");
		out.flush();
	}

	@Test
	public void a501ReplyEndsACommandAndAfterAPlainSyncAMissingReplyTimesOut() throws Exception {
		h.mdSystemLines = "time_out=2\n";
		h.conf(true);
		nms = new ServerSocket(h.nmsPort);
		// The 30 s timeout makes accept fail instead of hanging if MD never connects.
		nms.setSoTimeout(30000);
		h.startMd();
		Socket command = nms.accept();
		BufferedReader in = reader(command);
		// MD sends its Sync once the alarm channel is up.
		Socket alarms = new Socket("127.0.0.1", h.listenPort);
		assertEquals("Sync ", in.readLine());
		reply(command, "200 OK");
		assertEquals("Time ", in.readLine());
		reply(command, "200 OK");

		MdHarness.Console console = h.console();
		console.ask("$probe 1");
		assertEquals("probe 1", in.readLine());
		reply(command, "501");
		// Reading with a 3 s timeout: a SocketTimeoutException is the pass, any line read is a
		// resend and fails.
		command.setSoTimeout(3000);
		try {
			fail("sent again: " + in.readLine());
		} catch (SocketTimeoutException e) {
		}

		// No reply: after time_out seconds MD reconnects and syncs again.
		console.ask("$probe 2");
		assertEquals("probe 2", in.readLine());
		// A new accept shows MD opened a fresh command connection after the 2 s time_out.
		assertEquals("Sync ", reader(nms.accept()).readLine());
		alarms.close();
	}
}

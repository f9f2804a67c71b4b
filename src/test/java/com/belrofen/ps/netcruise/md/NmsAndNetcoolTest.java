/*
 * Drives alarms and commands through MD end to end: the NMS stub and MD run as child processes and
 * the test's Netcool sockets collect what MD sends. Alarms typed into the stub should reach
 * Netcool as "TRANS|text|" lines, TRANS being the specialty of the NMS1 section. Other tests cover
 * alarms held before MD started, commands typed on the console, the stub dying and coming back,
 * the saved last alarm time, alarms saved while Netcool is away and the TEST mode copy. Netcool
 * sockets are opened before MD where a test needs MD's channel lines.
 */
package com.belrofen.ps.netcruise.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * MD's NMS and Netcool jobs end to end: MD and the NMS stand-in as child processes, a socket of
 * the test as Netcool.
 */
public class NmsAndNetcoolTest {
	private final MdHarness h;

	public NmsAndNetcoolTest() throws Exception {
		h = new MdHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.close();
	}

	/** Starts the stand-in and MD, and waits until MD has synced with it. */
	private MdHarness.Proc startSynced(MdHarness.Proc stub) throws Exception {
		// conf.ini is written here, so a test that changes runMode must do so before calling this.
		h.conf(true);
		MdHarness.Proc md = h.startMd();
		// The stub prints "received: Sync" once MD's Sync reaches it, so alarms typed after this
		// point are not lost to a race with the start.
		stub.await("received: Sync", 30);
		return md;
	}

	@Test
	public void typedAlarmReachesNetcoolAndTheAlarmLog() throws Exception {
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		MdHarness.Proc stub = h.startStub();
		startSynced(stub);
		netcool.await("command channel connected|", 30);
		netcool.await("alarm channel connected|", 30);
		stub.type("link down");
		netcool.await("TRANS|link down|", 30);
		File[] logs = h.file("log").listFiles();
		// Exactly one log file is expected, named by eight digits and .log.
		assertTrue(logs.length == 1 && logs[0].getName().matches("\\d{8}\\.log"));
		assertTrue(MdHarness.read(logs[0]).contains("TRANS|link down|"));
	}

	@Test
	public void alarmsHeldBeforeMdStartedComeThroughSync() throws Exception {
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		MdHarness.Proc stub = h.startStub();
		stub.type("held before start");
		// Waiting for the stub's own echo makes sure it holds the alarm before MD exists.
		stub.await("held before start", 30);
		startSynced(stub);
		netcool.await("TRANS|held before start|", 30);
	}

	@Test
	public void consoleCommandReachesTheNms() throws Exception {
		MdHarness.Proc stub = h.startStub();
		startSynced(stub);
		h.console().ask("$reset board 3");
		stub.await("received: reset board 3", 30);
	}

	@Test
	public void commandChannelReconnectsWhenTheNmsComesBack() throws Exception {
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		MdHarness.Proc stub = h.startStub();
		startSynced(stub);
		netcool.await("alarm channel connected|", 30);
		// Killing the stub closes both of MD's channels to it.
		stub.process.destroyForcibly().waitFor();
		netcool.await("alarm channel disconnected|", 30);
		// Clearing the buffer keeps the awaits below from matching the lines of the first
		// connection.
		netcool.received.setLength(0);
		h.console().ask("$only-once 42");
		stub = h.startStub();
		// MD finds the NMS gone when a command gets no reply, at the latest with its next Time.
		stub.await("received: Sync", 90);
		netcool.await("command channel connected|", 30);
		netcool.await("alarm channel connected|", 30);
		stub.await("received: only-once 42", 30);
		stub.type("after restart");
		netcool.await("TRANS|after restart|", 30);
		// Splitting around the text gives two parts only if the command was received exactly once.
		assertEquals(stub.output(), 2, stub.output().split("received: only-once 42").length);
	}

	@Test
	public void lastAlarmTimeIsSavedAndSentWithTheNextSync() throws Exception {
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		MdHarness.Proc stub = h.startStub();
		MdHarness.Proc md = startSynced(stub);
		// MD sends Time once its Sync has finished; only then does an alarm move the sync time.
		stub.await("received: Time", 30);
		stub.type("last one");
		netcool.await("TRANS|last one|", 30);
		h.console().ask("shutdown");
		assertTrue(md.exited(30));
		// The file takes its name from the NMS section, here NMS1.
		String time = MdHarness.read(h.file("NMS1LastAlarmTime.var"));
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The stub is still running, so the new MD syncs with it and should send the saved time
		// with Sync.
		h.startMd();
		stub.await("received: Sync " + time, 30);
	}

	@Test
	public void alarmsNetcoolMissedAreSavedAndSentAfterTheNextStart() throws Exception {
		MdHarness.Proc stub = h.startStub();
		// No Netcool socket is open yet, so the alarm cannot be sent and is still held when
		// shutdown runs.
		MdHarness.Proc md = startSynced(stub);
		stub.type("unsent");
		md.await("Receive alarm =unsent", 30);
		h.console().ask("shutdown");
		assertTrue(md.exited(30));
		assertTrue(MdHarness.read(h.file("alarm.dat")).contains("TRANS|unsent|"));
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		h.startMd();
		netcool.await("TRANS|unsent|", 30);
	}

	@Test
	public void poolGoesToFileModeWhileNetcoolStaysAway() throws Exception {
		MdHarness.Proc stub = h.startStub();
		startSynced(stub);
		MdHarness.Console console = h.console();
		// The retry interval reaches 32 s after 2 + 4 + 8 + 16 s.
		String status = "";
		// Polls once a second for up to 60 s, long enough for the 30 s the comment above adds up.
		for (int i = 0; i < 60 && !status.contains("file has alarms: true"); i++) {
			Thread.sleep(1000);
			status = console.ask("status");
		}
		stub.type("while away");
		stub.await("while away", 30);
		Thread.sleep(1000);
		status = console.ask("status");
		assertTrue(status, status.contains("file has alarms: true") && status.contains("alarm count in pool: 0"));
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		// The longer wait allows for a retry that may be up to 32 s away.
		netcool.await("command channel connected|", 60);
		netcool.await("TRANS|while away|", 30);
	}

	@Test
	public void testModeCopiesAlarmsToTheTestAddress() throws Exception {
		// Only a run with TEST mode sends a copy of each alarm to testPort as well.
		h.runMode = "TEST";
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		MdHarness.Netcool test = h.netcool(h.testPort);
		MdHarness.Proc stub = h.startStub();
		startSynced(stub);
		stub.type("copied");
		netcool.await("TRANS|copied|", 30);
		test.await("TRANS|copied|", 30);
	}
}

/*
 * Tests the console's password, the passwd command and reboot against MD run as a child process.
 * startWithPassword writes the passwd file, with no line end, before conf.ini and the start, since
 * MD reads it at start. Each test has its own harness, and tearDown kills what it started.
 */
package com.belrofen.ps.netcruise.md.cmdchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrofen.ps.netcruise.md.MdHarness;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The console's password check, `passwd` and `reboot`, through MD run as a child process.
 */
public class CmdListenerTest {
	private final MdHarness h;

	public CmdListenerTest() throws Exception {
		h = new MdHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.close();
	}

	private void startWithPassword(String password) throws Exception {
		Files.write(h.file("passwd").toPath(), password.getBytes());
		h.conf(true);
		h.startMd();
	}

	@Test
	public void wrongPasswordEndsTheSession() throws Exception {
		startWithPassword("secret");
		MdHarness.Console wrong = h.console("guess");
		assertTrue(wrong.greeting.contains("Wrong password!"));
		// An empty answer means MD closed the connection after the wrong password, before any
		// prompt.
		assertEquals("", wrong.ask("test"));
		MdHarness.Console right = h.console("secret");
		assertTrue(right.greeting.contains("OK!"));
		assertTrue(right.ask("test").contains("MD is working."));
	}

	@Test
	public void passwdChangesThePassword() throws Exception {
		startWithPassword("secret");
		MdHarness.Console c = h.console("secret");
		// The command and its answers go in one write; ask returns everything MD says up to the
		// next >> prompt, the dialog's own questions included.
		assertTrue(c.ask("passwd\r\nguess").contains("Password error."));
		assertTrue(c.ask("passwd\r\nsecret\r\nnew1\r\nnew2").contains("Passwords doesn't match! Change password failed."));
		// A failed change leaves the file as it was.
		assertEquals("secret", MdHarness.read(h.file("passwd")));
		assertTrue(c.ask("passwd\r\nsecret\r\nnew1\r\nnew1").contains("Passwords changed successfully."));
		assertEquals("new1", MdHarness.read(h.file("passwd")));
	}

	@Test
	public void rebootRestartsTheCore() throws Exception {
		// The stub runs before MD so that both starts, before and after the reboot, sync with it.
		MdHarness.Proc stub = h.startStub();
		h.conf(true);
		h.startMd();
		stub.await("received: Sync", 30);
		MdHarness.Console c = h.console();
		String reboot = c.ask("reboot");
		assertTrue(reboot, reboot.contains("MD is restarting...") && reboot.contains("MD restarted."));
		assertTrue(c.ask("status").contains("running mode: NORMAL"));
		// Waits up to 30 s, in 100 ms steps, for a second Sync; three parts from the split mean
		// two Syncs.
		for (int i = 0; i < 300 && stub.output().split("received: Sync").length < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(3, stub.output().split("received: Sync").length);
		// Netcool is opened only now, so every channel alarm from both starts has waited in the
		// pool.
		MdHarness.Netcool netcool = h.netcool(h.netcoolPort);
		stub.type("after reboot");
		netcool.await("TRANS|after reboot|", 30);
		// The first start's channel alarms waited in the pool at the reboot: each is sent once.
		assertEquals(netcool.received.toString(), 3, netcool.received.toString().split("command channel connected").length);
	}
}

/*
 * Runs MD as a child process through MdHarness and talks to it on its console port. One test
 * checks the console's answers, one a conf.ini with no NMS section, and one that a command queued
 * for the NMS survives a reboot, a shutdown and a second start. Each test gets its own harness, so
 * its own ports and folder, and tearDown kills every process it started.
 */
package com.belrofen.ps.netcruise.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * MD started as its users start it: the console, a rejected conf.ini, and the command pool kept
 * across a restart.
 */
public class MDCtrlTest {
	private final MdHarness h;

	public MDCtrlTest() throws Exception {
		h = new MdHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.close();
	}

	@Test
	public void consoleAnswersItsCommands() throws Exception {
		// The NMS section is needed here, since a conf.ini without one makes MD exit.
		h.conf(true);
		h.startMd();
		MdHarness.Console c = h.console();
		assertTrue(c.ask("test").contains("MD is working."));
		String status = c.ask("status");
		assertTrue(status, status.contains("running mode: NORMAL") && status.contains("file has alarms: false")
			&& status.contains("alarm count in pool: 0") && status.contains("alarm count in cache: 0"));
		assertTrue(c.ask("hello").contains("Error Command for MD!"));
		assertTrue(c.ask("shutdown x").contains("Arguments error."));
		// An empty answer means the read hit the end of the stream before any prompt, that is MD
		// closed the session; the next console shows only that session ended.
		assertEquals("", c.ask("logout"));
		c.close();
		assertTrue(h.console().ask("test").contains("MD is working."));
	}

	@Test
	public void confWithoutNmsIsRejected() throws Exception {
		h.conf(false);
		// startMdProcess does not wait for the console, so the test can watch the process end and
		// read its output.
		MdHarness.Proc md = h.startMdProcess();
		assertTrue(md.exited(30));
		assertTrue(md.output(), md.output().contains("**Need NMS!"));
	}

	@Test
	public void pooledCommandIsSavedOnShutdownAndLoadedAtNextStart() throws Exception {
		h.conf(true);
		MdHarness.Proc md = h.startMd();
		MdHarness.Console c = h.console();
		// The $ prefix queues the rest as a command for the NMS; no NMS stub is running, so it
		// stays in the pool.
		c.ask("$reset board 3");
		// The reboot saves the pool too: the command is still written once.
		c.ask("reboot");
		c.ask("shutdown");
		assertTrue(md.exited(30));
		assertEquals("reset board 3\r\n", MdHarness.read(h.file("command.dat")));

		md = h.startMd();
		// Loading at start empties command.dat, and the shutdown writes the still-pending command
		// back.
		assertEquals("", MdHarness.read(h.file("command.dat")));
		h.console().ask("shutdown");
		assertTrue(md.exited(30));
		assertEquals("reset board 3\r\n", MdHarness.read(h.file("command.dat")));
	}
}

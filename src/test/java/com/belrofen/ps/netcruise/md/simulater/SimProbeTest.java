/*
 * Starts SimProbe as a child process in the harness folder, sends it one alarm line on each of two
 * connections to port 7654 and expects the second printed with its count and both lines saved to
 * result.txt in that folder.
 */
package com.belrofen.ps.netcruise.md.simulater;

import static org.junit.Assert.assertEquals;

import com.belrofen.ps.netcruise.md.MdHarness;

import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class SimProbeTest {
	private final MdHarness h;

	public SimProbeTest() throws Exception {
		h = new MdHarness();
	}

	@After
	public void tearDown() throws Exception {
		h.close();
	}

	@Test
	public void secondConnectionIsPrintedAndSaved() throws Exception {
		// The working folder is the harness folder, which is where result.txt is read from.
		MdHarness.Proc probe = h.start(MdHarness.JAVA, "-cp", System.getProperty("java.class.path"), SimProbe.class.getName());
		probe.await("listen connect", 30);
		for (String alarm : new String[] {"first|1", "second|2"}) {
			// Port 7654 is fixed in this test, not one from freePort.
			Socket s = new Socket("127.0.0.1", 7654);
			OutputStream out = s.getOutputStream();
			out.write((alarm + "\r\n").getBytes());
			out.flush();
			s.close();
		}
		probe.await("2: second|2", 30);
		assertEquals("first|1\r\nsecond|2\r\n", MdHarness.read(h.file("result.txt")));
	}
}

/*
 * Checks how Configer turns conf.ini text into values: number fallbacks, the TEST run mode, the
 * NMS sections and the saved sync time. Every test goes through load, which rewrites one temporary
 * ini file, points the JVM's single GlobalInstance at it and reloads its Configer. Because that
 * Configer is shared and only reread on reload, each load must finish before the getters are read,
 * and a later load replaces what an earlier one set.
 */
package com.belrofen.ps.netcruise.md;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigerTest {

	/** Writes conf.ini and has the one Configer of this JVM read it. */
	private static Configer load(String text) throws Exception {
		// The same file name is used on every call, so each load overwrites the text of the one
		// before.
		File conf = new File(System.getProperty("java.io.tmpdir"), "md-configer-test.ini");
		conf.deleteOnExit();
		Files.write(conf.toPath(), text.getBytes());
		GlobalInstance.getInstance().setCfgFilePath(conf.getPath());
		Configer configer = GlobalInstance.getInstance().getConfiger();
		// The reload is what lets a second load in the same test see new text, since getConfiger
		// hands back the same object each time.
		configer.config.reload();
		return configer;
	}

	@Test
	public void numbersFallBackToTheDefaultOrZero() throws Exception {
		// Here 65536 is above the port range, x is not a number and 0 is kept as 0, so every port
		// reads 0, while the absent time_out gives 10.
		Configer c = load("[MDSystem]\ncontrol_port=65536\nlisten_NMS_port=x\n[Netcool]\nNetcool_port=0\n");
		assertEquals(10, c.getTimeOut());
		assertEquals(0, c.getControlPort());
		assertEquals(0, c.getListenNMSPort());
		assertEquals(0, c.getNetcoolPort());
		// The bounds: 65535 and 1 are accepted as ports, and a negative time_out reads as 0.
		c = load("[MDSystem]\ncontrol_port=65535\nlisten_NMS_port=1\ntime_out=-1\n");
		assertEquals(65535, c.getControlPort());
		assertEquals(1, c.getListenNMSPort());
		assertEquals(0, c.getTimeOut());
	}

	@Test
	public void testModeNeedsTheTestAddressPortAndCacheSize() throws Exception {
		String test = "[MDSystem]\nrun_mode=TEST\ntest_send_cache_size=5\n[Netcool]\ntest_address=127.0.0.1\ntest_port=17654\n";
		assertEquals("TEST", load(test).checkRunMode());
		// Each case removes or breaks one of the three TEST values, which is enough to fall back
		// to NORMAL: no address, a port of 70000, or a cache size of 0.
		assertEquals("NORMAL", load(test.replace("test_address=127.0.0.1", "")).checkRunMode());
		assertEquals("NORMAL", load(test.replace("test_port=17654", "test_port=70000")).checkRunMode());
		assertEquals("NORMAL", load(test.replace("test_send_cache_size=5", "test_send_cache_size=0")).checkRunMode());
	}

	@Test
	public void nmsSectionsAndTheirInfo() throws Exception {
		Configer c = load("[MDSystem]\n[A]\naddress=127.0.0.1\nremote_port=9001\nlocal_port=0\n[Netcool]\n"
			+ "[B]\naddress=127.0.0\nremote_port=x\nlocal_port=65536\n");
		// Every section other than MDSystem and Netcool counts as an NMS, in file order; B's three
		// values are all unusable, so each reads null.
		assertArrayEquals(new String[] {"A", "B"}, c.getNMSList());
		assertEquals("127.0.0.1", c.getNMSInfo("A", "address"));
		assertEquals("9001", c.getNMSInfo("A", "remote_port"));
		assertNull(c.getNMSInfo("A", "local_port"));
		assertNull(c.getNMSInfo("B", "address"));
		assertNull(c.getNMSInfo("B", "remote_port"));
		assertNull(c.getNMSInfo("B", "local_port"));
		// With no NMS section the list is null, not an empty array.
		assertNull(load("[MDSystem]\n[Netcool]\n").getNMSList());
	}

	@Test
	public void syncTimeIsSavedBesideTheAlarmFileAndReadWithoutKeepingItOpen() throws Exception {
		MdHarness h = new MdHarness();
		Configer c = load("[MDSystem]\nalarm_file=" + h.file("alarm.dat") + "\n");
		c.setNMSSyncTimeAndSave("N", "2026-01-02 03:04:05");
		// Counting /proc/self/fd works only where that folder exists, as on Linux; fewer than 10
		// new descriptors after 50 reads means each read closes its file.
		File fds = new File("/proc/self/fd");
		int open = fds.list().length;
		for (int i = 0; i < 50; i++) {
			assertEquals("2026-01-02 03:04:05", c.getNMSSyncTime("N"));
		}
		assertTrue(fds.list().length < open + 10);
		h.close();
	}
}

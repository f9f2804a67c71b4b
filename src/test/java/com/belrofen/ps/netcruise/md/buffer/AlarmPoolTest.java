/*
 * Exercises the shared AlarmPool in this JVM rather than in a child process. The class sets the
 * config path once before any test asks GlobalInstance for the pool, so the pool uses this
 * harness's alarm.dat; conf(false) is enough as no MD process is started. The test then checks how
 * the second argument of saveAlarm and the pool's mode decide where an alarm goes and in what
 * order getAlarms hands it back.
 */
package com.belrofen.ps.netcruise.md.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrofen.ps.netcruise.md.GlobalInstance;
import com.belrofen.ps.netcruise.md.MdHarness;
import com.belrofen.ps.netcruise.md.util.Alarm;

import java.io.File;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlarmPoolTest {
	private static MdHarness h;
	private static File alarmFile;

	@BeforeClass
	public static void configure() throws Exception {
		h = new MdHarness();
		alarmFile = h.file("alarm.dat");
		GlobalInstance.getInstance().setCfgFilePath(h.conf(false).getPath());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		h.close();
	}

	private static Alarm alarm(String text) {
		Alarm a = new Alarm();
		// Alarms carry a line end like those MD receives; texts trims it off again.
		a.setContent(text + "\r\n");
		return a;
	}

	private static String texts(LinkedList alarms) {
		StringBuilder s = new StringBuilder();
		for (Object a : alarms) {
			s.append(((Alarm) a).getContent().trim()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void fileModeAndTheOrderOfTheQueues() throws Exception {
		AlarmPool pool = GlobalInstance.getInstance().getAlarmPool();
		// In mode 2 both alarms go to the file, which is why size is 0 and fileHasAlm is true.
		pool.setMode(2);
		pool.saveAlarm(alarm("f1"), 1);
		pool.saveAlarm(alarm("f2"), 2);
		assertEquals(0, pool.size());
		assertTrue(pool.fileHasAlm());
		pool.setMode(1);
		pool.saveAlarm(alarm("q1"), 2);
		pool.saveAlarm(alarm("q0"), 1);
		// Order traced: q0, saved with 1, comes first; then the file's f1 and f2 as one batch;
		// then q1, saved with 2.
		assertEquals("q0", texts(pool.getAlarms()));
		assertEquals("f1 f2", texts(pool.getAlarms()));
		assertEquals("q1", texts(pool.getAlarms()));
		pool.saveAlarm(alarm("t2"), 3);
		assertEquals("t2", texts(pool.getAlarms()));
		LinkedList batch = new LinkedList();
		batch.add(alarm("b2"));
		pool.saveAlarms(batch, 3);
		assertEquals("b2", texts(pool.getAlarms()));

		pool.saveAlarm(alarm("s1"), 2);
		pool.saveAlarm(alarm("s0"), 1);
		// savePool writes the queues in the same order, s0 before s1, which a fresh AlarmFile on
		// the same path reads back.
		pool.savePool();
		assertEquals("s0 s1", texts(new AlarmFile(alarmFile.getPath()).loadAlarms(-1)));
	}
}

package com.belrofen.ps.netcruise.md.util;

import static org.junit.Assert.assertTrue;

import com.belrofen.ps.netcruise.md.MdHarness;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class LogFileUtilTest {

	@Test
	public void recordsAreAppendedInTheirLayout() throws Exception {
		MdHarness h = new MdHarness();
		File dir = h.file("log");
		long before = System.currentTimeMillis() / 1000;
		new LogFileUtil().appendLog(dir.getPath(), "A|1\r\n", "UTF-8");
		new LogFileUtil().appendLog(dir.getPath(), "B|2\r\n", "UTF-8");
		long after = System.currentTimeMillis() / 1000;
		File log = new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		String text = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
		Matcher m = Pattern.compile("\u00be([0-9a-f]{8})00\r\nA\\|1\r\n\u0000\u00be([0-9a-f]{8})00\r\nB\\|2\r\n\u0000").matcher(text);
		assertTrue(text, m.matches());
		long seconds = Long.parseLong(m.group(1), 16);
		assertTrue(seconds >= before && seconds <= after);
		h.close();
	}
}

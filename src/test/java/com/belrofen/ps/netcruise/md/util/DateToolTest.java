/*
 * Checks that getTimeDiffer gives a time's age in milliseconds, and 0 for text it cannot parse.
 */
package com.belrofen.ps.netcruise.md.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateToolTest {

	@Test
	public void timeDifferIsTheAgeInMillisecondsOrZero() {
		long differ = DateTool.getTimeDiffer(DateTool.getTimebefore(120000));
		// A time 120000 ms back should read between 119000 and 122000, leaving room for a slow
		// run.
		assertTrue("" + differ, differ > 119000 && differ < 122000);
		assertEquals(0, DateTool.getTimeDiffer("not a time"));
	}
}

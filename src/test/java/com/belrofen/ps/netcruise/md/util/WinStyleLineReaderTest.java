/*
 * Checks that WinStyleLineReader ends a line only at a CR LF pair, keeps that pair in the returned
 * text, and keeps returning null once no terminated line remains.
 */
package com.belrofen.ps.netcruise.md.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class WinStyleLineReaderTest {

	@Test
	public void onlyCrLfEndsALineAndStaysInIt() throws Exception {
		WinStyleLineReader r = new WinStyleLineReader(new StringReader("a\r\n\r\nb\rc\nd\r\ne\r\r\ntail"));
		assertEquals("a\r\n", r.readLine());
		assertEquals("\r\n", r.readLine());
		// A lone CR or a lone LF is ordinary text and does not end the line.
		assertEquals("b\rc\nd\r\n", r.readLine());
		assertEquals("e\r\r\n", r.readLine());
		// The unterminated "tail" is never returned as a line.
		assertNull(r.readLine());
		assertNull(r.readLine());
	}
}

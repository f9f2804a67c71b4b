/*
 * Checks ExProperties, which reads an ini file by section. getProperty only looks inside the named
 * section and gives the default for an absent section, an absent key or an empty value;
 * setProperty only changes keys that already exist. A save and load keeps the lines, blank ones
 * included, and a save to a path that cannot be written goes to a file named with a stamp beside
 * the file that was loaded.
 */
package com.belrofen.ps.netcruise.md.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrofen.ps.netcruise.md.MdHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExPropertiesTest {

	private static ExProperties load(String text) throws Exception {
		File f = File.createTempFile("md-", ".ini");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes());
		ExProperties p = new ExProperties();
		p.load(f.getPath());
		return p;
	}

	@Test
	public void getPropertyLooksOnlyInsideTheSection() throws Exception {
		ExProperties p = load("[A]\nk=1\nempty=\n[B]\nj=2\n");
		assertEquals("1", p.getProperty("A", "k", "d"));
		assertEquals("2", p.getProperty("B", "j", "d"));
		assertEquals("d", p.getProperty("A", "j", "d"));
		assertEquals("d", p.getProperty("B", "k", "d"));
		assertEquals("d", p.getProperty("C", "k", "d"));
		// An empty value counts as absent: the default comes back.
		assertEquals("d", p.getProperty("A", "empty", "d"));
	}

	@Test
	public void setPropertyChangesOnlyAnExistingKey() throws Exception {
		ExProperties p = load("[A]\nk=1\n[B]\nj=2\n");
		assertTrue(p.setProperty("A", "k", "9"));
		assertEquals("9", p.getProperty("A", "k", "d"));
		// A key of another section is not added; setProperty returns false and B keeps 2.
		assertFalse(p.setProperty("A", "j", "9"));
		assertFalse(p.setProperty("B", "k", "9"));
		assertFalse(p.setProperty("C", "k", "9"));
		assertEquals("2", p.getProperty("B", "j", "d"));
	}

	@Test
	public void saveThenLoadGivesTheSameLines() throws Exception {
		ExProperties p = load("[A]\nk=1\n\n[B]\nj=2\n");
		p.setProperty("B", "j", "3");
		File f = File.createTempFile("md-", ".ini");
		f.deleteOnExit();
		p.save(f.getPath());
		ExProperties q = new ExProperties();
		q.load(f.getPath());
		// Compares the two objects line by line, the blank line between the sections included.
		for (int i = 0; i < 6; i++) {
			assertEquals(p.getLine(i), q.getLine(i));
		}
		assertEquals("3", q.getProperty("B", "j", "d"));
	}

	@Test
	public void aFailedSaveGoesToAStampedFileBesideTheLoadedOne() throws Exception {
		MdHarness h = new MdHarness();
		File f = h.file("conf.ini");
		Files.write(f.toPath(), "[A]\nk=1\n".getBytes());
		ExProperties p = new ExProperties();
		p.load(f.getPath());
		p.setProperty("A", "k", "2");
		// The folder in this path was never created, so the save cannot go there.
		p.save(h.file("missing/conf.ini").getPath());
		File[] saved = h.dir.listFiles();
		// Two files in the folder: the loaded conf.ini and the stamped copy of the save.
		assertEquals(2, saved.length);
		File stamped = saved[0].equals(f) ? saved[1] : saved[0];
		// The stamp is made of digits and dashes, followed by _ and the loaded file's name.
		assertTrue(stamped.getName(), stamped.getName().matches("[0-9-]+_conf\\.ini"));
		p.reload();
		assertEquals("2", p.getProperty("A", "k", "d"));
		h.close();
	}
}

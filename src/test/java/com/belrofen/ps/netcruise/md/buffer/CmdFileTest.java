/*
 * Checks that CmdFile saves commands with their arguments and that loadAllCmds gives them back
 * once.
 */
package com.belrofen.ps.netcruise.md.buffer;

import static org.junit.Assert.assertEquals;

import com.belrofen.ps.netcruise.md.util.Command;

import java.io.File;
import java.util.LinkedList;

import org.junit.Test;

public class CmdFileTest {

	@Test
	public void savedCommandsLoadBackOnceWithTheirArgs() throws Exception {
		File f = File.createTempFile("md-", ".dat");
		f.deleteOnExit();
		LinkedList cmds = new LinkedList();
		cmds.add(new Command("reset", "board 3"));
		cmds.add(new Command("ping", ""));
		new CmdFile(f.getPath()).saveCmds(cmds);
		LinkedList loaded = new CmdFile(f.getPath()).loadAllCmds();
		assertEquals(2, loaded.size());
		assertEquals("reset", ((Command) loaded.get(0)).getContent());
		assertEquals("board 3", ((Command) loaded.get(0)).getArgs());
		assertEquals("ping", ((Command) loaded.get(1)).getContent());
		// An empty argument comes back as an empty string, not null.
		assertEquals("", ((Command) loaded.get(1)).getArgs());
		// Loading leaves the file at zero bytes, so a second load would find no commands.
		assertEquals(0, f.length());
	}
}

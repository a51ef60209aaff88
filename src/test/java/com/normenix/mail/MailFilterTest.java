package com.normenix.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Writes rule files where MailFilter looks first (the classpath) and removes them afterwards. */
public class MailFilterTest {

	private File dir;

	private void write(String name, String text) throws Exception {
		try (FileWriter w = new FileWriter(new File(dir, name))) {
			w.write(text);
		}
	}

	@Before
	public void writeRules() throws Exception {
		// The root of the test classpath, where MailFilter looks first; the rules go into its
		// mailfilter directory.
		dir = new File(new File(getClass().getResource("/").toURI()), "mailfilter");
		dir.mkdirs();
		write("from.txt", "# comment\n// comment too\n+boss@example.com\nspam.example.com\n");
		write("hosts.txt", "mx.example.com\n");
		// A limit of 10: a body of 10 bytes passes and 11 bytes fail, as the last checks show.
		write("size.txt", "10\n");
		write("received.txt", "badrelay\n");
		// Drops the cached filter so that getFilter reads the files just written.
		MailFilter.invalidate();
	}

	@After
	public void removeRules() {
		File[] files = dir.listFiles();
		// listFiles gives null once dir is gone, which happens when the test has already called
		// removeRules before @After calls it again.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		dir.delete();
		MailFilter.invalidate();
	}

	@Test
	public void acceptsAndRefusesByTheRules() {
		MailFilter f = MailFilter.getFilter();
		// refuse list (allow == false)
		assertFalse(f.checkFrom("joe@spam.example.com", false));
		assertTrue(f.checkFrom("ann@example.com", false));
		// allow list (allow == true): a match is reported as false
		assertFalse(f.checkFrom("boss@example.com", true));
		// comment lines are no rules
		assertTrue(f.checkFrom("# comment", false));
		// no subject rules: everything passes
		assertTrue(f.checkSubject("anything", false));

		assertTrue(f.isHostAllowed(new String[] {"from mx.example.com by x"}));
		assertFalse(f.isHostAllowed(new String[] {"from other.org"}));
		// Missing Received headers count as not allowed, not as passing.
		assertFalse(f.isHostAllowed(null));

		assertTrue(f.checkReceived(new String[] {"from mx.example.com"}, false));
		assertFalse(f.checkReceived(new String[] {"from mx", "via badrelay"}, false));
		assertFalse(f.checkReceived(null, false));

		assertTrue(f.checkMessageSize(new byte[10]));
		assertFalse(f.checkMessageSize(new byte[11]));
	}

	@Test
	public void withoutRuleFileTheRulesAreGone() {
		// Removes the files before the reload, so the from rules are read from nothing.
		removeRules();
		// (a reload keeps the host list and the size limit it had: init only sets them when their file is there)
		assertTrue(MailFilter.getFilter().checkFrom("joe@spam.example.com", false));
	}
}

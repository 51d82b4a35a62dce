/*
 * Drives the helper's per-file hooks on jars written into the temporary install folder, then
 * checks the files on disk and the autoupgrade log. Each test relies on InstallFolderTest having
 * made lib/ and agent/logs/ and built helper on that folder. The merge tests must call
 * filePreProcessing before overwriting the jar, because filePostProcessing reads the saved copy
 * that call leaves behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

/** filePreProcessing saves lib/eg_agent.jar, filePostProcessing merges it, and both log. */
public class AgentJarTest extends InstallFolderTest
{
	@Test
	public void savesTheAgentJarAndNothingElse() throws Exception
	{
		writeJar("lib/eg_agent.jar", "Old", "a.txt", "old");
		// Any name other than lib/eg_agent.jar must leave no copies, so both backup names are
		// checked as absent before the real call.
		helper.filePreProcessing("lib/other.jar");
		assertFalse(file("lib/eg_agent_old.jar").exists());
		assertFalse(file("lib/eg_agent_ega_win2012_716_1I").exists());

		helper.filePreProcessing("lib/eg_agent.jar");
		byte[] jar = bytes("lib/eg_agent.jar");
		// Pre-processing makes two byte-identical copies: eg_agent_old.jar, which
		// filePostProcessing later consumes, and one named after the helper class.
		assertArrayEquals(jar, bytes("lib/eg_agent_old.jar"));
		assertArrayEquals(jar, bytes("lib/eg_agent_ega_win2012_716_1I"));
	}

	@Test
	public void mergesTheSavedJarIntoTheNewOne() throws Exception
	{
		// shared.txt is in both jars so the test can see which side wins on a clash.
		writeJar("lib/eg_agent.jar", "Old", "a.txt", "old", "shared.txt", "old");
		helper.filePreProcessing("lib/eg_agent.jar");
		writeJar("lib/eg_agent.jar", "New", "b.txt", "new", "shared.txt", "new");
		helper.filePostProcessing("lib/eg_agent.jar");

		JarFile jar = new JarFile(file("lib/eg_agent.jar"));
		// Four entries are the manifest plus a.txt from the old jar and b.txt and shared.txt from
		// the new one; a duplicated shared.txt would raise the count.
		assertEquals(4, Collections.list(jar.entries()).size());
		assertEquals("old", entry(jar, "a.txt"));
		assertEquals("new", entry(jar, "b.txt"));
		assertEquals("new", entry(jar, "shared.txt"));
		// Main-Class comes from the old jar, so the merge keeps the saved manifest rather than the
		// new one.
		assertEquals("Old", jar.getManifest().getMainAttributes().get(Attributes.Name.MAIN_CLASS));
		jar.close();
		assertFalse(file("lib/eg_agent_old.jar").exists());
	}

	@Test
	public void mergeWithoutTheSavedJarLeavesTheJarAlone() throws Exception
	{
		writeJar("lib/eg_agent.jar", "New", "b.txt", "new");
		byte[] jar = bytes("lib/eg_agent.jar");
		helper.filePostProcessing("lib/eg_agent.jar");
		assertArrayEquals(jar, bytes("lib/eg_agent.jar"));
		assertTrue(log().contains("eg_agent_old.jar does not exist"));
	}

	@Test
	public void logIsAppendedAndRolledAtAMillionBytes() throws Exception
	{
		helper.filePostProcessing("lib/eg_agent.jar");
		helper.filePostProcessing("lib/eg_agent.jar");
		// Each call with no saved jar appends one line, so two calls give two lines and not one
		// overwritten line.
		assertEquals(2, log().split("\n").length);

		char[] full = new char[1000000];
		Arrays.fill(full, 'x');
		// A log of exactly 1,000,000 bytes sits at the limit: the next write moves it unchanged to
		// autoupgrade.log.1 and starts a fresh log holding only the new line.
		write("agent/logs/autoupgrade.log", new String(full));
		helper.filePostProcessing("lib/eg_agent.jar");
		assertEquals(1000000, file("agent/logs/autoupgrade.log.1").length());
		assertEquals(1, log().split("\n").length);
		assertTrue(log().contains("eg_agent_old.jar does not exist"));
	}

	private static String entry(JarFile jar, String name) throws Exception
	{
		InputStream in = jar.getInputStream(jar.getEntry(name));
		// The \A delimiter matches only at the start of input, so next() returns the whole entry
		// as one token; an empty entry would throw NoSuchElementException.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return text;
	}
}

/*
 * Exercises helper methods that the install hooks do not reach: process lookup and kill, BTM jar
 * replacement, JRE bitness detection, and line-based reading, storing and substring replacement.
 * Each test first puts the scripts or files that the method reads into the install folder. The
 * process test overrides getOSName in an anonymous subclass, since the default helper's getPid
 * returns null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The helper's public methods that the install steps do not call. */
public class PublicHelpersTest extends InstallFolderTest
{
	@Test
	public void findsAndKillsAProcessOnWindowsOnly() throws Exception
	{
		File sleeper = new File(temporaryFolder.getRoot(), "egsleeper");
		// The symlink gives sleep its own process name, egsleeper, so the lookup matches only this
		// process.
		Files.createSymbolicLink(sleeper.toPath(), Paths.get("/bin/sleep"));
		Process process = new ProcessBuilder(sleeper.getPath(), "600").start();
		// AppPid.vbs prints name~pid for each /proc entry; finding EGSLEEPER in uppercase shows
		// the match ignores case.
		write("lib/AppPid.vbs", "for d in /proc/[0-9]*; do echo \"$(cat $d/comm 2>/dev/null)~${d#/proc/}\"; done");
		file("bin").mkdirs();
		Files.copy(Paths.get("stubs/bin/processkill"), file("bin/processkill").toPath());
		ega_win2012_716_1I onWindows = new ega_win2012_716_1I(installDir) {
			public String getOSName()
			{
				return "Windows Server 2012 R2";
			}
		};
		try {
			assertNull(helper.getPid("egsleeper"));
			ArrayList pids = onWindows.getPid("EGSLEEPER");
			assertEquals(1, pids.size());
			onWindows.killProcesses(pids);
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		} finally {
			// destroyForcibly runs even after a failed assertion, so no sleeper outlives the test.
			process.destroyForcibly();
		}
	}

	@Test
	public void replacesEveryBtmJarOutsideJavaFolders() throws Exception
	{
		// The source jar sits under lib/apm/Java; copies anywhere under webapps are replaced,
		// nested ones included, except inside a folder named Java.
		write("lib/apm/Java/eg_btm.jar", "new");
		write("webapps/eg_btm.jar", "old");
		write("webapps/site/WEB-INF/lib/eg_btm.jar", "old");
		write("webapps/Java/eg_btm.jar", "old");
		assertTrue(helper.updateBTMJar(installDir + "webapps"));
		assertEquals("new", read("webapps/eg_btm.jar"));
		assertEquals("new", read("webapps/site/WEB-INF/lib/eg_btm.jar"));
		assertEquals("old", read("webapps/Java/eg_btm.jar"));
	}

	@Test
	public void tellsA64BitJre() throws Exception
	{
		// The banner goes to stderr, where java -version prints it, and "64-Bit" in it yields
		// 64bit.
		script("jre/bin/java", "echo 'Java HotSpot(TM) 64-Bit Server VM (build 25.351-b10, mixed mode)' >&2");
		assertEquals("64bit", helper.getOSInfo());
	}

	@Test
	public void readsStoresAndReplacesText() throws Exception
	{
		String name = installDir + "notes.txt";
		assertNull(helper.readFile(name));
		assertTrue(helper.store(name, new ArrayList(Arrays.asList(new String[] {"one", "", "two"}))));
		// readFile drops the empty line that store wrote.
		assertEquals(Arrays.asList(new String[] {"one", "two"}), helper.readFile(name));
		// Storing an empty list returns false and keeps the earlier content.
		assertFalse(helper.store(name, new ArrayList()));
		assertEquals("one\n\ntwo\n", read("notes.txt"));

		// Matches are replaced left to right without overlap: aaab becomes xab, and the aa after
		// the dash becomes x.
		assertEquals("xab-x", helper.replace("aaab-aa", "aa", "x"));
		// An empty or null search string returns the input unchanged.
		assertEquals("aab", helper.replace("aab", "", "x"));
		assertEquals("aab", helper.replace("aab", null, "x"));
	}
}

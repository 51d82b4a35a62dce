/*
 * Runs postInstallProcessing over an install folder that makeInstall fills with an agent jar, a
 * jar command, staged DLL and driver files, VBS scripts, agent/lib files and a RunAgent.bat. It
 * then checks what each step leaves behind. The output of ReadRegister.vbs and the presence of
 * eg_agents.ini decide whether the staged files move. The second test changes those two inputs and
 * expects the files to stay staged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Test;

/** postInstallProcessing on an install made here, with the stand-ins of stubs/bin on PATH. */
public class PostInstallTest extends InstallFolderTest
{
	@Before
	public void makeInstall() throws Exception
	{
		writeJar("lib/eg_agent.jar", null, "a.txt", "a");
		// jre/bin/jar is a shell script that execs the running JDK's jar tool with the same
		// arguments, so the install's jar command works inside the test folder.
		script("jre/bin/jar", "exec '" + System.getProperty("java.home") + "/bin/jar' \"$@\"");
		write("lib/ReadRegister.vbs", "echo COR_ENABLE_PROFILING=1");
		write("lib/UpdateVersion.vbs", "echo version updated");
		write("bin/LatestNetBTM/eGCLRMonitor_x64.dll", "dll");
		write("lib/LatestChromeDriver/chromedriver.exe", "driver");
		// Only a.jar and sub/c.zip should reach the Class-Path: notes.txt checks that other file
		// types are skipped, and sub/ checks that subfolders are searched.
		write("agent/lib/a.jar", "");
		write("agent/lib/sub/c.zip", "");
		write("agent/lib/notes.txt", "");
		// The name holds literal backslashes, so on a POSIX file system it is one file in the
		// install folder, matching installDir plus that text; the CRLF endings show that the
		// rewritten lines end in \n.
		write("\\lib\\RunAgent.bat", "@echo off\r\nset classpath=a.jar;jconn2d.jar;b.jar\r\n");
		// An empty class file named after the helper must be deleted by the post-install step.
		write("ega_win2012_716_1I.class", "");
	}

	@Test
	public void runsEveryStep() throws Exception
	{
		helper.postInstallProcessing();
		helper.updateRunAgent();

		// jconn4d.jar, prefixed with the install path and lib, is inserted just before
		// jconn2d.jar.
		assertEquals("@echo off\nset classpath=a.jar;" + installDir + "\\lib\\jconn4d.jar;jconn2d.jar;b.jar\n",
				read("\\lib\\RunAgent.bat"));
		assertEquals("dll", read("bin/eGCLRMonitor_x64.dll"));
		assertFalse(file("bin/LatestNetBTM").exists());
		assertEquals("driver", read("lib/chromedriver.exe"));

		String[] classPath = classPath("lib/eg_agent.jar");
		// ngdbc.jar must come after the scanned agent/lib files; sorting then compares the set
		// whatever the scan order.
		assertEquals("../agent/lib/ngdbc.jar", classPath[classPath.length - 1]);
		Arrays.sort(classPath);
		assertArrayEquals(new String[] {"../agent/lib/a.jar", "../agent/lib/ngdbc.jar", "../agent/lib/sub/c.zip"}, classPath);
		assertArrayEquals(classPath("lib/eg_agent.jar"), classPath("lib/eg_agentmon.jar"));

		assertTrue(log().contains("[version updated]"));
		assertFalse(file("ega_win2012_716_1I.class").exists());
	}

	@Test
	public void profilingOnAndALogonTestKeepTheStagedFiles() throws Exception
	{
		// A COR_PROFILER line beside COR_ENABLE_PROFILING=1 keeps the DLL in bin/LatestNetBTM and
		// triggers the update_Profiler.bat instructions.
		write("lib/ReadRegister.vbs", "echo COR_PROFILER={947734AF-7AE7-41DD-BAE5-5EA8E4AE89BB}\necho COR_ENABLE_PROFILING=1");
		// A HrznLogonSimTest entry under [TESTS] keeps chromedriver.exe staged.
		write("agent\\config\\eg_agents.ini", "[TESTS]\nHrznLogonSimTest:host:1\n");
		helper.postInstallProcessing();

		assertTrue(file("bin/LatestNetBTM/eGCLRMonitor_x64.dll").exists());
		assertFalse(file("bin/eGCLRMonitor_x64.dll").exists());
		assertTrue(read("\\lib\\update_Profiler.bat").startsWith("@set EGURKHA_INSTALL_DIR=" + installDir + "\n"));
		assertTrue(log().contains("run the " + installDir + "\\lib\\update_Profiler.bat command"));
		// createDotNetProfileUpdaterBatch leaves an existing batch alone, so an edited file
		// survives a second call.
		write("\\lib\\update_Profiler.bat", "edited");
		helper.createDotNetProfileUpdaterBatch();
		assertEquals("edited", read("\\lib\\update_Profiler.bat"));

		assertFalse(file("lib/chromedriver.exe").exists());
	}

	private String[] classPath(String jarName) throws Exception
	{
		JarFile jar = new JarFile(file(jarName));
		String classPath = jar.getManifest().getMainAttributes().getValue("Class-Path");
		jar.close();
		return classPath.split(" ");
	}
}

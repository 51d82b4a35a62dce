/*
 * Gives every helper test a fresh install folder under a JUnit temporary folder, publishes its
 * path through the eg.install.dir system property and constructs helper on it. Subclasses then
 * create and read fixture files by paths relative to that folder through the small file helpers
 * below.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A fresh install folder for each test, with lib/ and agent/logs/, and the helper made on it. */
public abstract class InstallFolderTest
{
	/**
	 * JUnit only applies rules held in public fields; the folder is deleted after each test.
	 */
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	protected File install;
	protected String installDir;
	protected ega_win2012_716_1I helper;

	@Before
	public void makeInstallFolder() throws Exception
	{
		install = temporaryFolder.newFolder("install");
		// installDir ends with the separator, so tests can join names such as installDir +
		// "notes.txt" directly.
		installDir = install.getPath() + File.separator;
		file("lib").mkdirs();
		file("agent/logs").mkdirs();
		// The property is set before helper is constructed, so it already names this test's
		// folder; it is JVM-wide, and each test overwrites it.
		System.setProperty("eg.install.dir", installDir);
		helper = new ega_win2012_716_1I(installDir);
	}

	protected File file(String name)
	{
		return new File(install, name);
	}

	protected File write(String name, String text) throws Exception
	{
		File target = file(name);
		// Parent folders are created, so nested names such as jre/bin/java work in a fresh folder.
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return target;
	}

	protected File script(String name, String text) throws Exception
	{
		// The script starts with a POSIX shell line and is marked executable, so a test can place
		// a command that the helper runs at a known path.
		File target = write(name, "#!/bin/sh\n" + text + "\n");
		target.setExecutable(true);
		return target;
	}

	protected byte[] bytes(String name) throws Exception
	{
		return Files.readAllBytes(file(name).toPath());
	}

	protected String read(String name) throws Exception
	{
		return new String(bytes(name), StandardCharsets.UTF_8);
	}

	/** Writes a jar of name/text pairs, with a manifest naming mainClass when it is not null. */
	protected void writeJar(String name, String mainClass, String... entries) throws Exception
	{
		Manifest manifest = new Manifest();
		// Manifest-Version is always set, even when no Main-Class is wanted.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (mainClass != null) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file(name)), manifest);
		// The entries alternate between name and text, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new JarEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();
	}

	protected String log() throws Exception
	{
		return read("agent/logs/autoupgrade.log");
	}
}

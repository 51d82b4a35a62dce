package com.eg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the agent's EgInstallInfo, which cannot be had here. The install folder comes from
 * the system property eg.install.dir, which the installer sets.
 */
public class EgInstallInfo
{
	public static String getInstallDir()
	{
		return System.getProperty("eg.install.dir");
	}

	/** Renames from to to, replacing an existing target. */
	public static void fileRename(String from, String to)
	{
		try {
			Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			System.err.println("fileRename: " + e);
		}
	}

	/** Copies from to a temporary file beside to, then moves it over to. */
	public static boolean atomicFileCopy(String from, String to)
	{
		Path target = Paths.get(to).toAbsolutePath();
		Path temp = null;
		try {
			temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
			Files.copy(Paths.get(from), temp, StandardCopyOption.REPLACE_EXISTING);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		} catch (Exception e) {
			System.err.println("atomicFileCopy: " + e);
			if (temp != null) {
				temp.toFile().delete();
			}
			return false;
		}
	}
}

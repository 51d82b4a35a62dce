import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the agent's package installer, which cannot be had here: only the part that runs
 * the upgrade helper's hooks while it copies an upgrade package into an install folder.
 * Usage: AgentPackageInstaller INSTALL_FOLDER/ PACKAGE_FOLDER
 */
public class AgentPackageInstaller
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 2) {
			System.err.println("usage: AgentPackageInstaller INSTALL_FOLDER/ PACKAGE_FOLDER");
			System.exit(2);
		}
		String installFolder = args[0];
		Path packageFolder = Paths.get(args[1]);
		System.setProperty("eg.install.dir", installFolder);

		UpgradeHelper helper = new ega_win2012_716_1I(installFolder);
		helper.preInstallProcessing();
		List files = new ArrayList();
		collect(packageFolder.toFile(), files);
		Collections.sort(files);
		for (int i = 0; i < files.size(); i++) {
			Path file = (Path) files.get(i);
			String name = packageFolder.relativize(file).toString().replace(File.separatorChar, '/');
			helper.filePreProcessing(name);
			Path target = Paths.get(installFolder, name);
			Files.createDirectories(target.getParent());
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			helper.filePostProcessing(name);
		}
		helper.postInstallProcessing();
	}

	private static void collect(File folder, List files)
	{
		File[] list = folder.listFiles();
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				collect(list[i], files);
			} else {
				files.add(list[i].toPath());
			}
		}
	}
}

/**
 * Stand-in for the agent's UpgradeHelper interface, which cannot be had here. The package
 * installer calls these hooks of the helper that ships with an upgrade package.
 */
public interface UpgradeHelper
{
	public void preInstallProcessing();

	public void filePreProcessing(String fileName);

	public void filePostProcessing(String fileName);

	public void postInstallProcessing();
}

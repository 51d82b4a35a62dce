package com.eg;

/**
 * Stand-in for the agent's EgConfigInfo, which cannot be had here. The upgrade helper only
 * creates it with a component name.
 */
public class EgConfigInfo
{
	public EgConfigInfo(String name)
	{
	}
}

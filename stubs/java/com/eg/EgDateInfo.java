package com.eg;

import java.util.Date;

/**
 * Stand-in for the agent's EgDateInfo, which cannot be had here: it gives the current date and
 * time as text.
 */
public class EgDateInfo
{
	public String egetDate()
	{
		return new Date().toString();
	}
}

/*
 * Stand-in for the install4j runtime, which no registry serves: only what the installer's
 * condition scripts call.
 */
package com.install4j.api.context;

/**
 * The installer's state as a script sees it: its variables.
 */
public interface InstallerContext
{
	Object getVariable(String name);
}

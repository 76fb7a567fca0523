/*
 * Stand-in for the install4j runtime, which no registry serves: only what the installer's
 * condition scripts call.
 */
package com.install4j.api.actions;

public interface InstallAction
{
}

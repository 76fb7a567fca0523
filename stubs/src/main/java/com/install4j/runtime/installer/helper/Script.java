/*
 * Stand-in for the install4j runtime, which no registry serves: only what the installer's
 * condition scripts call.
 */
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * A script of the installer; the host calls evaluate with the installer context and the current
 * screen or action.
 */
public abstract class Script implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected abstract Object evaluate(Object[] scriptArgs) throws Exception;
}

/*
 * Holds a single public string constant, named as a context tag.
 */
package com.bratedex.core;

public final class DebugConfig
{
	public static final String CONTEXT_TAG = "SEMAndroid";
}

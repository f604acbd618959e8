package de.daltalix.android.idhashlib;

/**
 * Define debug mode.
 */
public enum DebugMode
{
	/** Enables debug logging */
	ON,

	/** Disables debug logging */
	OFF
}

/*
 * Process-wide count, raised when a watchdog enqueues work and lowered by its uncaught-exception
 * handler.
 */
package com.zenveno.dictation.sharing;

public class SharingServiceCounter {
	
	public static int counter = 0;
	
}

/*
 * Checked exception type for audio export failures; carries no state.
 */
package com.zenveno.dictation.core.exception;

public class AudioExportException extends Exception {
}

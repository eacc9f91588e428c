/*
 * Abstract contract for turning a block of 16-bit samples into encoded samples.
 */
package com.zenveno.dictation.model;

public abstract class Encoder {

	public abstract short[] encode(short[] data);
}

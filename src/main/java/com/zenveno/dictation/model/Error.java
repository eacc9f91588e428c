/*
 * Empty class; within this package the simple name Error means it, not java.lang.Error.
 */
package com.zenveno.dictation.model;

public class Error {
}

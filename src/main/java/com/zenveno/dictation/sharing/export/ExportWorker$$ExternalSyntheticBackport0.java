package com.zenveno.dictation.sharing.export;

/**
 * Final class with no members.
 */
public final class ExportWorker$$ExternalSyntheticBackport0 {
}

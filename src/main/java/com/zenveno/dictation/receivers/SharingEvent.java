/*
 * Names used both as event values under EVENTKEY and as extra keys in sharing broadcasts.
 */
package com.zenveno.dictation.receivers;

public enum SharingEvent {
    EVENTKEY,
    SHARINGSTARTED,
    FAILED,
    FINISHED,
    CANCELLED,
    AUDIOEXPORTPROGRESS,
    SHARINGPROGRESS,
    SHARINGSERVICEID,
    MESSAGE,
    PROFILEID,
    DICTATIONID,
    SHARINGSERVICECOUNT,
    STACKTRACE,
    DETAILS,
    OFFERSUPPORTEMAIL
}

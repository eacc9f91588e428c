/*
 * Runs one share of a list of dictations for a profile. start() checks the profile's
 * prerequisites, then exports each dictation to audio on a thread that it joins at once, and
 * encrypts the result when the profile asks for it. It then calls the subclass's startWorker,
 * which returns the file used for each dictation. Unless the share was cancelled, each dictation
 * is marked shared and locked, and its file is scanned and, if settings allow, deleted. cancel and
 * cancelSharingOnly set the shared cancelled flag checked between these steps, and workers sort by
 * getPriority.
 */
package com.zenveno.dictation.sharing;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.preference.PreferenceManager;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.R;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.receivers.SharingEvent;
import com.zenveno.dictation.sharing.audioexporter.AbstractAudioExporter;
import com.zenveno.dictation.sharing.audioexporter.AudioExporterFactory;
import com.zenveno.dictation.sharing.encryption.EncryptionType;
import com.zenveno.dictation.sharing.encryption.GPGEncryption;
import com.zenveno.dictation.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public abstract class SharingWorker implements Comparable<SharingWorker> {

    protected int id;
    protected Context context;
    protected Profile profile;
    protected List<Dictation> dictations;
    /**
     * Set by cancel or cancelSharingOnly; start() reads it after each export and after startWorker
     * to stop before later steps.
     */
    private boolean cancelled;
    /**
     * Recomputed for each dictation in start(): true when that dictation's file already exists for
     * the profile.
     */
    protected boolean append =false;
    private String failMessage;
	NotificationManager mNotificationManager;
	/**
	 * Exporter for the dictation being exported now, assigned on the export thread, so cancel()
	 * can stop a running export.
	 */
	private AbstractAudioExporter audioExporter;
	protected final String uuid=UUID.randomUUID().toString();
	/**
	 * Comma-joined uuids of all dictations, sent with every progress broadcast.
	 */
	String dictationIds;

	// What a worker's own upload threads throw; its startWorker rethrows it on the share's thread.
	protected volatile RuntimeException failure;

	/**
	 * Stores whatever an upload thread throws, wrapping checked throwables so startWorker can
	 * rethrow them unchecked.
	 */
	protected final Thread.UncaughtExceptionHandler keepFailure = (thread, e) ->
			failure = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);

    public SharingWorker(final Profile profile, List<Dictation> dictations) {
        this.context=profile.context;
        this.profile=profile;
        this.dictations=dictations;
        this.dictationIds="";
        // Builds a leading comma, e.g. uuids a and b give ",a,b", and the next line trims it to
        // "a,b"; an empty list leaves "".
        for(Dictation dictation:dictations) {
        	this.dictationIds+=","+dictation.getUuid();
        }
        this.dictationIds=this.dictationIds.replaceFirst(",","");
    }
    
    public boolean isCancelled() {
    	return cancelled;
    }
    

    /**
     * Returns null when the profile supplies no XML; otherwise writes it next to the wave file,
     * overwriting any old file, and turns an IOException into DictamusHandleException.
     */
    public File getCompanion(Dictation dictation, File wavefile, String xmlCompanionFilename) {
        String xmlcontent=this.profile.getXMLCompanion(dictation, wavefile);
        if(xmlcontent==null) return null;
        File xmlCompanionFile=new File(wavefile.getParentFile(), xmlCompanionFilename);
        try (FileWriter fileWriter = new FileWriter(xmlCompanionFile, false);
        	BufferedWriter writer=new BufferedWriter(fileWriter)) {
        	writer.write(xmlcontent);
        	
        	return xmlCompanionFile;
        } catch (IOException ex) {
   		    throw new DictamusHandleException("Error creating companion xml");
        }
    }

    /**
     * Order: check prerequisites, then export and encrypt each dictation, then run startWorker,
     * then, unless cancelled, mark, scan and optionally delete. Each export thread is joined at
     * once, so exports run one at a time.
     */
    public void start() {
        if(!this.profile.arePrerequesitesMet()) {
            throw new DictamusHandleException(this.context.getText(R.string.profileincomplete).toString());
        }
		for(final Dictation dictation:dictations) {
			// The flag follows the last dictation checked, since each pass overwrites it.
			if(!dictation.getDictationFile(this.profile, false).exists()) {
				append=false;
			}else {
				append=true;
			}
			Thread thread=new Thread(new Runnable() {
				@Override
				public void run() {
					// A new exporter is made for each dictation, using this worker's id.
					audioExporter=AudioExporterFactory.getAudioExporter(profile, context, id);
					Logger.log("SharingWorker", "Exporting audio file with "+audioExporter.getClass().getName(), context);
		            audioExporter.createWaveFile(dictation, profile);
				}
			});
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			// A cancel during an export returns before encryption and startWorker, so no dictation
			// is marked shared.
			if(cancelled) return;
			// Only profiles with an encryption type other than NONE encrypt; each of the four
			// checked crypto exceptions is rethrown as DictamusHandleException tagged "GPGE".
			if(!profile.getEncryptionType().equals(EncryptionType.NONE)) { 
		    	try {
					new GPGEncryption(profile, dictation).asyncEncrypt();
				} catch (InvalidKeyException e) {
					throw new DictamusHandleException("GPGE", e);
				} catch (NoSuchAlgorithmException e) {
					throw new DictamusHandleException("GPGE", e);
				} catch (NoSuchPaddingException e) {
					throw new DictamusHandleException("GPGE", e);
				} catch (ShortBufferException e) {
					throw new DictamusHandleException("GPGE", e);
				}
		    }
		}
		Logger.log("SharingWorker", "Starting sharing worker"+this.getClass().getName(), context);
	    Map<Dictation, File> fileMap=startWorker();
	    // A cancel during the transfer marks no dictation shared either.
	    if(cancelled) return;
	    
	    for(Dictation dictation:dictations) {
		    dictation.setSharedWithProfile(this.context, this.profile);
		    dictation.setLocked(true);
		    
			// A dictation with no entry in the map gets no media scan and no file delete, but is
			// still marked shared and locked.
			File wavefile = fileMap.get(dictation);
	        if(wavefile != null) {
	        	MediaScannerConnection.scanFile(context, new String[] {wavefile.getAbsolutePath()}, null, null);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
		        
			}
			
		    // Both the app-wide setting and the provider must allow it; a provider that returns
		    // false keeps every dictation and its file.
		    if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.zenveno.dictation.application_"+PreferenceKeys.DELETEAFTERSHARING, false) && this.profile.getProvider().supportsDeleteAfterSharing()) {
				if(wavefile != null) wavefile.delete();
				dictation.delete();
		    }
	    }
	    Logger.log("SharingWorker", "Finished worker", context);
    }

    public Profile getProfile() {
        return this.profile;
    }

    public abstract void cancelTest();

    public abstract Map<Dictation, File> startWorker();

    public abstract void finish();

    public abstract void testConfiguration(Profile testprofile);

    public abstract Integer getPriority();

    @Override
    public int compareTo(SharingWorker other) {
        return this.getPriority().compareTo(other.getPriority());
    }

    public abstract boolean needsNetwork();
    

    /**
     * Unlike cancel(), this leaves a running audio export going and only stops the sharing step.
     */
    public final void cancelSharingOnly() {
        this.cancelled=true;
        this.cancelSharing();
        this.finish();
    }


    
    public final void cancel() {
        this.cancelled=true;
        if(this.audioExporter!=null) this.audioExporter.cancel();
        this.cancelSharing();
        this.finish();
    }

    /**
     * No-op hook; subclasses override it to stop their transfer when cancelled.
     */
    protected void cancelSharing() {
    	
    }
    

	public String getFailMessage() {
		return failMessage;
	}

	public void setFailMessage(String failMessage) {
		this.failMessage = failMessage;
	}

	/**
	 * Broadcasts progress capped at 100, so 130 is sent as 100, along with the service count, the
	 * profile uuid and the dictation ids.
	 */
	protected void sendSharingProgress(int progress) {
		Intent intent = new Intent();
		intent.setAction(Constants.SHARING_BROADCAST);
		intent.putExtra(SharingEvent.EVENTKEY.name(),
				SharingEvent.SHARINGPROGRESS.name());
		intent.putExtra(SharingEvent.SHARINGPROGRESS.name(),
				Math.min(100, progress));
		intent.putExtra(SharingEvent.SHARINGSERVICECOUNT.name(),
				SharingServiceCounter.counter);
		intent.putExtra("com.zenveno.dictation.plugin_",
				profile.getUuid());
		intent.putExtra("com.zenveno.dictation.dictationid", dictationIds);
		context.sendBroadcast(
				intent, null);
	}
}

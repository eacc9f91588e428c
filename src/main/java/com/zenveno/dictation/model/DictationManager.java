/*
 * Finds dictations through the marker keys that the Dictation constructor writes into the default
 * SharedPreferences, builds Dictation objects from them sorted by date, and reads raw 16-bit audio
 * back from a dictation's numbered files.
 */
package com.zenveno.dictation.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenveno.dictation.core.AudioEngine;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DictationManager {
	
	final SharedPreferences sharedPreferences;
	
	Context context;
	
	public DictationManager(Context context) {
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns null when no marker exists; the check is needed because constructing a Dictation
	 * would itself write the marker.
	 */
	public Dictation getDictation(String uuid) {
		if (sharedPreferences.contains("com.zenveno.dictation.record_"+PreferenceKeys.UUID+uuid)) {
			return new Dictation(uuid, context);
		}
		return null;
	}
	
	/**
	 * Reads the order preference on every comparison, newest first by default; two dictations with
	 * equal dates compare as 0, and the TreeSet keeps only one of them.
	 */
	class DictationComparator implements Comparator<Dictation> {
		@Override
		public int compare(Dictation dictation1, Dictation dictation2) {
			boolean orderNewestFirst = sharedPreferences.getBoolean("com.zenveno.dictation.application_"+PreferenceKeys.ORDERNEWFIRST, true);
			int orderSwitch = (orderNewestFirst)?1:-1;
			return dictation2.getDate().compareTo(dictation1.getDate())*orderSwitch;
		}
		
	}
	
	/**
	 * Each marker's value is the dictation UUID. In the free version the loop stops at 5
	 * dictations, which are picked in preference-map order rather than by date.
	 */
	public Set<Dictation> getDictations() {
		
		Set<Dictation> dictations = new TreeSet<Dictation>(new DictationComparator());
		
		Map<String, ?> x = sharedPreferences.getAll();
		for (String key : x.keySet()) {
			if (key.contains("com.zenveno.dictation.record_"+PreferenceKeys.UUID)) {
				Dictation dictation = new Dictation((String)x.get(key), context);
				dictations.add(dictation);
			}
			if ((dictations.size()>=5) && Utils.isFreeVersion(context)) {
				break;
			}
		}
		
		return dictations;
	}
	
	/**
	 * Reads count big-endian samples from the single file that holds offset. The position within
	 * the file is offset % (300 × rate): at 11025 Hz, offset 5,000,000 gives 1,692,500 samples,
	 * which is 3,385,000 bytes in.
	 */
	public static short[] loadRawAudio(long offset, long count, Dictation dictation) throws IOException {
		
		File rawFile;
		
		long skip = offset;
		
		// each audio file holds 150 slices of 2 seconds of 16 bit samples
		rawFile = dictation.getAudioFileForIndex(Long.valueOf((skip/(dictation.getSamplingrate()*AudioEngine.SLICELENGTH))).intValue()/AudioEngine.FILESLICES);
		
		skip = skip%(300*dictation.getSamplingrate());
		
		byte[] buffer = new byte[Long.valueOf(count).intValue()*2];
				
		FileInputStream fis = new FileInputStream(rawFile);
		fis.skip(Long.valueOf(skip).intValue()*2);
		
		fis.read(buffer);
		fis.close();
		
        short data[] = new short[Long.valueOf(count).intValue()];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.asShortBuffer().get(data);
        
        return data;
	}
	
}

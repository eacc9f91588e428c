/*
 * Finds which audio sample rates this device's microphone input supports, stores them in shared
 * preferences, then opens DictationsActivity. onCreate gets the recording permissions and starts a
 * background AsyncTask, which tries three sources in turn, moving on only when the previous one
 * found nothing: the rates reported by input devices, the resource rates the recorder accepts, and
 * finally a timed recording at each resource rate. Progress shows in a non-cancelable dialog
 * fragment tagged "srsd". Stopping the activity cancels the task; restarting with the dialog still
 * attached resumes the scan, and scan progress survives instance-state save and restore.
 */
package com.zenveno.dictation;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import com.zenveno.dictation.fragment.SamplerateProgressDialogFragment;
import com.zenveno.dictation.licensing.DictationLicenseCheckerCallback;
import com.zenveno.dictation.preferences.PreferenceKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SamplerateScannerActivity extends Activity {
	/**
	 * Measuring passes per rate; the trimming step removes indexes 4 and 0 and divides by 3, so it
	 * relies on exactly five measurements.
	 */
	private static final int LOOPS = 5;

	private static final int PERMISSION_REQUEST_CODE = 2;
	
	/**
	 * An AsyncTask instance runs only once, so onRestart replaces this with a new task before
	 * calling scanSamplerates again.
	 */
	AsyncSyncTask atask;
	private SamplerateProgressDialogFragment mDialog;
	private int mStackLevel;
	
	boolean waitForScanResult = true;
    /**
     * Rates found valid, as decimal strings; the TreeSet drops duplicates and keeps string order,
     * so "11025" sorts before "8000".
     */
    Set<String> validSampleRates = new TreeSet<String>();

	
    /**
     * doInBackground finds and saves the rates, then onPostExecute opens DictationsActivity; a
     * cancelled task gets onCancelled instead, so no activity is started.
     */
    private class AsyncSyncTask extends AsyncTask<String, Integer, Integer> {

    	@Override
    	protected void onCancelled() {
    	super.onCancelled();
    	}

    	@Override
    	protected void onCancelled(Integer result) {
    	super.onCancelled(result);
    	}
    	
    	@Override
    	protected Integer doInBackground(String... params) {
    		TypedArray sampleRatesValues = getResources().obtainTypedArray(R.array.sampleRatesValues);
    		// AudioManager.getDevices needs API 23; each input device's reported rates are added,
    		// and a device with an empty list adds none.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			AudioManager am = getApplicationContext().getSystemService(AudioManager.class);
    			AudioDeviceInfo[] deviceslist = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
    			for (AudioDeviceInfo adi : deviceslist) {
    				for (int sr : adi.getSampleRates()) {
    					validSampleRates.add(sr + "");
    				}
    			}
    		}
    		// Second source, used only if no device reported a rate: keep each resource rate for
    		// which getMinBufferSize gives a positive size.
    		if (validSampleRates.size() == 0) {
    			for (int i = 0; i < sampleRatesValues.length(); i++) {
    				String value = sampleRatesValues.getString(i);
    				int sampleRate = Integer.parseInt(value);
    				if (AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT) > 0) {
    					validSampleRates.add(value);
    				}
    			}
    		}
    		if (validSampleRates.size() == 0) {
		    	AudioRecord recorder = null;
		        for (int i = 0; i < sampleRatesValues.length(); i++) {
		        	// a failure while measuring one samplerate does not stop the scan of the others
		        	try {
			        	if (isCancelled()) {
			        		return null;
			        	}
			        	final String sampleRate = sampleRatesValues.getString(i);
	
			        	List<Double> scans;
			        	// Measurements kept from an earlier, cancelled task are reused, so only
			        	// the missing passes run; e.g. 3 stored values leave loops = 2.
			        	if (sampleratesValuesScanned.containsKey(sampleRate)) {
			        		scans = sampleratesValuesScanned.get(sampleRate);
			        	}
			        	else {
			        		scans = new ArrayList<Double>();
			        	}
			        	int loops = LOOPS - scans.size();
			        	
			        	
			        	// Rates finished by an earlier task are skipped entirely.
			        	if (sampleratesAlreadyScanned.contains(sampleRate)) {
			        		continue;
			        	}
			            final int rate = Integer.parseInt(sampleRate);
	
			            // Dialog changes are posted to the UI thread because this code runs on the
			            // task's worker thread.
			            runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
					            showDialog("First start of Dictate + Connect. Scanning Samplerate " + sampleRate);																		
							}
						});
			            
		
				        for (int l = 0; l < loops; l++) {
				        	if (isCancelled()) {
				        		return null;
				        	}
				        	setWaitForScanResult(false);
	
							int bufferSize = AudioRecord.getMinBufferSize(
									rate, 
			                        AudioFormat.CHANNEL_IN_MONO, 
			                        AudioFormat.ENCODING_PCM_16BIT);
			                if (bufferSize == 0) {
			                    // fall back to a default buffer size
								bufferSize = 1024;
			                }
			                recorder = new AudioRecord(
			                		MediaRecorder.AudioSource.MIC, 
			                        rate, 
			                        AudioFormat.CHANNEL_IN_MONO, 
			                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				
				        	short[] data = new short[bufferSize * 25 * 2];
				
				        	int bytesRead = 0;
				        	long start = System.currentTimeMillis();
				        	recorder.startRecording();
				        	// Reads for about two seconds and counts the 16-bit samples delivered;
				        	// with mono input, that count divided by the elapsed time approximates
				        	// the real rate.
				        	while ((System.currentTimeMillis() - start) < 2000) {
				        		bytesRead += recorder.read(data, 0, data.length);
				        	}
				        	long stop = System.currentTimeMillis();
				        	recorder.stop();
				        	// Each pass makes its own recorder, so each is released here.
				        	recorder.release();
				        	recorder = null;
				        	        	
				        	// Uses the measured elapsed time, which runs past 2000 ms once the
				        	// last read returns; e.g. 32800 samples over 2.05 s gives 16000
				        	// samples per second.
				        	double deltaSeconds = ((double)(stop - start)) / 1000;
				        	scans.add(bytesRead / deltaSeconds);
				        	// Stored after every pass so onSaveInstanceState can keep partial
				        	// progress.
				        	sampleratesValuesScanned.put(sampleRate, scans);
				        }
			        	// drop the lowest and highest measurement and average the rest
			        	Collections.sort(scans);
			        	// Index 4 goes first, because removing index 0 first would shift the
			        	// highest value down to index 3.
			        	scans.remove(4);
			        	scans.remove(0);
			        	double avglen = 0;
			        	for (double len : scans) {
			        		avglen += len;
			        	}
			        	avglen = avglen / 3d;
			        	
			        	// Maps the average to a standard rate by fixed bands; e.g. an average of
			        	// 15800 falls in 12500..18000 and gives 16000, while anything at or below
			        	// 6500 or above 58000 stays 0 and never matches.
			        	double calculatedSampleRate = 0;
			        	if (6500 < avglen && avglen <= 9500) {
			        		calculatedSampleRate = 8000;
			        	}
			        	else if (9500 < avglen && avglen <= 12500) {
			        		calculatedSampleRate = 11025;
			        	}
			        	else if (12500 < avglen && avglen <= 18000) {
			        		calculatedSampleRate = 16000;
			        	}
			        	else if (18000 < avglen && avglen <= 26000) {
			        		calculatedSampleRate = 22050;
			        	}
			        	else if (26000 < avglen && avglen <= 58000) {
			        		calculatedSampleRate = 44100;
			        	}
	        	
			        	// A rate is valid only when the measured band equals the requested rate;
			        	// e.g. requesting 22050 but measuring about 44100 rejects it. Saving at
			        	// once keeps each confirmed rate even if the scan is cancelled later.
			        	if (calculatedSampleRate == rate) {
			        		validSampleRates.add("" + rate);
			        		saveSamplerates();
			        	}
				        
			        	// Marked only after a complete run; a rate whose passes threw stays
			        	// unmarked.
			        	sampleratesAlreadyScanned.add(sampleRate);
		        	}
		        	catch (Throwable e) {
				        e.printStackTrace();
		        	} finally {
				        // A recorder left by a failed pass is released, and set to null so a later
				        // pass does not release it twice.
				        if (recorder != null) {
				        	recorder.release();
				        	recorder = null;
				        }
		        	}
		        }
    		}
    		
			// Saves once more so a scan that found nothing still writes the default values.
			saveSamplerates();
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            hideScanProgressDialog();																		
				}
            });

	        return null;
    	}

		private void saveSamplerates() {
			Iterator<String> it = validSampleRates.iterator();
	        String validSampleRatesString = "";
	        while (it.hasNext()) {
		        // Builds ",a,b" and the leading comma is stripped below; e.g. {"16000","8000"}
		        // becomes "16000,8000".
		        validSampleRatesString = validSampleRatesString + "," + it.next();        	
	        }
	        validSampleRatesString = validSampleRatesString.replaceFirst(",", "");
	        

	        
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SamplerateScannerActivity.this);

			// 11025 is kept only when no rate is valid.
			int preferredSamplerate = 11025;
			if (validSampleRatesString.length() > 0) {
				List<String> validRates = Arrays.asList(validSampleRatesString.split(","));
				int[] preferredRates = new int[] { 16000, 11025, 22050, 44100, 8000 } ;

				// The first preferred rate present in the list wins; if none of the five is
				// present, the loop ends holding the last one, 8000.
				for (int rate : preferredRates) {
					preferredSamplerate = rate;
					if (validRates.contains("" + rate)) {
						break;
					}
				}
			}

			// safe calculated Dictate + Connect device samplerate, just fire and forget, no need to track the return value
			if (validSampleRatesString.length() == 0) {
				// An empty result is stored as "11025", matching the preferred rate kept above.
				validSampleRatesString = "11025";
			}
			
			SharedPreferences.Editor editor = preferences.edit();
			// Keys are the package prefix plus a PreferenceKeys constant; apply writes them
			// asynchronously.
			editor.putString("com.zenveno.dictation.application_" + PreferenceKeys.SCANNEDSAMPLERATES, validSampleRatesString);
			editor.putString("com.zenveno.dictation.application_" + PreferenceKeys.SAMPLERATE, "" + preferredSamplerate);
			// safe current android version, in case it gets updated, we have to retest the samplerates
			editor.putString("com.zenveno.dictation.application_" + PreferenceKeys.ANDROID_VERSION, android.os.Build.VERSION.RELEASE);
			editor.apply();
		}

		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
			// onPreExecute already runs on the UI thread; this shows the first dialog before any
			// rate is known.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		            showDialog("First start of Dictate + Connect. Scanning Samplerate");																		
				}
			});
    	}

		@Override
		protected void onPostExecute(Integer result) {
		    // Reached only when the task was not cancelled.
		    Intent intent = new Intent(SamplerateScannerActivity.this, DictationsActivity.class);
		    startActivity(intent);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	
	}
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sampleratescanner);
        
        // Created here but started only once both permissions are granted, either now or in
        // onRequestPermissionsResult.
        atask = new AsyncSyncTask();
    	
    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED 
    			|| ActivityCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(
    	            this,
    	            new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS },
    	            PERMISSION_REQUEST_CODE);
    	}
    	else {
	        scanSamplerates();
    	}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
   		new DictationLicenseCheckerCallback(isFinishing(), this);    	
    	
        // Any other outcome, such as an empty results array from an interrupted request, ends the
        // process below.
        if (requestCode == PERMISSION_REQUEST_CODE && (grantResults.length > 0)) {
        	boolean recordingPermission = true;
        	// Both permissions are needed; the first denial stops the check.
        	for (int gr : grantResults) {
        		if (gr != PackageManager.PERMISSION_GRANTED) {
    		    	recordingPermission = false;
    		    	break;
        		}
        	}
	    	if (recordingPermission) {
	    		// user granted RECORD_AUDIO & MODIFY_AUDIO_SETTINGS permission, scan samplerates
		        scanSamplerates();
	    	}
	    	else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
	    			|| shouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
	    		// user declined RECORD_AUDIO permission, ask again
	    		ActivityCompat.requestPermissions(
	    	            this,
	    	            new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS },
	    	            PERMISSION_REQUEST_CODE);
	    	}
	    	else {
	    		// user declined for good ("don't ask again"): asking again would be refused at once
	    		finish();
	    	}
        } else {
    		// user declined RECORD_AUDIO permission, close immediatly 
	    	System.exit(0);
        }
    }    
    
    /**
     * Removes the dialog tagged "srsd" if present; like showDialog, the transaction goes on the
     * back stack.
     */
    private void hideScanProgressDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("srsd");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
    }
    
    /**
     * The scan calls this with false at the start of each measuring pass.
     */
    public synchronized void setWaitForScanResult(boolean waitForScanResult) {
		this.waitForScanResult = waitForScanResult;		
	}

	/**
	 * Runs the current task; executing the same AsyncTask twice throws IllegalStateException,
	 * hence the new task in onRestart.
	 */
	protected synchronized void scanSamplerates() {
        atask.execute();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saves the finished rates, the valid rates and, under each rate string as its key, that
    	// rate's measurements, so a recreated activity can resume a partial scan.
    	outState.putStringArray("alreadyScanned", sampleratesAlreadyScanned.toArray(new String[0]));
    	outState.putStringArray("validSamplerates", validSampleRates.toArray(new String[0]));
    	for (String rate : sampleratesValuesScanned.keySet()) {
    		List<Double> values = sampleratesValuesScanned.get(rate);
    		double[] valarray = new double[values.size()];
    		for (int i = 0; i < values.size(); i++) {
    			valarray[i] = values.get(i);
    		}
    		outState.putDoubleArray(rate, valarray);
    	}
    	
    	super.onSaveInstanceState(outState);
    }
    	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	String[] alreadyScanned = savedInstanceState.getStringArray("alreadyScanned");
    	for (String aSrAlreadyScanned : alreadyScanned) {
    		sampleratesAlreadyScanned.add(aSrAlreadyScanned);    		
    	}

    	String[] validSamplerates = savedInstanceState.getStringArray("validSamplerates");
    	for (String vSamplerate : validSamplerates) {
    		validSampleRates.add(vSamplerate);    		
    	}

		TypedArray sampleRatesValues = getResources().obtainTypedArray(R.array.sampleRatesValues);
		// Only keys that appear in the sampleRatesValues resource are read as measurements, which
		// skips the two array keys.
		for (int i = 0; i < sampleRatesValues.length(); i++) {
			String srv = sampleRatesValues.getString(i);
    		if (savedInstanceState.containsKey(srv)) {
    			List<Double> values = new ArrayList<Double>();
    			double[] valarray = savedInstanceState.getDoubleArray(srv);
    			for (double value : valarray) {
    				values.add(value);
    			}
    			sampleratesValuesScanned.put(srv, values);
    		}
		}

    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Cancels with interruption; the task checks isCancelled before each rate and each pass,
    	// and onPostExecute is then skipped.
    	atask.cancel(true);
    }

    @Override
    protected void onRestart() {
    	super.onRestart();

    	// A scan that onStop cancelled still shows its progress dialog: a new task takes it up
    	// again and skips the rates already scanned.
    	Fragment progress = getFragmentManager().findFragmentByTag("srsd");
    	if (progress != null && progress.isAdded()) {
    		atask = new AsyncSyncTask();
    		scanSamplerates();
    	}
    }
    
    /**
     * mStackLevel grows with each call and goes to the new dialog; the "srsd" tag lets the next
     * call, hideScanProgressDialog and onRestart find it.
     */
    void showDialog(String content) {
        mStackLevel++;

        // Remove any currently showing dialog in the same transaction
        // that adds the new one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("srsd");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment fragment = SamplerateProgressDialogFragment.newInstance(mStackLevel, content);
        // Not cancelable, so the user cannot dismiss it while the scan runs.
        fragment.setCancelable(false);
        
        
        ft.add(fragment, "srsd");
        ft.commit();
    }
    
    /**
     * Rates fully measured, whether or not they matched.
     */
    private final Set<String> sampleratesAlreadyScanned = new TreeSet<String>();
    /**
     * Per-rate measurements in samples per second, up to LOOPS each, kept across task restarts.
     */
    private final Map<String, List<Double>> sampleratesValuesScanned = new HashMap<String, List<Double>>();
}

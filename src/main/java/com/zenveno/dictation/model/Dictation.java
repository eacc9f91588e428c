/*
 * Models one recording identified by a UUID, whose state is split between two stores: the default
 * SharedPreferences (record marker, title, timestamp, per-profile share times) and a
 * "<uuid>.properties" file in the external files directory (positions, lengths, sampling rate,
 * version, lock flag, barcode and bookmarks). The constructor reads both stores into fields. Each
 * setter that touches the properties updates the in-memory Properties and rewrites the whole file
 * through writeMetadata, which may drop writes while async mode is on. Audio lives in numbered WAV
 * files beside the properties file, and copy and delete walk them by file count. Bookmarks are
 * held twice, by ID in a map and by position in a TreeSet.
 */
package com.zenveno.dictation.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenveno.dictation.R;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingManager;
import com.zenveno.dictation.sharing.encryption.EncryptionType;
import com.zenveno.dictation.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class Dictation {
	
	/**
	 * Constant names serve as property keys, and TITLE and TIMESTAMP also as parts of preference
	 * keys, so their text is part of the stored format and renaming a constant orphans saved
	 * values.
	 */
	public enum DictationKeys {
		TITLE,UUID,LASTSHARED,TIMESTAMP,FILECOUNT,VERSION,BARCODE,BOOKMARKIDS,BOOKMARKPOSITION,BOOKMARKLEFTSLICE,LEFTSLICE,CURRENTPOSITION,CURRENTLENGTH,SAMPLINGRATE,LOCKED
	}
	
	Context context;
	String description;
	private String barcode;
	boolean locked;
	/**
	 * When true, non-forced metadata writes that come too soon after the previous one are dropped,
	 * and setAsync(false) flushes them with a forced write.
	 */
	boolean async = false;
	
	/**
	 * Time in milliseconds of the last metadata write, which writeMetadata compares against for
	 * throttling.
	 */
	long lastsave = 0;
	
	private boolean selected;
	
	int currentPosition;
	/**
	 * Counted in 16-bit samples, as the size methods assume; getLength divides it by the sampling
	 * rate to get seconds.
	 */
	int currentLength;
	int leftSlice;
	/**
	 * Filled in the constructor from the semicolon-separated BOOKMARKIDS property and read only by
	 * initBookmarks; later bookmark changes go to the map and the ordered set, not to this list.
	 */
	List<String> bookmarkIDs = new ArrayList<String>();
	
	/**
	 * Maps a profile UUID to the time of its last share; initSharedProfiles fills it from
	 * preferences and setSharedWithProfile adds to it.
	 */
	HashMap<String, Date> lastSharedDate = new HashMap<String, Date>();
	
	/**
	 * Sorted with BookmarkComparator, so two bookmarks at the same position compare equal here and
	 * only the first is kept, while the ID map holds both.
	 */
	private final TreeSet<Bookmark> bookmarksOrdered;
    
	/**
	 * 0 means unset: the constructor falls back to the SAMPLERATE preference (default "11025"),
	 * and the length methods fall back to 11025.
	 */
	private int samplingrate = 0;
	
	private final HashMap<String, Bookmark> bookmarks;
	
	String uuid;
	/**
	 * Bumped by increaseVersion, but getVersion reads the stored property rather than this field.
	 */
	long version;

	/**
	 * Set only through setLength; getLength computes its string from currentLength and never reads
	 * this field.
	 */
	String length;
	Properties metadata;
	Date date;
	int filecount;
	
	/**
	 * Reassigned by each metadata write, so it holds the stream of the latest write.
	 */
	FileOutputStream fos;

	protected final SharedPreferences sharedPreferences;
	
	/**
	 * Loads a dictation by UUID, or starts an empty one if no properties file exists.
	 * readRecordConfig must run first, because the default title formats getDate().
	 * sharedPreferences must be assigned before initSharedProfiles reads it.
	 */
	public Dictation(String uuid, Context context) {
		
		bookmarks = new HashMap<String, Bookmark>();
		
		bookmarksOrdered = new TreeSet<Bookmark>(new BookmarkComparator());
		
		this.uuid = uuid;
        this.context = context;

		readRecordConfig(context);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Written on every construction, even for a fresh UUID, so constructing a Dictation
		// registers it with the listing in DictationManager.
		sharedPreferences.edit().putString("com.zenveno.dictation.record_"+PreferenceKeys.UUID+uuid,uuid).commit();
		
		initSharedProfiles();

		metadata = new Properties();
		
		try {
			// A missing file jumps to the FileNotFoundException branch, which keeps default values
			// instead of failing.
			FileInputStream load = new FileInputStream(new File(Utils.getExternalFilesDir(context, null), uuid+".properties"));
			metadata.load(load);
			
			// Stores a default title ("<dictation string> <date time>") only when none exists, so
			// a title set through setDescription survives later loads.
			if (sharedPreferences.contains("com.zenveno.dictation.record_"+DictationKeys.TITLE+uuid)==false) {
				sharedPreferences.edit().putString("com.zenveno.dictation.record_"+DictationKeys.TITLE+uuid, context.getString(R.string.dictation)+" "+SimpleDateFormat.getDateTimeInstance().format(getDate())).commit();
			}
			description = (sharedPreferences.getString("com.zenveno.dictation.record_"+DictationKeys.TITLE+uuid, context.getString(R.string.dictation)+" "+SimpleDateFormat.getDateTimeInstance().format(getDate())));
			

			barcode = metadata.getProperty(DictationKeys.BARCODE.toString());
			
			// Each property is parsed on its own; a missing key gives null, which Integer.parseInt
			// rejects with NumberFormatException, so an absent value becomes 0.
			try {
				currentLength = Integer.parseInt(metadata.getProperty(DictationKeys.CURRENTLENGTH.toString()));
			} catch (NumberFormatException e) {
				currentLength = 0;
            }
			
			try {
				leftSlice = Integer.parseInt(metadata.getProperty(DictationKeys.LEFTSLICE.toString()));
			} catch (NumberFormatException e) {
				leftSlice = 0;
            }
			
			try {
				currentPosition = Integer.parseInt(metadata.getProperty(DictationKeys.CURRENTPOSITION.toString()));
			} catch (NumberFormatException e) {
				currentPosition = 0;
            }
			
			try {
				filecount = Integer.parseInt(metadata.getProperty(DictationKeys.FILECOUNT.toString()));
			} catch (NumberFormatException e) {
				filecount = 0;
            }
			
			// Both a stored 0 and a missing value fall back to the application sample rate
			// preference, whose default is "11025".
			try {
				samplingrate = Integer.parseInt(metadata.getProperty(DictationKeys.SAMPLINGRATE.toString()));
				if (samplingrate==0) {
					samplingrate = Integer.parseInt(sharedPreferences.getString("com.zenveno.dictation.application_"+PreferenceKeys.SAMPLERATE, "11025"));
				}
			} catch (NumberFormatException e) {
				samplingrate = Integer.parseInt(sharedPreferences.getString("com.zenveno.dictation.application_"+PreferenceKeys.SAMPLERATE, "11025"));
            }
			
			try {
				version = Integer.parseInt(metadata.getProperty(DictationKeys.VERSION.toString()));
			} catch (NumberFormatException nfe) {
				version = 0;
			}
			
			// Boolean.parseBoolean gives false for a missing key and for any text other than
			// "true" (ignoring case).
			locked = Boolean.parseBoolean(metadata.getProperty(DictationKeys.LOCKED.toString()));
			
			String storedBookmarkIDs = metadata.getProperty(DictationKeys.BOOKMARKIDS.toString());
			if (storedBookmarkIDs!=null) {
				// Splitting can yield empty strings, for example ";a;b" gives "", "a" and "b";
				// initBookmarks skips the empty ones.
				for (String lineElement : storedBookmarkIDs.split(";")) {
					bookmarkIDs.add(lineElement);
				}
			}
			
			// Needs metadata loaded and bookmarkIDs filled, which is why it runs last in this
			// block.
			initBookmarks();
			
			load.close();
			
		} catch (FileNotFoundException e) {
			// New dictation: no properties file exists yet, and none is written until a setter
			// calls writeMetadata.
			currentLength = 0;
			currentPosition = 0;
			leftSlice = 0;
			filecount = 0;
			samplingrate = Integer.parseInt(sharedPreferences.getString("com.zenveno.dictation.application_"+PreferenceKeys.SAMPLERATE, "11025"));
		} catch (IOException e) {
			// Other read errors are rethrown unchecked, so callers of the constructor see a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	public Dictation(Context context) {
		this(UUID.randomUUID().toString(), context);
	}
	
	/**
	 * Creates a dictation with a fresh UUID holding this one's audio files and properties. The
	 * setters first write a properties file for the copy, and then the byte copy of this
	 * dictation's properties file replaces it. The reload at the end therefore takes bookmarks,
	 * barcode and lock state from the copied file. The title is kept in preferences with " copy"
	 * appended, and copying the file does not touch it.
	 */
	public Dictation copy() {		
		Dictation copyDictation = new Dictation(UUID.randomUUID().toString(), context);
		
		copyDictation.setCurrentLength(getCurrentLength());
		copyDictation.setCurrentPosition(getCurrentPosition());
		copyDictation.setDate(getDate());
		copyDictation.setDescription(getDescription()+" copy");
		copyDictation.setFilecount(getFilecount());
		copyDictation.setLeftSlice(getLeftSlice());
		copyDictation.setLength(getLength());
		copyDictation.setSamplingrate(getSamplingrate());
		
		// copies the files
		InputStream is = null;
		OutputStream os = null;
		try {
			// Audio files use indexes 0 to filecount-1; each is streamed in 1024-byte chunks to
			// the same index under the copy's UUID.
			for (int f=0; f<getFilecount(); f++) {
				is = new BufferedInputStream(new FileInputStream(getAudioFileForIndex(f)));
				os = new BufferedOutputStream(new FileOutputStream(copyDictation.getAudioFileForIndex(f)));
				 
			    byte[] buffer = new byte[1024];
			    int length;
			     
			    while ((length = is.read(buffer)) > 0){
			       os.write(buffer, 0, length);
			    }
			     
			    is.close();
			    os.close();
			}
			File metadataFile = new File(Utils.getExternalFilesDir(context, null), uuid+".properties");
			
			// A dictation that was never written has no properties file, and then the copy keeps
			// the file its setters wrote.
			if (metadataFile.exists()) {
				
				is = new FileInputStream(metadataFile);
				os = new BufferedOutputStream(new FileOutputStream(new File(Utils.getExternalFilesDir(context, null), copyDictation.getUuid()+".properties")));
				 
			    byte[] buffer = new byte[1024];
			    int length;
			     
			    while ((length = is.read(buffer)) > 0){
			       os.write(buffer, 0, length);
			    }
			     
			    is.close();
			    os.close();
				
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
        }
		
		// Loaded again from the copied files, so its next write keeps what they hold.
		copyDictation = new Dictation(copyDictation.getUuid(), context);
		// Sets only the in-memory date; the copy's TIMESTAMP preference keeps its creation time,
		// so a later load shows that date.
		copyDictation.setDate(getDate());
		return copyDictation;
	}
	
	public Set<Bookmark> getBookmarks() {
		return bookmarksOrdered;
	}
	
	/**
	 * Returns the lowest bookmark at position+1 or later, compared by position; for example, with
	 * bookmarks at 100 and 200 and position 100 it returns 200. Returns null when none follows.
	 */
	public Bookmark nextBookmark(int position) {
		Bookmark dummy = new Bookmark();
		dummy.setPosition(position+1);
		Bookmark returnBookmark = bookmarksOrdered.ceiling(dummy);
		
		if (returnBookmark!=null && returnBookmark.getPosition()==position) {
			
			// look again without the bookmark at the current position
			TreeSet<Bookmark> otherBookmarks = new TreeSet<Bookmark>(new BookmarkComparator());
			otherBookmarks.addAll(bookmarksOrdered);
			otherBookmarks.remove(returnBookmark);
			returnBookmark = otherBookmarks.ceiling(dummy);
		}
		
		return (returnBookmark);
	}
	
	/**
	 * Returns the highest bookmark at position-1 or earlier; for example, with bookmarks at 100
	 * and 200 and position 200 it returns 100. Returns null when none comes before.
	 */
	public Bookmark previousBookmark(int position) {
		Bookmark dummy = new Bookmark();
		dummy.setPosition(position-1);
		Bookmark returnBookmark = bookmarksOrdered.floor(dummy);
		
		if (returnBookmark!=null && returnBookmark.getPosition()==position) {
			
			// look again without the bookmark at the current position
			TreeSet<Bookmark> otherBookmarks = new TreeSet<Bookmark>(new BookmarkComparator());
			otherBookmarks.addAll(bookmarksOrdered);
			otherBookmarks.remove(returnBookmark);
			returnBookmark = otherBookmarks.floor(dummy);
		}
		
		return (returnBookmark);
	}
	
	/**
	 * True once any profile share time is known, whether loaded from preferences or added by
	 * setSharedWithProfile.
	 */
	public boolean isShared() {
		return (!lastSharedDate.isEmpty());
	}
	
	/**
	 * Rebuilds both bookmark collections from the listed IDs and their BOOKMARKPOSITION<ID>
	 * properties.
	 */
	private void initBookmarks() {
		
		
		for (String ID : bookmarkIDs) {
			if (ID.length()==0) {
				continue;
			}
			Bookmark b = new Bookmark();
			// A listed ID with no position property makes parseInt throw NumberFormatException,
			// which the constructor does not catch.
			b.setPosition(Integer.parseInt(metadata.getProperty(DictationKeys.BOOKMARKPOSITION.toString()+ID)));
			b.setID(ID);
			bookmarks.put(ID, b);
			bookmarksOrdered.add(b);
		}
		
	}
	
	/**
	 * Uses a random UUID as the ID, so IDs differ even when positions match; the change is saved
	 * at once.
	 */
	public void addBookmark(int position) {
		String id = UUID.randomUUID().toString();
		Bookmark b = new Bookmark();
		b.setPosition(position);
		b.setID(id);
		bookmarks.put(id, b);
		
		bookmarksOrdered.add(b);
		saveBookmarks();
	}
	
	/**
	 * Writes one BOOKMARKPOSITION<ID> property per bookmark and stores the ID list as ";id1;id2"
	 * in HashMap order. Positions of removed bookmarks stay in the metadata but are no longer
	 * listed.
	 */
	public void saveBookmarks() {
		String bookmarkIDs = "";
		for (String key : bookmarks.keySet()) {
			Bookmark b = bookmarks.get(key);
			metadata.setProperty(DictationKeys.BOOKMARKPOSITION.toString()+b.getID(), b.getPosition()+"");
			bookmarkIDs+= ";"+b.getID();
		}
		bookmarkIDs.replaceFirst(";", "");
		metadata.setProperty(DictationKeys.BOOKMARKIDS.toString(), bookmarkIDs);
		writeMetadata();
	}
	
	public void deleteBookmark(String ID) {
		Bookmark remove = bookmarks.remove(ID);
		// The TreeSet locates the entry through the comparator, that is by position, not by ID.
		bookmarksOrdered.remove(remove);
		saveBookmarks();
	}
	
	/**
	 * Reads the creation timestamp and title from preferences. A new record takes the current time
	 * as its date, which is stored once so that later loads keep it.
	 */
	private void readRecordConfig(Context context) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		date = new Date(sharedPreferences.getLong("com.zenveno.dictation.record_"+DictationKeys.TIMESTAMP+uuid, System.currentTimeMillis()));
		
		// Relies on date having been set on the line above, because the default title formats
		// getDate().
		description = (sharedPreferences.getString("com.zenveno.dictation.record_"+DictationKeys.TITLE+uuid, context.getString(R.string.dictation)+" "+SimpleDateFormat.getDateTimeInstance().format(getDate())));

		if (sharedPreferences.contains("com.zenveno.dictation.record_"+DictationKeys.TIMESTAMP+uuid)==false) {
			sharedPreferences.edit().putLong("com.zenveno.dictation.record_"+DictationKeys.TIMESTAMP+uuid, date.getTime()).commit();
		}
		
	}
	
	public int getSamplingrate() {
		return samplingrate;
	}
	
	public void setSamplingrate(int samplingrate) {
		this.samplingrate = samplingrate;
		metadata.setProperty(DictationKeys.SAMPLINGRATE.toString(), ""+samplingrate);
		writeMetadata();
	}
	
	public void setBarcode(String barcode) {
		this.barcode = barcode;
		// Properties is a Hashtable, so a null barcode throws NullPointerException here after the
		// field is already set.
		metadata.setProperty(DictationKeys.BARCODE.toString(), barcode);
		writeMetadata();
	}
	
	public String getBarcode() {
		return barcode;
	}
	
	/**
	 * Collects share times from preference keys built as prefix + PROFILESHAREDPREFERENCESKEY +
	 * uuid + SHAREDPROFILEDIVIDER + profile UUID, the format setSharedWithProfile writes;
	 * stripping the prefix leaves the profile UUID.
	 */
	private void initSharedProfiles() {
		for (String key : sharedPreferences.getAll().keySet()) {
			if (key.contains("com.zenveno.dictation.plugin_"+PreferenceKeys.PROFILESHAREDPREFERENCESKEY+uuid+PreferenceKeys.SHAREDPROFILEDIVIDER)) {
				String profileUUID = key.replaceAll("com.zenveno.dictation.plugin_"+PreferenceKeys.PROFILESHAREDPREFERENCESKEY+uuid+PreferenceKeys.SHAREDPROFILEDIVIDER, "");
				new SharingManager(context).getProfile(profileUUID);
				Date lastShared = new Date(sharedPreferences.getLong(key, 0));
				lastSharedDate.put(profileUUID, lastShared);
			}
		}
	}
	
	/**
	 * Returns the length in units of ten seconds, rounded. Integer division first gives whole
	 * seconds: 441000 samples at 11025 Hz give 40 s and so 4, while 45 s gives 4.5, which rounds
	 * to 5.
	 */
	public int getDLength() {
				
		int sampling = getSamplingrate();
		
		if (sampling==0) {
			sampling = 11025;
		}
		
		return (int) Math.round(currentLength/sampling/10.0);
	}
	
	public String getLength() {
		return (getLength(false));
	}
	
	/**
	 * Formats whole seconds as [h:]m:ss, or as hh:mm:ss when forced. For example, currentLength
	 * 40,252,275 at 11025 Hz is 3651 s, which is 1 h, 0 min and 51 s and gives "1:00:51"; 75 s
	 * gives "1:15".
	 */
	public String getLength(boolean forceLongFormat) {
		
		int sampling = getSamplingrate();
		
		if (sampling==0) {
			sampling = 11025;
		}
		
		// Integer division, so the fraction of a second is dropped before the value becomes a
		// double.
		double length = currentLength/sampling;
		
		int minutes = 0;
		int hours = 0;
		
		while (length>=3600) {
			length=length-3600;
			hours++;
		}
		
		while (length>=60) {
			length=length-60;
			minutes++;
		}
		
		String hourString = "";
		
		// Two-digit hours when there are 10 or more or the long format is forced, one digit for 1
		// to 9, and no hour part under an hour.
		if (hours>9 || forceLongFormat) {
			hourString = new DecimalFormat("00").format(hours)+":";
		} else if (hours>0) {
			hourString = new DecimalFormat("0").format(hours)+":";	
		}
		
		String minuteString = "";
		
		// Minutes get two digits once an hour part exists, so that "1:05:00" is not shown as
		// "1:5:00".
		if (minutes>9 || hours>0 || forceLongFormat) {
			minuteString = hourString+new DecimalFormat("00").format(minutes) +":"+new DecimalFormat("00").format(length) ;
		} else {
			minuteString = hourString+new DecimalFormat("0").format(minutes) +":"+new DecimalFormat("00").format(length) ;
		}
		
		return minuteString;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * The version is part of the export file name in getDictationFile, so bumping it yields a new
	 * file name.
	 */
	public void increaseVersion() {
		version++;
		metadata.setProperty(DictationKeys.VERSION.toString(), ""+version);
		writeMetadata();
	}
	
	/**
	 * Reads the stored property rather than the field; a missing or non-numeric value gives 0.
	 */
	public long getVersion() {
		try {
			return Long.parseLong(metadata.getProperty(DictationKeys.VERSION.toString()));
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
	
	public File getDictationDirectory() {
		return Utils.getExternalFilesDir(context, null);
	}
	
	public File getDictationFile(Profile profile) {		
		return (getDictationFile(profile, true));
	}
	
	/**
	 * The name is <uuid>.std.<version>.<exporter>, with .<encryption suffix> added only when
	 * encrypted is true and the profile's encryption type is not NONE.
	 */
	public File getDictationFile(Profile profile, boolean encrypted) {		
		String filename = getUuid()+".std."+getVersion()+"."+profile.getAudioExporter();
		if (encrypted && (!profile.getEncryptionType().equals(EncryptionType.NONE)))
			filename = filename+"."+profile.getEncryptionSuffix();
		return new File(getDictationDirectory(), filename);
	}
	
	/**
	 * Returns the live map, so changes made by callers affect isShared.
	 */
	public HashMap<String, Date> getLastSharedDate() {
		return lastSharedDate;
	}
	
	public void setLength(String length) {
		this.length = length;
	}
	
	public Date getDate() {
		return date;
	}
	
	/**
	 * Changes only the field; the TIMESTAMP preference stays, so the next load restores the stored
	 * date.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Saved to preferences immediately, since that is where the constructor and readRecordConfig
	 * read the title.
	 */
	public void setDescription(String description) {
		this.description = description;
		sharedPreferences.edit().putString("com.zenveno.dictation.record_"+DictationKeys.TITLE+uuid,this.description).commit();
	}
	
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * Stores the share time under a key that initSharedProfiles recognises on the next load, using
	 * the preferences of the given context.
	 */
	public void setSharedWithProfile(Context context, Profile profile) {
		Date shareDate = new Date();
		lastSharedDate.put(profile.getUuid(), shareDate);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong("com.zenveno.dictation.plugin_"+PreferenceKeys.PROFILESHAREDPREFERENCESKEY+uuid+PreferenceKeys.SHAREDPROFILEDIVIDER+profile.getUuid(), shareDate.getTime()).commit();

	}
	
	/**
	 * Null if this dictation was never shared with that profile.
	 */
	public Date getLastSharedDate(Profile profile) {
		return lastSharedDate.get(profile.getUuid());
	}
	
	public int getCurrentPosition() {
		return currentPosition;
	}
	
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
		metadata.setProperty(DictationKeys.CURRENTPOSITION.toString(), currentPosition+"");
		writeMetadata();
	}
	
	public int getLeftSlice() {
		return leftSlice;
	}
	
	public void setLeftSlice(int leftSlice) {
		this.leftSlice = leftSlice;
		metadata.setProperty(DictationKeys.LEFTSLICE.toString(), leftSlice+"");
		writeMetadata();
	}
	
	/**
	 * Reads the stored property rather than the field; a missing value gives 0.
	 */
	public int getCurrentLength() {
		try {
			return Integer.parseInt(metadata.getProperty(DictationKeys.CURRENTLENGTH.toString()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public void setCurrentLength(int currentLength) {
		this.currentLength = currentLength;
		metadata.setProperty(DictationKeys.CURRENTLENGTH.toString(), currentLength+"");
		writeMetadata();
	}
	
	public void setFilecount(int fileCount) {
		this.filecount = fileCount;
		metadata.setProperty(DictationKeys.FILECOUNT.toString(), fileCount+"");
		writeMetadata();
	}
	
	/**
	 * Reads the stored property; delete uses the filecount field instead.
	 */
	public int getFilecount() {
		try {
			return Integer.parseInt(metadata.getProperty(DictationKeys.FILECOUNT.toString()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Serialises all of the Properties to <uuid>.properties, replacing the file. A throttled call
	 * stores nothing, and its change reaches disk only with a later write.
	 */
	private void writeMetadata(boolean force) {
		if (!force) {
			// in async mode, writes are throttled to one per 500 ms
			if (async && (System.currentTimeMillis()-lastsave <= 500)) {
		        return;
			}
		}
		
        // Stamped before the write, so a write that throws still counts for throttling.
        lastsave = System.currentTimeMillis();
        try {
            File metadataFile = new File(Utils.getExternalFilesDir(context, null), uuid+".properties");
			fos = new FileOutputStream(metadataFile);
			metadata.store(fos, "");
			fos.close();
        } catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void writeMetadata() {
		writeMetadata(false);
	}
	
	/**
	 * Orders by position only; used by bookmarksOrdered and by the temporary sets in nextBookmark
	 * and previousBookmark.
	 */
	private class BookmarkComparator implements Comparator<Bookmark> {

		@Override
		public int compare(Bookmark o1, Bookmark o2) {
			Integer position1 = o1.getPosition();
			Integer position2 = o2.getPosition();
			return position1.compareTo(position2);
		}
	}
	
	/**
	 * Assumes 2 bytes per sample, converts to MB and rounds to two decimals: 1,048,576 samples
	 * give 2,097,152 bytes and "2.0 MB".
	 */
	public String getSizeString() {
		float sizeSixteenBit = (((((float)getCurrentLength())*16f)/8f)/1024f/1024f);
		sizeSixteenBit = (Math.round(sizeSixteenBit*100f))/100f; 
		return sizeSixteenBit+" MB";
	}
	
	/**
	 * Returns two bytes per stored sample as a float.
	 */
	public float getSizeInBytes() {
		float sizeSixteenBit =  (((((float)getCurrentLength())*16f)/8f));
		sizeSixteenBit = (Math.round(sizeSixteenBit*100f))/100f; 
		return sizeSixteenBit;
	}
	
	/**
	 * Removes preference keys that start with this record's UUID marker, so DictationManager no
	 * longer lists the dictation, then deletes the properties file and audio files 0 to
	 * filecount-1.
	 */
	public void delete() {
		// remove the stored record entries
		for (String key : sharedPreferences.getAll().keySet()) {
			if (key.startsWith("com.zenveno.dictation.record_"+PreferenceKeys.UUID+uuid)) {
				sharedPreferences.edit().remove(key).commit();
			}
		}
		
		File metadataFile = new File(Utils.getExternalFilesDir(context, null), uuid+".properties");
		metadataFile.delete();
		
		for (int f=0; f<filecount; f++) {
			getAudioFileForIndex(f).delete();
		}
	}
	
	/**
	 * Builds the name AudioData.std.<uuid>.<index>.wav in the dictation directory.
	 */
	public File getAudioFileForIndex(int f) {
		return new File(getDictationDirectory(), "AudioData.std."+getUuid()+"."+f+".wav");
	}
	
	public void setLocked(boolean lock) {
		this.locked = lock;
		// Stored as text because the constructor reads it back with Boolean.parseBoolean.
		String locked = "false";
		if (lock) {
			locked = "true";
		}
		
		metadata.setProperty(DictationKeys.LOCKED.toString(), locked);
		writeMetadata();
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Kept in memory only; it is not saved and resets to false on each load.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Throws DictamusHandleException at the first missing audio file, with detail text listing the
	 * id, version, date, file count and each file in the directory with its size and modification
	 * time; returns normally when every file exists.
	 */
	public void checkDictationFiles() {
		for (int f=0; f<getFilecount(); f++) {
			if (!getAudioFileForIndex(f).exists()) {
				
				File dictationFilesDir = getAudioFileForIndex(f).getParentFile();
				
				StringBuffer sb  = new StringBuffer(); 
				sb.append("Dictation id: "+getUuid()+"\n");
				sb.append("Version: "+getVersion()+"\n");
				sb.append("Date: "+SimpleDateFormat.getDateTimeInstance().format(getDate())+"\n");
				sb.append("Dictation files:"+getFilecount()+"\n\n");
				
				for (String filename : dictationFilesDir.list()) {
					sb.append(filename+" "+new File(dictationFilesDir, filename).length()+" "+(new SimpleDateFormat().format(new Date(new File(dictationFilesDir, filename).lastModified())))+"\n\n");
				}
				
				throw new DictamusHandleException("There was an error initializing the dictation files.", sb.toString());
			}
		}
	}
	
	public boolean isAsync() {
		return async;
	}
	
	/**
	 * Turning async off forces a write that saves any change dropped while throttled; turning it
	 * on writes nothing.
	 */
	public void setAsync(boolean async) {
		this.async = async;
		if (async == false) {
			writeMetadata(true);
		}
	}
	
	public int describeContents() {
	    return 0;
	}

}

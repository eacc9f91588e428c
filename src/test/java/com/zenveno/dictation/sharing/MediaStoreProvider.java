/*
 * The provider keeps each insert as a copy of its values plus an empty temp file in the cache
 * directory and returns a Uri whose id is the entry's list index. openFile turns that id back into
 * the index and opens the same file, so what a sharer writes through the Uri is what Entry.bytes
 * later reads. Inserts may be held by a latch or refused through a flag, and insertArrived lets a
 * test see that an insert is waiting. The list is changed and read under its own lock, while
 * query, getType, delete and update do nothing.
 */
package com.zenveno.dictation.sharing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The device's media store for sharing tests, under its authority "media": keeps each inserted
 * record with the bytes written to it. A test may hold inserts until it lets them through, and
 * may have the store refuse them, as a full device does.
 */
public class MediaStoreProvider extends ContentProvider {

    /** One inserted record: its values and the file its content was written to. */
    public static final class Entry {
        /**
         * A copy made at insert, so later changes to the caller's values do not reach it.
         */
        public final ContentValues values;
        private final File file;

        Entry(ContentValues values, File file) {
            this.values = values;
            this.file = file;
        }

        public String name() {
            return values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        }

        public String relativePath() {
            return values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        }

        public byte[] bytes() throws IOException {
            return Files.readAllBytes(file.toPath());
        }
    }

    /**
     * An entry's index here is the id in the Uri that insert returns for it.
     */
    public final List<Entry> entries = new ArrayList<>();
    /** Inserts wait until this is counted down; unless set, they go through. */
    public volatile CountDownLatch inserts = new CountDownLatch(0);
    /** Counted down when the first insert arrives. */
    public final CountDownLatch insertArrived = new CountDownLatch(1);
    /**
     * While true, insert returns null and adds no entry.
     */
    public volatile boolean refuse;

    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Counted down before waiting, so a test can see the insert has arrived while the latch
        // still holds it.
        insertArrived.countDown();
        try {
            // With the default count of 0 this returns at once.
            inserts.await();
            if (refuse) {
                return null;
            }
            // The file stays empty until the sharer writes to it through openFile.
            File file = File.createTempFile("media", ".bin", getContext().getCacheDir());
            synchronized (entries) {
                entries.add(new Entry(new ContentValues(values), file));
                // The id is the new index: the first insert gets 0 and the third gets 2.
                return ContentUris.withAppendedId(uri, entries.size() - 1);
            }
        } catch (InterruptedException | IOException e) {
            // Interruption, or a temp file that cannot be made, also returns null, just as a
            // refusal does.
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized (entries) {
            // An id that did not come from insert, -1 for a Uri without one among them, makes get
            // throw IndexOutOfBoundsException.
            File file = entries.get((int) ContentUris.parseId(uri)).file;
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

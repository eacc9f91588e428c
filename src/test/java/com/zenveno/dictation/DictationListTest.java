/*
 * Exercises the dictation list of the free build end to end: row contents and order, the
 * new-dictation button and its five-entry limit, deleting one dictation by long press, and the
 * multi-select mode with its select-all, delete and share actions. Dictations are created on disk
 * through TestSupport with short pauses between them, so each has its own date and the newest
 * appears in row 0. Row views exist only after layOut, so the helpers lay the list out before and
 * after each interaction. Deletion is checked three ways: the UUID preference entries counted by
 * registeredDictations, the files on disk and the rows left in the list.
 */
package com.zenveno.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveno.dictation.fragment.DictationListFragment;
import com.zenveno.dictation.fragment.DictationListSelectFragment;
import com.zenveno.dictation.free.DictationsFreeActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.SharingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The dictation list of the free build: rows, new, delete, multi-select, delete and share the selected. */
@RunWith(RobolectricTestRunner.class)
public class DictationListTest {

    /**
     * Prefix of the per-dictation preference entries; the same string is the intent extra that
     * holds the UUID.
     */
    private static final String UUID_EXTRA = "com.zenveno.dictation.record_" + PreferenceKeys.UUID;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The mode flag is static and can outlive a test, so each test starts in single-select
        // mode.
        DictationsActivity.multiSelect = false;
        // As after the first launch's sample-rate scan, so the list screen opens on its own.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.zenveno.dictation.application_" + PreferenceKeys.SCANNEDSAMPLERATES, "8000,11025,16000,22050,44100")
                .commit();
    }

    @Test
    public void listShowsEachDictationAndIsRebuiltOnResume() throws Exception {
        // Recorded first with 2 seconds, then with 75, so the newer one heads the list.
        Dictation older = recorded(2);
        Dictation newer = recorded(75);
        String archive = TestSupport.storeProfile(app, Plugins.EXPORT, "Archive", Collections.emptyMap());
        // Only the older dictation gets a share entry, against an export profile named Archive.
        older.setSharedWithProfile(app, new SharingManager(app).getProfile(archive));
        ActivityController<DictationsFreeActivity> controller = Robolectric.buildActivity(DictationsFreeActivity.class).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        layOut(list);

        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals(newer.getDescription(), text(first, R.id.recordtitle));
        // 75 seconds are shown as 1:15.
        assertEquals("1:15", text(first, R.id.recordlength));
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(newer.getDate()), text(first, R.id.recorddate));
        // Unshared rows hide the icon as INVISIBLE, which keeps its space, not GONE.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.sharedIcon).getVisibility());
        View second = list.getChildAt(1);
        assertEquals(older.getDescription(), text(second, R.id.recordtitle));
        assertEquals("0:02", text(second, R.id.recordlength));
        assertEquals(View.VISIBLE, second.findViewById(R.id.sharedIcon).getVisibility());

        // A dictation added while the screen is open appears only after the resume rebuilds the
        // adapter.
        recorded(1);
        controller.pause().resume();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void newDictationButtonCreatesOneAndOpensTheRecorder() {
        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();

        // The tap registers a new dictation, opens the recorder with its UUID and already shows it
        // in the list.
        activity.findViewById(R.id.newdictationbutton).performClick();

        List<Dictation> dictations = new ArrayList<>(new DictationManager(app).getDictations());
        assertEquals(1, dictations.size());
        Intent recorder = shadowOf(app).getNextStartedActivity();
        assertEquals(DictationActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals(dictations.get(0).getUuid(), recorder.getStringExtra(UUID_EXTRA));
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void freeBuildRefusesASixthDictation() throws Exception {
        // Fills the free build's limit of five stored dictations.
        for (int i = 0; i < 5; i++) {
            recorded(1);
        }
        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();

        // The sixth attempt shows the restriction dialog, starts nothing and stores nothing.
        activity.findViewById(R.id.newdictationbutton).performClick();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Free version restriction", shadowOf(error).getTitle().toString());
        assertEquals("You can only create 5 entries in the free version.", shadowOf(error).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(5, registeredDictations());
    }

    @Test
    public void longPressAsksAndYesDeletesFilesPreferencesAndRow() throws Exception {
        Dictation kept = recorded(1);
        Dictation doomed = recorded(1);
        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);

        // Row 0 holds the later, doomed dictation because newer rows come first.
        longPress(list, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete dictation: " + doomed.getDescription() + "?", shadowOf(ask).getTitle().toString());
        // Answering No keeps both dictations registered.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, registeredDictations());

        longPress(list, 0);
        // Answering Yes removes the preference entry, the first audio file and the properties
        // file, and leaves the other dictation's files in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(new DictationManager(app).getDictation(doomed.getUuid()));
        assertFalse(doomed.getAudioFileForIndex(0).exists());
        assertFalse(new File(doomed.getDictationDirectory(), doomed.getUuid() + ".properties").exists());
        assertTrue(kept.getAudioFileForIndex(0).exists());
        layOut(list);
        assertEquals(1, list.getChildCount());
        assertEquals(kept.getDescription(), text(list.getChildAt(0), R.id.recordtitle));
    }

    @Test
    public void multiSelectTogglesRowsSelectsAllUnselectsAllAndGoesBack() throws Exception {
        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();
        // With no dictations, the multi-select item leaves the single-select fragment shown.
        shadowOf(activity).clickMenuItem(R.id.multipleselectmenu);
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(activity) instanceof DictationListFragment);

        recorded(1);
        recorded(1);
        // With two rows, multi-select replaces the fragment and every row shows an unchecked box.
        ListView list = enterMultiSelect(activity);
        // A tap toggles only the tapped row, and a second tap clears it again.
        tap(list, 0);
        assertEquals(List.of(true, false), marks(list));
        tap(list, 0);
        assertEquals(List.of(false, false), marks(list));
        shadowOf(activity).clickMenuItem(R.id.selectall);
        assertEquals(List.of(true, true), marks(list));
        shadowOf(activity).clickMenuItem(R.id.unselectall);
        assertEquals(List.of(false, false), marks(list));

        // Switching back to single select restores the plain list fragment.
        shadowOf(activity).clickMenuItem(R.id.singleselect);
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(activity) instanceof DictationListFragment);

        enterMultiSelect(activity);
        // The first Back leaves multi-select for the list without finishing; only a second Back
        // finishes the activity.
        pressBack(activity);
        assertTrue(shownFragment(activity) instanceof DictationListFragment);
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteSelectedAsksAndDeletesOnlyTheSelected() throws Exception {
        Dictation last = recorded(1);
        Dictation middle = recorded(1);
        // Created last, so first sits in row 0 and last in row 2, with middle between them.
        Dictation first = recorded(1);
        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();
        ListView list = enterMultiSelect(activity);
        // Tapping rows 0 and 2 selects first and last.
        tap(list, 0);
        tap(list, 2);

        shadowOf(activity).clickMenuItem(R.id.deleteall);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirmdeletedictations), shadowOf(ask).getMessage().toString());
        // Cancelling the confirmation deletes nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, registeredDictations());

        shadowOf(activity).clickMenuItem(R.id.deleteall);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, registeredDictations());
        assertNotNull(new DictationManager(app).getDictation(middle.getUuid()));
        assertFalse(first.getAudioFileForIndex(0).exists());
        assertFalse(last.getAudioFileForIndex(0).exists());
        // The list stays in multi-select, with the single remaining row unchecked.
        assertEquals(List.of(false), marks(list));
    }

    @Test
    public void shareSelectedOffersProfilesAndSharesThroughTheTappedOne() throws Exception {
        // An FTP profile with no settings, which is offered but incomplete.
        TestSupport.storeProfile(app, Plugins.FTP, "Office", Collections.emptyMap());
        recorded(1);
        Dictation chosen = recorded(1);
        DictationsFreeActivity activity = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();
        ListView list = enterMultiSelect(activity);
        // Selects only chosen, which as the newer dictation is row 0.
        tap(list, 0);

        shadowOf(activity).clickMenuItem(R.id.sharedictationsmenu);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.selectprofile), shadowOf(chooser).getTitle().toString());
        // The chooser's content view is itself the list of profiles.
        ListView profiles = (ListView) shadowOf(chooser).getView();
        layOut(profiles);
        assertEquals(List.of("Default-Email", "Default-Export", "Office"), names(profiles));

        profiles.getChildAt(2).performClick();
        AlertDialog incomplete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.profileincomplete), shadowOf(incomplete).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        profiles.getChildAt(1).performClick();
        Intent sharing = shadowOf(app).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), sharing.getComponent().getClassName());
        TestSupport.awaitSharing(app, 30);
        // The chosen dictation is marked shared once the share through the export profile
        // completes.
        assertTrue(new DictationManager(app).getDictation(chosen.getUuid()).isShared());
    }

    /** A recorded dictation with a date of its own: the list keeps one dictation per date. */
    private Dictation recorded(int seconds) throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, seconds);
        // Waits 5 ms so the next dictation's date is later than this one.
        Thread.sleep(5);
        return dictation;
    }

    /**
     * Counts dictations as preference keys that start with the UUID prefix, one key per registered
     * dictation, so two recorded dictations give 2.
     */
    private int registeredDictations() {
        int count = 0;
        for (String key : PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet()) {
            if (key.startsWith(UUID_EXTRA)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Switches to multi-select through the menu and asserts that the select fragment took over
     * before returning the list.
     */
    private static ListView enterMultiSelect(DictationsActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.multipleselectmenu);
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(activity) instanceof DictationListSelectFragment);
        return activity.findViewById(android.R.id.list);
    }

    /**
     * The fragment currently placed in the activity's content view.
     */
    private static Fragment shownFragment(DictationsActivity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void pressBack(DictationsActivity activity) {
        // Sends a full Back press, key down then key up, and the idle then runs any fragment
        // change it caused.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private static void tap(ListView list, int position) {
        layOut(list);
        // Lays out before the click so the row view exists, and after it so the rows rebind with
        // the new selection marks.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        layOut(list);
    }

    private static void longPress(ListView list, int position) {
        // Calls the list's long-click listener directly with the row view, position and id, as a
        // long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
    }

    /** The selection mark of each row: true where it shows the checked box. */
    private static List<Boolean> marks(ListView list) {
        layOut(list);
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView box = list.getChildAt(i).findViewById(R.id.checkBox1);
            assertEquals(View.VISIBLE, box.getVisibility());
            // A row counts as marked when its box image was created from the platform's
            // checked-box drawable.
            marks.add(shadowOf(box.getDrawable()).getCreatedFromResId() == android.R.drawable.checkbox_on_background);
        }
        return marks;
    }

    private static List<String> names(ListView profiles) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < profiles.getChildCount(); i++) {
            // Reads each chooser row's profile name in display order.
            names.add(text(profiles.getChildAt(i), R.id.profiledialogname));
        }
        return names;
    }

    private static void layOut(ListView list) {
        // Flushes pending main-looper work, then measures and lays out the list at 480 by 800 so
        // row views exist for getChildAt.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

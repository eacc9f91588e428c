/*
 * Drives the details screen of a single recorded dictation through the real launch path:
 * openDetails starts the list, taps its only row and builds DetailsActivity from the intent the
 * list started. Each test then checks one feature of the screen: the shown fields, editing the
 * description in a dialog, opening the recorder, scanning a barcode with QRActivity under granted
 * or refused camera permission, and the profile list with its last share dates. Results are read
 * both from the views and back from storage through a new DictationManager, so a change must be
 * persisted and not only displayed.
 */
package com.zenveno.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenveno.dictation.free.DictationsFreeActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.qr.QRActivity;
import com.zenveno.dictation.sharing.Profile;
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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The details screen of one dictation, opened from the list as a user taps a row. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Intent extra name that carries a dictation's UUID between the list, details and recorder
     * screens.
     */
    private static final String UUID_EXTRA = "com.zenveno.dictation.record_" + PreferenceKeys.UUID;

    private Application app;
    private Dictation dictation;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As after the first launch's sample-rate scan, so the list screen opens on its own.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.zenveno.dictation.application_" + PreferenceKeys.SCANNEDSAMPLERATES, "8000,11025,16000,22050,44100")
                .commit();
        // One 60-second dictation, so the list shows exactly one row, at position 0.
        dictation = TestSupport.recordedDictation(app, 60);
        dictation.setBarcode("4006381333931");
    }

    @Test
    public void rowTapShowsDescriptionDateLengthSizeAndBarcode() {
        DetailsActivity details = openDetails().get();

        assertEquals(dictation.getDescription(), text(details, R.id.detailsDescription));
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(dictation.getDate()), text(details, R.id.detailsDate));
        // 60 seconds are shown as minutes and two-digit seconds.
        assertEquals("1:00", text(details, R.id.detailsLength));
        assertEquals("1.26 MB", text(details, R.id.detailsSize));
        assertEquals("4006381333931", text(details, R.id.detailsBarcode));
    }

    @Test
    public void descriptionTapEditsAndStoresTheDescription() {
        DetailsActivity details = openDetails().get();

        details.findViewById(R.id.detailsDescription).performClick();
        // Lets the posted dialog transaction run before the fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) details.getFragmentManager().findFragmentByTag("editdescription");
        EditText field = dialog.getDialog().findViewById(R.id.txt_your_name);
        assertEquals(dictation.getDescription(), field.getText().toString());
        field.setText("Minutes of the board meeting");
        // Confirming with the Done action stores the text and dismisses the dialog; the idle runs
        // the dismissal, so the tag is gone afterwards.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();

        assertNull(details.getFragmentManager().findFragmentByTag("editdescription"));
        assertEquals("Minutes of the board meeting", text(details, R.id.detailsDescription));
        // Read through a fresh manager, so the new description must have been written to storage.
        assertEquals("Minutes of the board meeting",
                new DictationManager(app).getDictation(dictation.getUuid()).getDescription());
    }

    @Test
    public void recordButtonOpensTheRecorderForThisDictation() {
        DetailsActivity details = openDetails().get();

        details.findViewById(R.id.detailsRecordButton).performClick();

        Intent recorder = shadowOf(app).getNextStartedActivity();
        assertEquals(DictationActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals(dictation.getUuid(), recorder.getStringExtra(UUID_EXTRA));
    }

    @Test
    public void scannedCodeBecomesTheBarcode() {
        DetailsActivity details = openDetails().get();
        details.findViewById(R.id.detailsBarcodeButton).performClick();
        // The barcode button starts the scanner for a result, and its intent is reused to build
        // QRActivity as if the system had launched it.
        Intent scan = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(QRActivity.class.getName(), scan.getComponent().getClassName());

        QRActivity qr = Robolectric.buildActivity(QRActivity.class, scan).setup().get();
        // Setting up the scanner first requests the camera permission; the request code from that
        // request is passed back with the grant.
        assertEquals(Manifest.permission.CAMERA, shadowOf(qr).getLastRequestedPermission().requestedPermissions[0]);
        qr.onRequestPermissionsResult(shadowOf(qr).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the scanner view become the content root.
        assertTrue(((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0) instanceof ZXingScannerView);
        qr.handleResult(new Result("CASE-2024-0815", null, null, BarcodeFormat.QR_CODE));
        assertTrue(qr.isFinishing());
        // The result arrives cancelled and without data, so the barcode now shown must come from
        // storage, where the scanner put it, and not from the result intent.
        shadowOf(details).receiveResult(scan, Activity.RESULT_CANCELED, null);

        assertEquals("CASE-2024-0815", text(details, R.id.detailsBarcode));
        assertEquals("CASE-2024-0815", new DictationManager(app).getDictation(dictation.getUuid()).getBarcode());
    }

    @Test
    public void refusedCameraClosesTheScannerAndKeepsTheBarcode() {
        DetailsActivity details = openDetails().get();
        details.findViewById(R.id.detailsBarcodeButton).performClick();
        Intent scan = shadowOf(details).getNextStartedActivityForResult().intent;

        QRActivity qr = Robolectric.buildActivity(QRActivity.class, scan).setup().get();
        // A denial makes the scanner finish with a toast, and the details screen keeps the barcode
        // set in setUp.
        qr.onRequestPermissionsResult(shadowOf(qr).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(qr.isFinishing());
        assertEquals("Need camera permissions to read barcode", ShadowToast.getTextOfLatestToast());
        shadowOf(details).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("4006381333931", text(details, R.id.detailsBarcode));
    }

    @Test
    public void profilesShowTheirLastShareDateAndATapSharesThisDictation() throws Exception {
        // A third profile with no settings, which makes it incomplete.
        TestSupport.storeProfile(app, Plugins.FTP, "Office", Collections.emptyMap());
        SharingManager sharing = new SharingManager(app);
        Profile email = null;
        for (Profile profile : sharing.getConfiguredProfiles()) {
            if (profile.getName().equals("Default-Email")) {
                email = profile;
            }
        }
        // Gives the e-mail profile a share date, so its row shows one while the export row stays
        // empty.
        dictation.setSharedWithProfile(app, email);
        ActivityController<DetailsActivity> controller = openDetails();
        ListView profiles = controller.get().findViewById(R.id.detailsProfiles);
        layOut(profiles);

        // The seeded e-mail and export profiles come first, then the stored FTP profile.
        assertEquals(3, profiles.getChildCount());
        assertEquals("Default-Email", rowText(profiles, 0, R.id.providerRowTitle));
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(dictation.getLastSharedDate(email)),
                rowText(profiles, 0, R.id.providerRowLastShareDate));
        assertEquals("Default-Export", rowText(profiles, 1, R.id.providerRowTitle));
        assertEquals("", rowText(profiles, 1, R.id.providerRowLastShareDate));
        assertEquals("Office", rowText(profiles, 2, R.id.providerRowTitle));

        // Tapping the incomplete profile shows an error dialog and starts no sharing.
        profiles.getChildAt(2).performClick();
        AlertDialog incomplete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.profileincomplete), shadowOf(incomplete).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The export profile is complete, so tapping it starts SharingActivity for this dictation.
        profiles.getChildAt(1).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), started.getComponent().getClassName());
        TestSupport.awaitSharing(app, 30);
        // Pausing and resuming rebuilds the profile rows, so the export row now shows the date
        // written by the finished share.
        controller.pause().resume();
        layOut(profiles);
        assertFalse(rowText(profiles, 1, R.id.providerRowLastShareDate).isEmpty());
    }

    /** Launches the list, taps the dictation's row and starts the details screen it asks for. */
    private ActivityController<DetailsActivity> openDetails() {
        DictationsFreeActivity list = Robolectric.buildActivity(DictationsFreeActivity.class).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // Rows exist only after a layout pass, so the list is laid out before child 0 is read.
        layOut(rows);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(dictation.getUuid(), details.getStringExtra(UUID_EXTRA));
        // setup() drives the details screen to resumed; the controller is returned so tests can
        // pause and resume it.
        return Robolectric.buildActivity(DetailsActivity.class, details).setup();
    }

    private static void layOut(ListView list) {
        // Runs pending main-looper work first so adapter changes apply, then measures and lays out
        // the list at a fixed 480 by 800 so ListView creates its row views; without this,
        // getChildAt returns null.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Reads a TextView inside the row now shown at that position; the list must have been laid
     * out.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

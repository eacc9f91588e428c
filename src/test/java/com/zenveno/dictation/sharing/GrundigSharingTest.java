/*
 * Tests the Grundig e-mail profile against a GreenMail SMTP server started and stopped around each
 * test. A profile is stored from a settings map, and sharing through it opens GrundigPresenter,
 * whose fields start from the profile's values. Pressing submit starts SharingActivity and the
 * share's work, which mails the audio and an XML companion that holds the presenter's values. Two
 * further tests check that a profile without a recipient refuses to share, and which defaults the
 * settings screen gives a new profile.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SharingActivity;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.free.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.emaildirect.specialuploaders.GrundigPresenter;
import com.zenveno.dictation.sharing.emaildirect.specialuploaders.GrundigProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

@RunWith(RobolectricTestRunner.class)
public class GrundigSharingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A dynamic port keeps runs from colliding, and profileSettings reads back whichever port was
     * chosen.
     */
    private final GreenMail mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    @Before
    public void startMailbox() {
        mailbox.start();
        // This is the login that profileSettings stores as USER and PASSWORD, and its address is
        // the sender's.
        mailbox.setUser("doctor@practice.example", "doctor", "secret");
    }

    @After
    public void stopMailbox() {
        mailbox.stop();
    }

    @Test
    public void theMailGoesToTheRecipientWithTheAudioAndTheCompanionOfThePresenterValues() throws Exception {
        // Recipient, author and work type come from the profile here; the presenter must show them
        // before they are overwritten below.
        Map<String, Object> settings = profileSettings();
        settings.put("RECIPIENTNAME", "Office");
        settings.put("RECIPIENTEMAIL", "office@typing.example");
        settings.put("AUTHOR", "Dr Default");
        settings.put("WORKTYPE", "Letter");
        String uuid = TestSupport.storeProfile(app, Plugins.GRUNDIG, "Grundig", settings);
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        GrundigPresenter presenter = openPresenter(uuid, dictation);
        assertEquals("office@typing.example", text(presenter, R.id.emailRecipientEmailText));
        assertEquals("Dr Default", text(presenter, R.id.author));
        assertEquals("Letter", text(presenter, R.id.workType));
        // Every field is typed over, so the mail must carry the typed values and not the
        // profile's.
        type(presenter, R.id.emailRecipientNameText, "Jane Typist");
        type(presenter, R.id.emailRecipientEmailText, "jane@typing.example");
        type(presenter, R.id.author, "Dr Who & Partners");
        type(presenter, R.id.typist, "Jane");
        type(presenter, R.id.workType, "Report");
        type(presenter, R.id.emailSubject, "Akte 4711 Mueller");
        type(presenter, R.id.emailText, "Bitte bis Freitag.");
        ((CheckBox) presenter.findViewById(R.id.grundigHighPriorityCheckbox)).setChecked(true);

        // The share's work waits on this latch, so the SharingActivity that submit starts is set
        // up before the work runs; countDown then lets it go on.
        CountDownLatch hold = TestSupport.holdWork(app);
        presenter.findViewById(R.id.emailPresenterSubmit).performClick();
        // The intent that submit started is used to build that SharingActivity.
        Robolectric.buildActivity(SharingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        hold.countDown();
        TestSupport.awaitSharing(app, 20);

        assertEquals(1, mailbox.getReceivedMessages().length);
        MimeMessage mail = mailbox.getReceivedMessages()[0];
        // The display name is SENDERNAME and the address is SENDEREMAIL from profileSettings.
        assertEquals("Dr Sender <doctor@practice.example>", mail.getFrom()[0].toString());
        assertEquals("Jane Typist <jane@typing.example>", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        // Only the start is checked: the typed subject, a space, the dictation's description and "
        // - "; whatever follows is not compared.
        assertTrue(mail.getSubject(), mail.getSubject().startsWith("Akte 4711 Mueller " + dictation.getDescription() + " - "));
        // The raw body is parsed again as multipart, so the parts can be counted and read one by
        // one.
        MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(mail.getRawInputStream(), mail.getContentType()));
        // Three parts in this order: the typed text, the audio, then the XML companion.
        assertEquals(3, parts.getCount());
        assertEquals("Bitte bis Freitag.", new String(parts.getBodyPart(0).getInputStream().readAllBytes()));
        // The expected base name is the dictation's uuid with its dashes turned into underscores.
        String name = dictation.getUuid().replace('-', '_');
        assertEquals(name + ".wav", parts.getBodyPart(1).getFileName());
        // The attachment must equal, byte for byte, the file exported into the profile's dictation
        // folder.
        File exported = new File(dictation.getDictationFile(new SharingManager(app).getProfile(uuid)).getParentFile(), name + ".wav");
        assertArrayEquals(Files.readAllBytes(exported.toPath()), parts.getBodyPart(1).getInputStream().readAllBytes());
        assertEquals(name + ".xml", parts.getBodyPart(2).getFileName());
        Document companion = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(parts.getBodyPart(2).getInputStream());
        assertEquals(dictation.getUuid(), element(companion, "UUID"));
        assertEquals(name + ".wav", element(companion, "FileName"));
        assertEquals("jane@typing.example", element(companion, "EmailAddress"));
        assertEquals("doctor@practice.example", element(companion, "EmailAddressFrom"));
        // The ampersand goes through XML escaping, and the parser turns it back, so the text must
        // equal what was typed.
        assertEquals("Dr Who & Partners", element(companion, "Author"));
        assertEquals("Jane", element(companion, "Typist"));
        assertEquals("Report", element(companion, "WorkType"));
        // The checked high-priority box shows up as Priority 1.
        assertEquals("1", element(companion, "Priority"));
        assertEquals(dictation.getDescription(), element(companion, "Theme"));
    }

    @Test
    public void aProfileWithoutRecipientCannotShare() throws Exception {
        // These settings have no recipient name or address.
        String uuid = TestSupport.storeProfile(app, Plugins.GRUNDIG, "Grundig", profileSettings());
        SharingManager manager = new SharingManager(app);

        manager.shareDictsThroughProfile(Arrays.asList(TestSupport.recordedDictation(app, 1)), manager.getProfile(uuid));

        String incomplete = app.getString(R.string.profileincomplete);
        // The toast holds the profileincomplete text twice, joined by ": ".
        assertEquals(incomplete + ": " + incomplete, ShadowToast.getTextOfLatestToast());
        // No activity was started, so the presenter never opens.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewProfileAsksForTheLoginAndAClearedPortFallsBackTo25() {
        // An empty map stores the profile with no settings of its own, so the screen shows
        // defaults.
        String uuid = TestSupport.storeProfile(app, Plugins.GRUNDIG, "Grundig", Collections.<String, Object>emptyMap());
        String plugin = "com.zenveno.dictation.plugin_";
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().sharingScreen;
        // A new profile has authentication switched on.
        assertTrue(((CheckBoxPreference) screen.findPreference(plugin + "AUTHENTICATION" + uuid)).isChecked());

        ((EditTextPreference) screen.findPreference(plugin + "PORT" + uuid)).setText("");

        // With the port text cleared, getPort falls back to 25.
        assertEquals(25, ((GrundigProfile) new SharingManager(app).getProfile(uuid)).getPort());
    }

    /** Sender, SMTP server, STARTTLS and login, as the profile's settings screen stores them. */
    private Map<String, Object> profileSettings() {
        // The port comes from the running mailbox, so it matches the dynamic port chosen when the
        // server was set up.
        Map<String, Object> settings = new HashMap<>();
        settings.put("SENDERNAME", "Dr Sender");
        settings.put("SENDEREMAIL", "doctor@practice.example");
        settings.put("HOST", "localhost");
        settings.put("PORT", mailbox.getSmtp().getPort());
        settings.put("SSL", true);
        settings.put("AUTHENTICATION", true);
        settings.put("USER", "doctor");
        settings.put("PASSWORD", "secret");
        settings.put("EXPORTFILENAME", "6");
        return settings;
    }

    /** Shares the dictation through the profile and opens the presenter the share starts. */
    private GrundigPresenter openPresenter(String uuid, Dictation dictation) {
        // The manager is built on TestSupport.screen() rather than the application, and the intent
        // is still read from the application's shadow.
        SharingManager manager = new SharingManager(TestSupport.screen());
        manager.shareDictsThroughProfile(Arrays.asList(dictation), manager.getProfile(uuid));
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails here when the share started anything other than GrundigPresenter.
        assertEquals(GrundigPresenter.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GrundigPresenter.class, started).setup().get();
    }

    private static String text(GrundigPresenter presenter, int id) {
        return ((EditText) presenter.findViewById(id)).getText().toString();
    }

    private static void type(GrundigPresenter presenter, int id, String text) {
        ((EditText) presenter.findViewById(id)).setText(text);
    }

    /**
     * Reads the first element with this tag; a missing tag makes item(0) null and the call throws
     * NullPointerException.
     */
    private static String element(Document document, String tag) {
        return document.getElementsByTagName(tag).item(0).getTextContent();
    }
}

/*
 * Robolectric tests of the direct e-mail plugin against in-process GreenMail SMTP servers on
 * dynamic ports. Sharing through an e-mail profile opens EmailDirectPresenter for the recipient.
 * send then clicks submit, builds the SharingActivity the click starts and waits for the
 * background work, after which the tests inspect the messages each server received or the failed
 * dialog. Profiles are stored as their settings screen stores them, each pointing at one server's
 * port, so per-profile server choice, login, the remembered recipient and the port default can
 * each be checked.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SharingActivity;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.free.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.emaildirect.EmailDirectPresenter;
import com.zenveno.dictation.sharing.emaildirect.EmailDirectProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

@RunWith(RobolectricTestRunner.class)
public class EmailDirectSharingTest {

    private static final String PLUGIN = "com.zenveno.dictation.plugin_";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A dynamic port lets each run pick a free one; profiles store whatever port it got.
     */
    private final GreenMail mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    @Before
    public void startMailbox() {
        mailbox.start();
        // Registers the one login this server accepts, so a profile with any other password is
        // refused.
        mailbox.setUser("doctor@practice.example", "doctor", "secret");
    }

    @After
    public void stopMailbox() {
        mailbox.stop();
    }

    @Test
    public void theMailGoesFromTheSenderThroughTheServerWithTheAudioToTheAddressTyped() throws Exception {
        String uuid = storeProfile(mailbox, true, "secret");
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        EmailDirectPresenter presenter = openPresenter(uuid, dictation);
        Button send = presenter.findViewById(R.id.emailPresenterSubmit);
        // Submit stays disabled while the recipient fields are empty.
        assertFalse(send.isEnabled());
        ((EditText) presenter.findViewById(R.id.emailRecipientNameText)).setText("Jane Typist");
        ((EditText) presenter.findViewById(R.id.emailRecipientEmailText)).setText("jane@typing.example");
        assertTrue(send.isEnabled());

        send(send);

        assertEquals(app.getString(R.string.sharingSuccessfull), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        MimeMessage mail = mailbox.getReceivedMessages()[0];
        assertEquals(1, mailbox.getReceivedMessages().length);
        assertEquals("Dr Sender <doctor@practice.example>", mail.getFrom()[0].toString());
        assertEquals("Jane Typist <jane@typing.example>", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        // The subject begins with the description, followed by " - " and more text.
        assertTrue(mail.getSubject().startsWith(dictation.getDescription() + " - "));
        // Re-parsed from the raw stream: the first part must be the profile's TEXT and the second
        // the audio attachment.
        MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(mail.getRawInputStream(), mail.getContentType()));
        assertEquals(2, parts.getCount());
        assertEquals("Please type this up.", new String(parts.getBodyPart(0).getInputStream().readAllBytes()));
        BodyPart audio = parts.getBodyPart(1);
        // Export name setting 6 names the attachment from the uuid, with dashes turned to
        // underscores.
        assertEquals(dictation.getUuid().replace('-', '_') + ".wav", audio.getFileName());
        // The exported file lies next to the dictation's file for this profile and carries the
        // attachment's name, so its bytes must match the attachment's.
        File exported = new File(dictation.getDictationFile(new SharingManager(app).getProfile(uuid)).getParentFile(),
                audio.getFileName());
        assertArrayEquals(Files.readAllBytes(exported.toPath()), audio.getInputStream().readAllBytes());
    }

    @Test
    public void thePresenterOffersTheLastRecipientOfItsOwnProfile() throws Exception {
        String uuid = storeProfile(mailbox, true, "secret");
        // A second profile with the same settings, differing only in its own uuid.
        String other = storeProfile(mailbox, true, "secret");
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        EmailDirectPresenter presenter = openPresenter(uuid, dictation);
        ((EditText) presenter.findViewById(R.id.emailRecipientNameText)).setText("Jane Typist");
        ((EditText) presenter.findViewById(R.id.emailRecipientEmailText)).setText("jane@typing.example");
        send(presenter.findViewById(R.id.emailPresenterSubmit));

        // Sharing again through the same profile prefills that profile's last recipient and
        // enables send.
        presenter = openPresenter(uuid, dictation);
        assertEquals("Jane Typist", ((EditText) presenter.findViewById(R.id.emailRecipientNameText)).getText().toString());
        assertEquals("jane@typing.example", ((EditText) presenter.findViewById(R.id.emailRecipientEmailText)).getText().toString());
        assertTrue(presenter.findViewById(R.id.emailPresenterSubmit).isEnabled());
        ((EditText) presenter.findViewById(R.id.emailRecipientEmailText)).setText("");
        assertFalse(presenter.findViewById(R.id.emailPresenterSubmit).isEnabled());

        // The other profile shows no recipient, so the remembered recipient is kept per profile
        // uuid.
        presenter = openPresenter(other, dictation);
        assertEquals("", ((EditText) presenter.findViewById(R.id.emailRecipientEmailText)).getText().toString());
        assertFalse(presenter.findViewById(R.id.emailPresenterSubmit).isEnabled());
    }

    @Test
    public void eachProfileMailsThroughItsOwnServerAndWithoutLoginSendsNone() throws Exception {
        // This server has no registered user.
        GreenMail second = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        second.start();
        try {
            String withLogin = storeProfile(mailbox, true, "secret");
            // Login is off, so the password is never used; the mail still has to arrive at the
            // server with no user.
            String withoutLogin = storeProfile(second, false, "not-a-login-of-this-server");
            Dictation dictation = TestSupport.recordedDictation(app, 1);
            for (String uuid : Arrays.asList(withLogin, withoutLogin)) {
                EmailDirectPresenter presenter = openPresenter(uuid, dictation);
                ((EditText) presenter.findViewById(R.id.emailRecipientEmailText)).setText(uuid + "@typing.example");
                send(presenter.findViewById(R.id.emailPresenterSubmit));
            }

            // Each server received exactly one message, the one addressed for its own profile.
            assertEquals(1, mailbox.getReceivedMessages().length);
            assertEquals(1, second.getReceivedMessages().length);
            assertEquals(withLogin + "@typing.example",
                    mailbox.getReceivedMessages()[0].getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals(withoutLogin + "@typing.example",
                    second.getReceivedMessages()[0].getRecipients(Message.RecipientType.TO)[0].toString());
        } finally {
            // Stops the second server even when an assertion fails.
            second.stop();
        }
    }

    @Test
    public void aRefusedLoginEndsInTheFailedDialog() throws Exception {
        // A wrong password for the registered user makes the server refuse the login.
        String uuid = storeProfile(mailbox, true, "wrong");
        EmailDirectPresenter presenter = openPresenter(uuid, TestSupport.recordedDictation(app, 1));
        ((EditText) presenter.findViewById(R.id.emailRecipientEmailText)).setText("jane@typing.example");

        send(presenter.findViewById(R.id.emailPresenterSubmit));

        ShadowAlertDialog failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.sharingfailed), failed.getTitle());
        assertTrue(failed.getMessage().toString().startsWith("Unable to send e-mail with subject "));
        // The refused login delivered nothing.
        assertEquals(0, mailbox.getReceivedMessages().length);
    }

    @Test
    public void aNewProfileAsksForTheLoginAndAClearedPortFallsBackTo25() {
        // Stored with no settings, as a freshly added profile.
        String uuid = TestSupport.storeProfile(app, Plugins.EMAILDIRECT, "Mail", Collections.<String, Object>emptyMap());
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().sharingScreen;
        // Login defaults to on, and the user field is shown with it.
        assertTrue(((CheckBoxPreference) screen.findPreference(PLUGIN + "AUTHENTICATION" + uuid)).isChecked());
        assertNotNull(screen.findPreference(PLUGIN + "USER" + uuid));

        // The port field's dialog confirmed empty
        ((EditTextPreference) screen.findPreference(PLUGIN + "PORT" + uuid)).setText("");

        // Rebuilding the screen reads the stored empty port back; the field is still present and
        // the profile reads port 25.
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().sharingScreen;
        assertNotNull(screen.findPreference(PLUGIN + "PORT" + uuid));
        assertEquals(25, ((EmailDirectProfile) new SharingManager(app).getProfile(uuid)).getPort());
    }

    /** Stores a profile as its settings screen does: sender, text, SMTP server, STARTTLS and login. */
    private String storeProfile(GreenMail server, boolean login, String password) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("SENDERNAME", "Dr Sender");
        settings.put("SENDEREMAIL", "doctor@practice.example");
        settings.put("TEXT", "Please type this up.");
        settings.put("HOST", "localhost");
        // Stored as the server's dynamic port number.
        settings.put("PORT", server.getSmtp().getPort());
        settings.put("SSL", true);
        settings.put("AUTHENTICATION", login);
        settings.put("USER", "doctor");
        settings.put("PASSWORD", password);
        // The same naming setting that the attachment name assertion relies on.
        settings.put("EXPORTFILENAME", "6");
        return TestSupport.storeProfile(app, Plugins.EMAILDIRECT, "Mail", settings);
    }

    /** Shares the dictation through the profile and opens the presenter the share starts. */
    private EmailDirectPresenter openPresenter(String uuid, Dictation dictation) {
        SharingManager manager = new SharingManager(TestSupport.screen());
        manager.shareDictsThroughProfile(Arrays.asList(dictation), manager.getProfile(uuid));
        // The share opens the presenter instead of sending at once.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EmailDirectPresenter.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so the presenter receives what the share put into it.
        return Robolectric.buildActivity(EmailDirectPresenter.class, started).setup().get();
    }

    /** Clicks send, opens the sharing screen the share starts and waits for the share to end. */
    private void send(android.view.View send) throws Exception {
        // The latch holds back the background send until the SharingActivity exists, so its dialog
        // reflects the outcome.
        CountDownLatch hold = TestSupport.holdWork(app);
        send.performClick();
        // The click starts SharingActivity, which is built here from that intent.
        Robolectric.buildActivity(SharingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        hold.countDown();
        TestSupport.awaitSharing(app, 20);
    }
}

/*
 * Sends each dictation's audio file as an e-mail attachment over SMTP, as one sharing job run by
 * the surrounding sharing framework. For each dictation, startWorker builds a fresh mail session
 * from the EmailDirectProfile's server settings. It renames the audio file to the profile's file
 * name, reports progress, and hands sender, recipient, subject, body and the renamed path to
 * EmailUtils.sendMessage. The result maps each dictation to its file.
 */
package com.zenveno.dictation.sharing.emaildirect;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;

public class EmailDirectWorker extends SharingWorker {

    public EmailDirectWorker(Profile metaProfile, List<Dictation> dicts) {
        super(metaProfile, dicts);
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }

    @Override
    public void testConfiguration(Profile metaProfile) {
    }

    @Override
    public Map<Dictation, File> startWorker() {
        PasswordAuthenticator auth;
        // Filled one entry per dictation as it is sent; a failure partway through throws, so no
        // map is returned for that run.
        Map<Dictation, File> uploadres = new HashMap<Dictation, File>();
        for (Dictation dictation : dictations) {
            // The shared profile must be an EmailDirectProfile, otherwise this cast throws
            // ClassCastException.
            final EmailDirectProfile profile = (EmailDirectProfile) this.profile;
            auth = new PasswordAuthenticator(profile.user, profile.password);
            Properties properties = new Properties();
            // Standard JavaMail SMTP keys; they are rebuilt for every dictation, so each message
            // gets its own Session with the same settings.
            properties.put("mail.smtp.auth", profile.auth);
            properties.put("mail.smtp.starttls.enable", profile.ssl);
            properties.put("mail.smtp.host", profile.host);
            properties.put("mail.smtp.port", profile.port);

            Session session = Session.getInstance(properties, auth);

            File waveFile = dictation.getDictationFile(profile);
            String from = profile.getSendername() + " <" + profile.getSenderemail() + ">";
            String to = profile.getRecipientName() + " <" + profile.getRecipientEmail() + ">";
            // The subject is the dictation description plus the current date and time in the
            // default locale's format, e.g. "Meeting - <date time>".
            String subject = dictation.getDescription() + " - " + SimpleDateFormat.getDateTimeInstance().format(new Date());
            String body = profile.getText();

            String[] attachments = new String[1];

            try {
                // The attachment path is the audio file's own directory joined with the
                // profile-chosen file name, made canonical; getCanonicalPath can throw
                // IOException, which is rethrown as DictamusHandleException.
                attachments[0] = new File(waveFile.getParentFile().getAbsolutePath(), profile.getWaveFileName(dictation).replaceAll(" ", " ")).getCanonicalPath();
                waveFile.renameTo(new File(attachments[0]));
            } catch (IOException e) {
                throw new DictamusHandleException(e.getMessage(), e);
            }
            // Progress is reported once per dictation, before the send call, so it does not show
            // whether sending succeeded.
            sendSharingProgress(1);

            EmailUtils.sendMessage(from, to, subject, body, session, attachments);
            uploadres.put(dictation, waveFile);
        }
        return uploadres;
    }

    @Override
    public void finish() {
        // finish is not implemented
    }

    @Override
    public void cancelTest() {
    }

    @Override
    public Integer getPriority() {
        return Constants.USER_INTERACTION_PRIORITY;
    }

}

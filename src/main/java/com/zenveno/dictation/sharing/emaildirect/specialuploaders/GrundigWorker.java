/*
 * Sends each dictation as an email attachment over SMTP, using the server, sender, recipient,
 * subject and body held in a GrundigProfile. For each dictation it builds a JavaMail Session and
 * renames the audio file to the profile's wave file name. It then looks for a companion XML file
 * with the matching name and passes the audio, plus any companion, to EmailUtils.sendMessage. The
 * profile given to the constructor must be a GrundigProfile, or the cast inside the loop throws
 * ClassCastException.
 */
package com.zenveno.dictation.sharing.emaildirect.specialuploaders;

import android.util.Log;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;
import com.zenveno.dictation.sharing.emaildirect.EmailUtils;
import com.zenveno.dictation.sharing.emaildirect.PasswordAuthenticator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;

public class GrundigWorker  extends SharingWorker {
    public GrundigWorker(Profile profile, List<Dictation> dictations) {
        super(profile, dictations);
    }

    @Override
    public Map<Dictation, File> startWorker() {
        Map<Dictation, File> toReturn = new HashMap<>();

        for (Dictation dictation : dictations) {
            GrundigProfile grundigProfile=(GrundigProfile)profile;
            PasswordAuthenticator authenticator = new PasswordAuthenticator(grundigProfile.user, grundigProfile.password);
            Properties properties = new Properties();
            // The mail.smtp.* keys are the standard JavaMail settings, and the authenticator
            // carries the profile's user and password into the session.
            properties.put("mail.smtp.auth", grundigProfile.auth);
            properties.put("mail.smtp.starttls.enable", grundigProfile.ssl);
            properties.put("mail.smtp.host", grundigProfile.host);
            properties.put("mail.smtp.port", grundigProfile.port);
            Session session = Session.getInstance(properties, authenticator);

            File waveFile = dictation.getDictationFile(grundigProfile);
            List<String> filelist = new ArrayList<>();
            String from = grundigProfile.getSendername() + " <" + grundigProfile.getSenderemail() + ">";
            String to = grundigProfile.getRecipientName() + " <" + grundigProfile.getRecipientEmail() + ">";
            String subject = grundigProfile.getSubject() + " " + dictation.getDescription() + " - " + SimpleDateFormat.getDateTimeInstance().format(new Date());

            try {
                //Rename file
                filelist.add(new File(waveFile.getParentFile().getAbsolutePath(), grundigProfile.getWaveFileName(dictation).replaceAll(" "," ")).getCanonicalPath());
                waveFile.renameTo(new File(filelist.get(0)));
                //check, if Companion file exits
                String filename=grundigProfile.getWaveFileName(dictation).replaceFirst("(.*)\\."+profile.getAudioExporter().getFileExtension(),"$1.xml");
                // Matches don't overlap, so one pass turns three underscores into two; the loop
                // repeats until none are doubled, giving 'rec__1.xml' and then 'rec_1.xml'.
                while (filename.contains("__")) {
                    filename=filename.replaceAll("__","_");
                }
                File companion = getCompanion(dictation, waveFile, filename);
                // Without a companion, only the audio file is attached.
                if (companion!=null) filelist.add(companion.getAbsolutePath());
            } catch (IOException e) {
                // An IOException ends the whole loop, so later dictations are not sent.
                throw new DictamusHandleException(e.getMessage(),e);
            }

            String filenames = "";
            for (String file : filelist) {
                filenames += file +",";
            }
            // Each logged path is followed by a comma.
            Log.i("=== GRUNDIG", filenames);
            String[] files=filelist.toArray(new String[0]);
            EmailUtils.sendMessage(from, to, subject, grundigProfile.getEmailBody(), session, files);
        }
        return toReturn;
    }

    @Override
    public Integer getPriority() {
        return Constants.USER_INTERACTION_PRIORITY;
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }

    @Override
    public void testConfiguration(Profile profile) {

    }

    @Override
    public void cancelTest() {

    }

    @Override
    public void finish() {

    }
}

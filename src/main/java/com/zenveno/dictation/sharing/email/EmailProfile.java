/*
 * Keeps the settings of an email profile that shares dictations by handing them to a mail app the
 * user picks. The constructor loads name, subject, recipient, attachment path and text from
 * preferences, under keys built from a prefix, the setting name and the profile UUID.
 * buildPreferenceScreen edits subject and recipient under the same key pattern, and delete removes
 * the keys. EmailWorker reads the loaded fields when it builds the send intent.
 */
package com.zenveno.dictation.sharing.email;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;

import java.util.ArrayList;
import java.util.List;

public class EmailProfile extends Profile
{
    public String getAttachmentPath()
    {
        return attachmentPath;
    }

    String attachmentPath;
    /**
     * Only recipient is an array here; subject and text are plain strings. The array lets
     * EmailWorker pass it straight to EXTRA_EMAIL.
     */
    String subject, text, recipient[];

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String p_subject)
    {
        this.subject = p_subject;
    }

    public void setRecipient(String[] p_recipient)
    {
        this.recipient = p_recipient;
    }

    public String[] getRecipient()
    {
        return recipient;
    }

    public EmailProfile(Provider p_provider, String p_uuid)
    {
        super(p_provider, p_uuid);
        // Marked as handled at once, unlike EmailDirectProfile, which starts unhandled until its
        // presenter sets this.
        setIntentHandled(true);
        // Files are kept after sharing; EmailProvider likewise reports no support for deleting
        // after sharing.
        deleteAfterSharing = false;
        // Keys are "com.zenveno.dictation.plugin_" + constant name + UUID. A missing key reads as
        // an empty string, never null.
        name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");
        subject = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailPreferences.SUBJECT.toString() + uuid, "");
        // Only one recipient is stored, so it is wrapped in a one-element array; an unset
        // recipient gives [""], which EmailWorker treats as no recipient.
        recipient = new String[1];
        recipient[0] = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailPreferences.RECIPIENT.toString() + uuid, "");
        attachmentPath = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailPreferences.ATTACHMENTPATH.toString() + uuid, "");
        text = sharedPreferences.getString("com.zenveno.dictation.plugin_" + EmailPreferences.TEXT.toString() + uuid, "");
    }

    @Override
    public List<String> getRequiredKeys()
    {
        // Returns a new empty list on each call, so no setting is listed as required for this
        // profile.
        return new ArrayList<String>();
    }

    @Override
    public String getWaveFileName(Dictation p_dictation)
    {
        // Colons in the base name become underscores, so a name containing "12:30" turns into
        // "12_30" before EmailWorker uses it as the attachment file name.
        return super.getWaveFileName(p_dictation).replaceAll(":", "_");
    }

    @Override
    public void delete(SharedPreferences p_sharedPreferences)
    {
        // Removes the UUID and NAME keys plus one key per EmailPreferences constant, so a constant
        // added to that enum is cleared here too; commit writes synchronously before returning.
        SharedPreferences.Editor l_editor = p_sharedPreferences.edit();
        l_editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        l_editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
        for (EmailPreferences l_pref : EmailPreferences.values())
        {
            l_editor.remove("com.zenveno.dictation.plugin_" + l_pref.toString() + getUuid());
        }
        l_editor.commit();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean isBatchProfile()
    {
        return true;
    }

    @Override
    public void buildPreferenceScreen(PreferenceScreen screen)
    {
        PreferenceCategory l_category = new PreferenceCategory(screen.getContext());
        l_category.setTitle(R.string.email);
        screen.addPreference(l_category);

        EditTextPreference subjectpref = new EditTextPreference(screen.getContext());
        // Uses the same key pattern the constructor reads, so the value entered here is what a
        // newly built profile loads as its subject.
        subjectpref.setKey("com.zenveno.dictation.plugin_" + EmailPreferences.SUBJECT.toString() + getUuid());
        subjectpref.setTitle(R.string.defaultSubject);
        subjectpref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        subjectpref.setDialogTitle(R.string.enterSubject);
        // The summary shows the stored value, or nothing while it is unset.
        subjectpref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(subjectpref.getKey(), ""));
        addPreferenceChangeListener(subjectpref);
        l_category.addPreference(subjectpref);

        // Only subject and recipient get fields; attachment path and text are loaded by the
        // constructor but not offered on this screen.
        EditTextPreference recipientpref = new EditTextPreference(screen.getContext());
        recipientpref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        recipientpref.setKey("com.zenveno.dictation.plugin_" + EmailPreferences.RECIPIENT.toString() + getUuid());
        recipientpref.setTitle(R.string.defaultRecipient);
        recipientpref.setDialogTitle(R.string.enterRecipient);
        recipientpref.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(recipientpref.getKey(), ""));
        addPreferenceChangeListener(recipientpref);
        l_category.addPreference(recipientpref);
    }

    public void setAttachmentPath(String attachmentPath)
    {
        this.attachmentPath = attachmentPath;
    }

    @Override
    public void onSettingsActivityResume(SettingsActivity p_settingsActivity)
    {
        // nothing needed here
    }

    @Override
    public boolean isProgressIndetermined()
    {
        return true;
    }
}

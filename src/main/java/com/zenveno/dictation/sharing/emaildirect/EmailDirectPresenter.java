/*
 * Asks the user for the recipient of a direct email before sharing. It loads the
 * EmailDirectProfile whose UUID arrives in the intent extras and pre-fills name and address with
 * the last values saved for that profile. The send button stays enabled only while an address is
 * entered. On send it stores the recipient in the profile and in preferences, rebuilds the
 * dictations from a comma-separated UUID extra, closes itself and passes both to SharingManager.
 */
package com.zenveno.dictation.sharing.emaildirect;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenveno.dictation.R;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingManager;

import java.util.ArrayList;
import java.util.List;

public class EmailDirectPresenter extends Activity
{
	/**
	 * Prefixes for the last recipient name and address; the profile UUID is appended, so each
	 * profile remembers its own.
	 */
	private final String lastNameKey = "com.zenveno.dictation.sharing.emaildirect.presenter.name";
	private final String lastEmailKey = "com.zenveno.dictation.sharing.emaildirect.presenter.email";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emaildirectpresenter);
        final Bundle extras = getIntent().getExtras();
        // The extras must hold the profile UUID under this key; when the intent has no extras,
        // getExtras returns null and this line throws.
        final EmailDirectProfile profile = (EmailDirectProfile) Provider.getProfile(extras.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID), this);

        final EditText emailName = (EditText) findViewById(R.id.emailRecipientNameText);
        final EditText emailAddress = (EditText) findViewById(R.id.emailRecipientEmailText);
        emailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        String lastNameText = PreferenceManager.getDefaultSharedPreferences(this).getString(lastNameKey + profile.getUuid(), "");
        String lastEmailText = PreferenceManager.getDefaultSharedPreferences(this).getString(lastEmailKey + profile.getUuid(), "");
        
        emailName.setText(lastNameText);
        emailAddress.setText(lastEmailText);

        final Button submitButton = (Button) findViewById(R.id.emailPresenterSubmit);
        // setText ran before the watcher was attached, so the initial state has to be set here;
        // the button starts disabled when no last address was saved.
        if(emailAddress.getText().toString().isEmpty())
        {
            submitButton.setEnabled(false);
        }
        
        // the submit button is only enabled while an address is entered
        emailAddress.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            	if(s.length() > 0)
            	{
            		submitButton.setEnabled(true);
            	}
            	else
            	{
            		submitButton.setEnabled(false);
            	}
            }
        });
        
        submitButton.setText(R.string.send);
        if (submitButton != null)
        {
            submitButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    profile.setRecipientEmail(emailAddress.getText().toString());
                    profile.setRecipientName(emailName.getText().toString());
                    
                    // Saved per profile UUID, so the next time this screen opens for the same
                    // profile it shows these values; commit writes synchronously.
                    PreferenceManager.getDefaultSharedPreferences(EmailDirectPresenter.this)
						.edit().putString(lastNameKey + profile.getUuid(), profile.getRecipientName()).putString(lastEmailKey + profile.getUuid(), profile.getRecipientEmail())
						.commit();

                    List<Dictation> dictationList = new ArrayList<Dictation>();
                    // The extra holds dictation UUIDs joined by commas, so "a,b" yields two
                    // dictations, in that order.
                    for (String uuid : extras.getString("com.zenveno.dictation.record_" + PreferenceKeys.UUID).split(","))
                    {
                        dictationList.add(new DictationManager(EmailDirectPresenter.this).getDictation(uuid));
                    }
                    // Marks the profile as handled now that a recipient is set; the profile
                    // constructor starts it as false.
                    profile.setIntentHandled(true);
                    // finish only schedules closing, so the sharing call below still runs in this
                    // click handler.
                    EmailDirectPresenter.this.finish();
                    new SharingManager(EmailDirectPresenter.this).shareDictsThroughProfile(dictationList, profile);
                }
            });
        }
    }
}

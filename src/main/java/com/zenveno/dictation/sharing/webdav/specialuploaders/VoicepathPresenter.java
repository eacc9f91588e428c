/*
 * Collects extra details before a Voicepath upload. It loads the profile named in the intent
 * extras and shows its three field values as hints. On send, it copies the typed text and a
 * priority code into the profile, rebuilds the dictation list from a comma-separated UUID extra,
 * then marks the profile handled, closes itself and hands list and profile to SharingManager.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.zenveno.dictation.R;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingManager;

import java.util.ArrayList;
import java.util.List;

public class VoicepathPresenter extends Activity {

	private final String lastNameKey = "com.zenveno.dictation.sharing.emaildirect.presenter.name";
	private final String lastEmailKey = "com.zenveno.dictation.sharing.emaildirect.presenter.email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicepathpresenter);

        final Bundle extras = getIntent().getExtras();
        // The extras must be present and hold the profile UUID under the plugin prefix key; the
        // cast throws if the stored profile is not a VoicepathProfile.
        final VoicepathProfile profile =
        	(VoicepathProfile) Provider.getProfile(extras.getString("com.zenveno.dictation.plugin_"
        			+ PreferenceKeys.UUID), this);
        final EditText field4Field = (EditText) findViewById(R.id.editText4);
        final EditText field5Field = (EditText) findViewById(R.id.editText5);
        final EditText field6Field = (EditText) findViewById(R.id.editText6);
        final Switch highPrioritySwitch = (Switch) findViewById(R.id.highPrioritySwitch);

        field4Field.setHint(profile.getField4());
        field5Field.setHint(profile.getField5());
        field6Field.setHint(profile.getField6());

        final Button voicepathsendbutton = (Button) findViewById(R.id.voicepathsendbutton);

        // findViewById returns null when the layout lacks this id, and then the screen offers no
        // way to send.
        if (voicepathsendbutton != null) {
            voicepathsendbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                	profile.setField4Content(field4Field.getText().toString());
                    profile.setField5Content(field5Field.getText().toString());
                    profile.setField6Content(field6Field.getText().toString());
                    // A checked switch stores 1, otherwise 24.
                    profile.setHighPriority(highPrioritySwitch.isChecked()?"1":"24");
                    
                    List<Dictation> dicts = new ArrayList<Dictation>();
                    // Example: an extra of a,b yields two dictations looked up by UUIDs a and b,
                    // each through a new DictationManager.
                    for (String dictUuid : extras.getString("com.zenveno.dictation.record_"
                        + PreferenceKeys.UUID).split(",")) {
            	        	dicts.add(new DictationManager(VoicepathPresenter.this).getDictation(dictUuid));
            	    	}
                    // The profile is marked handled and the activity finished before sharing
                    // starts, though this activity is still passed as the sharing context.
                    profile.setIntentHandled(true);
                    VoicepathPresenter.this.finish();
                	new SharingManager(VoicepathPresenter.this).
                		shareDictsThroughProfile(dicts, profile);
                }
            });
        }
    }

}

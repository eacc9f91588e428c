/*
 * Shows a form for a Grundig e-mail share. It looks up the profile by the UUID passed in the
 * intent extras and prefills the form from it. The send button stays disabled while the recipient
 * e-mail is empty. On click, it writes the form fields back into the profile and loads the
 * dictations named in the comma-separated record extra. It then marks the intent handled, finishes
 * the activity and passes dictations and profile to SharingManager.
 */
package com.zenveno.dictation.sharing.emaildirect.specialuploaders;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenveno.dictation.R;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.SharingManager;

import java.util.ArrayList;
import java.util.List;

public class GrundigPresenter extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grundigpresenter);
		// Opens the soft keyboard immediately and resizes the window so the form stays visible
		// above it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		final Bundle extras = getIntent().getExtras();
		// The profile ID comes from an extra whose key is a fixed prefix plus PreferenceKeys.UUID;
		// the resulting profile must be a GrundigProfile.
		final GrundigProfile profile = (GrundigProfile) Provider.getProfile(extras.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID),
				this);
		final EditText name = (EditText) findViewById(R.id.emailRecipientNameText);
		final EditText email = (EditText) findViewById(R.id.emailRecipientEmailText);
		final EditText subject = (EditText) findViewById(R.id.emailSubject);
		final EditText text = (EditText) findViewById(R.id.emailText);
		final EditText author = (EditText) findViewById(R.id.author);
		final EditText typist = (EditText) findViewById(R.id.typist);
		final EditText workType = (EditText) findViewById(R.id.workType);
		final CheckBox highPriority = (CheckBox) findViewById(R.id.grundigHighPriorityCheckbox);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		name.setText(profile.getRecipientName());
		email.setText(profile.getRecipientEmail());
		subject.setText(profile.getSubject());
		text.setText(profile.getText());
		author.setText(profile.getAuthor());
		typist.setText(profile.getTypist());
		workType.setText(profile.getWorkType());
		final Button submitButton = (Button) findViewById(R.id.emailPresenterSubmit);
		// The watcher is attached after setText, so it never sees the prefilled value; this check
		// sets the initial button state instead.
		if (email.getText().toString().isEmpty()) {
			submitButton.setEnabled(false);
		}
		email.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Any non-empty text enables sending, including text made only of spaces.
				if (s.length() > 0) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		submitButton.setText(R.string.send);
		if (submitButton != null) {
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					profile.recipientemail = email.getText().toString();
					profile.recipientname = name.getText().toString();
					profile.workType = workType.getText().toString();
					profile.author = author.getText().toString();
					profile.typist = typist.getText().toString();
					profile.text = text.getText().toString();
					profile.subject = subject.getText().toString();
					// High priority is copied only when the layout provides the checkbox;
					// otherwise the profile keeps its previous value.
					if (highPriority != null) {
						profile.setHighPriority(highPriority.isChecked());
					}
					String records = extras.getString("com.zenveno.dictation.record_" + PreferenceKeys.UUID);
					List<Dictation> dictations = new ArrayList<Dictation>();
					// Each comma-separated record ID is resolved to a Dictation, e.g. "id1,id2"
					// yields two dictations, each fetched through a new DictationManager.
					for (String record : records.split(",")) {
						dictations.add(new DictationManager(GrundigPresenter.this).getDictation(record));
					}
					profile.setIntentHandled(true);
					// finish() only schedules the activity to close, so the sharing call below
					// still runs within this click handler.
					GrundigPresenter.this.finish();
					new SharingManager(GrundigPresenter.this).shareDictsThroughProfile(dictations, profile);
				}
			});
		}
	}
}

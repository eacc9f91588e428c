/*
 * Shows one stored dictation and lets the user edit its description, record more, scan a barcode
 * or share it. onCreate reads the uuid from the intent, loads the dictation and wires the views
 * and buttons. onResume and the scanner result both call showDictation, which re-reads the
 * dictation by uuid and refills every field and the profile list. The description dialog gets and
 * returns its text through this activity's listener methods, which act on the held dictation
 * field. If the dictation is gone at any load, the screen finishes.
 */
package com.zenveno.dictation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveno.dictation.adapters.DictationProfileAdapter;
import com.zenveno.dictation.fragment.DictationListFragment;
import com.zenveno.dictation.fragment.EditDescriptionDialog;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.qr.QRActivity;
import com.zenveno.dictation.sharing.SharingManager;

import java.text.SimpleDateFormat;

/**
 * Details of one dictation, whose uuid arrives under "com.zenveno.dictation.record_UUID":
 * description (tap to edit), date, length, size and barcode, and the configured sharing profiles
 * with their last share date (tap to share). Leads on to recording and to the barcode scanner.
 */
public class DetailsActivity extends Activity implements EditDescriptionDialog.EditDescriptionDialogListener {

	/**
	 * Identifies the scanner's result in onActivityResult; results with any other request code are
	 * passed to super only.
	 */
	private static final int QR_REQUEST_CODE = 4711;

	/**
	 * The uuid is the only lasting key; the dictation field is replaced on every showDictation
	 * call.
	 */
	private String uuid;
	private Dictation dictation;

	private TextView description;
	private TextView date;
	private TextView length;
	private TextView size;
	private TextView barcode;
	private ListView profiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details);

		// The key is the record_ prefix plus PreferenceKeys.UUID; the record and barcode buttons
		// pass the uuid on under the same key.
		uuid = getIntent().getExtras().getString("com.zenveno.dictation.record_" + PreferenceKeys.UUID);
		// Loaded here as well, because a description dialog restored after a configuration change
		// asks for the description before onResume runs.
		dictation = new DictationManager(this).getDictation(uuid);
		// Returning here skips the view lookups, so nothing below runs for a dictation that no
		// longer exists.
		if (dictation == null) {
			finish();
			return;
		}

		description = (TextView) findViewById(R.id.detailsDescription);
		date = (TextView) findViewById(R.id.detailsDate);
		length = (TextView) findViewById(R.id.detailsLength);
		size = (TextView) findViewById(R.id.detailsSize);
		barcode = (TextView) findViewById(R.id.detailsBarcode);
		profiles = (ListView) findViewById(R.id.detailsProfiles);

		description.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's text comes from getDescription and goes back through
				// onFinishEditDialog.
				new EditDescriptionDialog().show(getFragmentManager(), "editdescription");
			}
		});

		findViewById(R.id.detailsRecordButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recording screen is whatever class DictationListFragment.newDictationClass
				// holds.
				Intent i = new Intent(DetailsActivity.this, DictationListFragment.newDictationClass);
				i.putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, uuid);
				startActivity(i);
			}
		});

		findViewById(R.id.detailsBarcodeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DetailsActivity.this, QRActivity.class);
				i.putExtra("com.zenveno.dictation.record_" + PreferenceKeys.UUID, uuid);
				// Started for a result so onActivityResult can redraw the barcode once the scanner
				// returns.
				startActivityForResult(i, QR_REQUEST_CODE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every return, since recording, sharing and scanning change the stored
		// dictation from other activities.
		showDictation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QRActivity returns no data: it writes the scanned code on the dictation itself, so the
		// barcode is read back from the stored dictation.
		if (requestCode == QR_REQUEST_CODE) {
			showDictation();
		}
	}

	/**
	 * Re-reads the dictation, then refills every field. A new adapter is set each time, so the
	 * profile rows show the current share dates.
	 */
	private void showDictation() {
		dictation = new DictationManager(this).getDictation(uuid);
		if (dictation == null) {
			finish();
			return;
		}

		description.setText(dictation.getDescription());
		// Date and time use the default locale's default style.
		date.setText(SimpleDateFormat.getDateTimeInstance().format(dictation.getDate()));
		length.setText(dictation.getLength());
		size.setText(dictation.getSizeString());
		// A dictation without a barcode shows an empty field.
		barcode.setText(dictation.getBarcode() != null ? dictation.getBarcode() : "");

		profiles.setAdapter(new DictationProfileAdapter(this, R.layout.dictationprofilerow,
				new SharingManager(this).getConfiguredProfiles(), dictation));
	}

	@Override
	public void onFinishEditDialog(String inputText) {
		// Updates the held dictation and the label directly, without a reload, so the new text
		// shows at once.
		dictation.setDescription(inputText);
		description.setText(inputText);
	}

	@Override
	public String getDescription() {
		// Uses the dictation loaded in onCreate, which is why onCreate loads it before onResume.
		return dictation.getDescription();
	}
}

/*
 * Dialog for editing a description. It pre-fills the text field from the host activity, which must
 * implement EditDescriptionDialogListener, and shows the soft keyboard. When the keyboard's Done
 * action fires, it passes the text back through onFinishEditDialog and closes.
 */
package com.zenveno.dictation.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenveno.dictation.R;

public class EditDescriptionDialog extends DialogFragment implements TextView.OnEditorActionListener {
	private EditText mEditText;
	String description;
	
	public EditDescriptionDialog() {
		// Empty constructor required for DialogFragment
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.editdescriptiondialog, container);
		mEditText = (EditText) view.findViewById(R.id.txt_your_name);
		getDialog().setTitle(getString(R.string.description));

		// The cast throws ClassCastException if the host activity does not implement the listener
		// interface.
		EditDescriptionDialogListener listener = (EditDescriptionDialogListener) getActivity();

		mEditText.setText(listener.getDescription());
		mEditText.requestFocus();

		// Show soft keyboard automatically
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The dialog registers itself, so Done is handled in onEditorAction.
		mEditText.setOnEditorActionListener(this);

		return view;
	}
	
	public void setDescription(String desc) {

	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_DONE is handled; any other action returns false and gets the default
		// handling.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// Return input text to activity
			EditDescriptionDialogListener listener = (EditDescriptionDialogListener) getActivity();
			// The text goes to the host before dismiss, so the host receives it while the dialog
			// is still attached.
			listener.onFinishEditDialog(mEditText.getText().toString());

			this.dismiss();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Callbacks the host activity must provide: the starting text, and where the edited text is
	 * sent.
	 */
	public interface EditDescriptionDialogListener {
		void onFinishEditDialog(String inputText);

		String getDescription();
	}
}

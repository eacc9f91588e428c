/*
 * Non-cancelable message dialog whose text is stored in the fragment's arguments under "msg". It
 * is built through newInstance, so the arguments are set before onCreateDialog reads them.
 */
package com.zenveno.dictation.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class SamplerateProgressDialogFragment extends DialogFragment {
	
	/**
	 * Create a new instance of SamplerateProgressDialogFragment, providing "num" and "msg" as
	 * arguments.
	 */
	public static SamplerateProgressDialogFragment newInstance(int num, String msg) {
		SamplerateProgressDialogFragment f = new SamplerateProgressDialogFragment();
		
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putString("msg", msg);
		
		// Arguments set here are kept when the fragment is recreated, so the message is still
		// present when onCreateDialog runs again.
		f.setArguments(args);
		
		return f;
	}

    public void setMessage(String msg) {
    }

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A theme id of 0 selects the default alert dialog theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
		// Reads the message given to newInstance.
		builder.setMessage(getArguments().getString("msg"));
		builder.setCancelable(false);
		
		return builder.create();

	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}

}

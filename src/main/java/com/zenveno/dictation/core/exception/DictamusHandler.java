/*
 * Handler that turns each message it receives into an error dialog shown in the stored context.
 */
package com.zenveno.dictation.core.exception;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenveno.dictation.utils.Utils;

public class DictamusHandler extends Handler {
	
	Context context;
	
	public DictamusHandler(Context context) {
		this.context = context;
	}
	
	@Override
	public void handleMessage(Message msg)
    {
		// The title and message come from the message's data bundle under "title" and "message"; a
		// missing key yields null.
		Utils.showErrorDialog(msg.getData().getString("title"), msg.getData().getString("message"), context);
		
    }
}

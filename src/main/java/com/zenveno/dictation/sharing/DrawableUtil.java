/*
 * Helpers that load drawables either from Base64 text or from a resource id. An empty string gives
 * null, and any other text is decoded with default Base64 flags and parsed as an image stream.
 */
package com.zenveno.dictation.sharing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class DrawableUtil {
    public static Drawable decodeDrawable(Context context, String base64encoded) {
        Drawable d=null;

        // A null argument fails here; callers pass "" for no icon, matching the ICONBASE64
        // default.
        if(!base64encoded.equals("")) {
            ByteArrayInputStream is = new ByteArrayInputStream(Base64.decode(base64encoded.getBytes(), Base64.DEFAULT));
            d = Drawable.createFromResourceStream(context.getResources(), null, is, null, null);
            try {
                // The stream is in memory, so closing it only releases the wrapper; a failure is
                // just printed.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    public static Drawable getDrawableFromResource(Context context, int resource)
    {
        return context.getResources().getDrawable(resource);
    }
}

/*
 * A preference row drawn with a custom layout that also shows an icon. The icon is loaded from a
 * resource id at construction. It is placed into the layout's icon view each time the row is
 * bound. The shorter constructors chain down to the four-argument one, filling in null attributes
 * and a zero default style.
 */
package com.zenveno.dictation.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenveno.dictation.R;

public class IconPreferenceScreen extends Preference {
    private final Drawable  mIcon;

    public IconPreferenceScreen( Context context, AttributeSet attrs, int iconResId )
    {
        this( context, attrs, 0, iconResId );
    }

    public IconPreferenceScreen( Context context, AttributeSet attrs, int defStyle, int iconResId )
    {
        super( context, attrs, defStyle );

        // The layout must come from this resource, because binding looks up R.id.icon inside it.
        setLayoutResource( R.layout.iconpreferences );

        mIcon = context.getResources().getDrawable( iconResId );
    }

    public IconPreferenceScreen( Context context, int iconResId )
    {
        this( context, null, iconResId );
    }

    @Override
    public void onBindView( View view )
    {
        super.onBindView( view );

        ImageView    imageView = view.findViewById( R.id.icon );
        // Both checks matter: a layout without an icon view, or a missing drawable, leaves the row
        // without an icon instead of failing.
        if( imageView != null && mIcon != null )
        {
            imageView.setImageDrawable( mIcon );
        }
    }
}

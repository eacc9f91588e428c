/*
 * Lists apps given as ResolveInfo entries, showing each app's label and icon from the
 * PackageManager. It reuses the profile-row layout and fills in only the title and icon. Each
 * entry's activityInfo is read without a null check, so it must be present.
 */
package com.zenveno.dictation.adapters;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveno.dictation.R;

import java.util.List;

public class ShareViaAppAdapter extends ArrayAdapter<ResolveInfo> {

    String                    preferenceKey;

    private final List<ResolveInfo> items;

    private final Context       context;

    public ShareViaAppAdapter(final Context context, final int textViewResourceId, final List<ResolveInfo> items,
            final String preferenceKey) {

        super(context, textViewResourceId, items);
        this.items = items;
        this.preferenceKey = preferenceKey;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dictationprofilerow, null);
        }
        final ResolveInfo app = items.get(position);
        if (app != null) {
            ImageView mainIcon = (ImageView) v.findViewById(R.id.providerRowIcon);
            TextView mainTitle = (TextView) v.findViewById(R.id.providerRowTitle);
            TextView secondaryTitle = (TextView) v.findViewById(R.id.providerRowLastShareDate);

            if (mainTitle != null) {
                // Label and icon are looked up from the owning application's info on every bind,
                // so two activities of the same app show the same label and icon.
                mainTitle.setText(context.getPackageManager().getApplicationLabel(app.activityInfo.applicationInfo));
            }

            if (mainIcon != null) {

                mainIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(app.activityInfo.applicationInfo));
            }

        }

        return v;

    }

}

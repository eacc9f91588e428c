/*
 * Backs the dialog in which the user picks a profile to share a set of dictations through. Each
 * row shows the provider icon and the profile name. One click listener is attached to the name,
 * the icon and the whole row, so a tap anywhere acts the same. A tap shares the dictations when
 * the profile's prerequisites are met and otherwise shows an error dialog.
 */
package com.zenveno.dictation.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveno.dictation.R;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingManager;
import com.zenveno.dictation.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * 
 * Adapter for the profile selection dialog used to share dictations
 * 
 */
public class ProfileDialogAdapter extends ArrayAdapter<Profile> {

    private final List<Profile> items;

    Set<Dictation>              dictations;

    Activity                    activity;

    public ProfileDialogAdapter(final Activity context, final int textViewResourceId, final List<Profile> items,
            final Set<Dictation> dictations) {

        super(context, textViewResourceId, items);
        this.items = items;
        this.dictations = dictations;
        this.activity = context;
    }

    /**
     * The array form is wrapped with Arrays.asList, which gives a fixed-size list backed by the
     * array.
     */
    public ProfileDialogAdapter(final Activity context, final int textViewResourceId, final Profile[] itemsArr,
            final Set<Dictation> dictations) {

        super(context, textViewResourceId, itemsArr);

        this.dictations = dictations;
        this.items = Arrays.asList(itemsArr);
        this.activity = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View v = convertView;
        if (v == null) {

            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.profiledialogrow, null);
        }

        final Profile profile = items.get(position);
        if (profile != null) {

            ImageView image = (ImageView) v.findViewById(R.id.profiledialogimage);
            TextView name = (TextView) v.findViewById(R.id.profiledialogname);

            View.OnClickListener clickListener = new View.OnClickListener() {

                public void onClick(View v) {

                    // Only try to share if all prerequisites AKA settings are
                    // met
                    if (profile.arePrerequesitesMet()) {
                        // The set is copied into a list, in the set's iteration order, before
                        // sharing.
                        new SharingManager(activity).shareDictsThroughProfile(new ArrayList<Dictation>(dictations), profile);
                    } else {

                        // The same string serves as both the title and the message.
                        Utils.showErrorDialog(
                                activity.getString(R.string.profileincomplete),
                                activity.getString(R.string.profileincomplete),
                                activity
                                );
                    }
                }
            };

            if (name != null) {
                name.setText(profile.getName());
                name.setOnClickListener(clickListener);
                // Light grey marks a profile that will show the error instead of sharing; both
                // branches set a colour so recycled rows are reset.
                if (!profile.arePrerequesitesMet()) {
                    name.setTextColor(activity.getResources().getColor(R.color.lightgrey));
                } else {
                    name.setTextColor(activity.getResources().getColor(R.color.black));
                }
            }

            if (image != null) {

                // Set again on every bind, replacing the icon from the previous row.
                image.setBackgroundDrawable(profile.getProvider().getIconDrawable());
                image.setOnClickListener(clickListener);
            }

            v.setOnClickListener(clickListener);

        }

        return v;
    }
}

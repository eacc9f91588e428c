/*
 * Shows each sharing profile for a single dictation with the provider icon, the profile name and
 * the date that dictation was last shared through it. Tapping a row shares the dictation through
 * that profile via a new SharingManager. The list passed in is kept and also handed to the
 * ArrayAdapter, so both read the same list. Names of profiles whose prerequisites are not met are
 * drawn in dark grey.
 */
package com.zenveno.dictation.adapters;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Adapter rendering the sharing profiles for a single dictation; clicking a row shares the
 * dictation through that profile.
 * 
 */
public class DictationProfileAdapter extends ArrayAdapter<Profile> {

    private final List<Profile> items;

    private final Dictation     dictation;

    private final Context       context;

    public DictationProfileAdapter(final Context context, final int textViewResourceId, final List<Profile> items,
            final Dictation dictation) {

        super(context, textViewResourceId, items);
        this.items = items;
        this.dictation = dictation;
        this.context = context;

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dictationprofilerow, null);
        }
        final Profile profile = items.get(position);
        if (profile != null) {
            ImageView mainIcon = (ImageView) v.findViewById(R.id.providerRowIcon);
            TextView mainTitle = (TextView) v.findViewById(R.id.providerRowTitle);
            // A colour is set in both branches on every bind, so a recycled row never keeps the
            // grey from another profile.
            if (!profile.arePrerequesitesMet()) {
                mainTitle.setTextColor(context.getResources().getColor(R.color.darkgrey));
            } else {
                mainTitle.setTextColor(context.getResources().getColor(R.color.black));
            }
            TextView secondaryTitle = (TextView) v.findViewById(R.id.providerRowLastShareDate);

            if (mainTitle != null) {
                mainTitle.setText(profile.getName());
            }

            if (mainIcon != null) {

                // The icon is requested from the provider using this profile's uuid.
                mainIcon.setImageDrawable(profile.getProvider().getIconDrawable(profile.getUuid()));
            }

            if (secondaryTitle != null) {
                // An empty string is set when there is no date, which clears any date left over on
                // a recycled row.
                if (dictation.getLastSharedDate(profile) != null) {
                    secondaryTitle.setText(SimpleDateFormat.getDateTimeInstance().format(dictation.getLastSharedDate(profile)));
                } else {
                    secondaryTitle.setText("");
                }

            }
        }

        // The listener is replaced on every bind, so a recycled view shares the profile now at
        // this position; each tap wraps the single dictation in a one-element list.
        v.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                List<Dictation> seldicts = new ArrayList<Dictation>();
                seldicts.add(dictation);

                new SharingManager(context).shareDictsThroughProfile(seldicts, profile);
            }
        });

        return v;

    }

}

/*
 * Shows one list row per SharingWorker and fills in only the provider icon for the worker's
 * profile. The constructor copies the given list twice, once for the ArrayAdapter and once for
 * items, which getView reads. The view references are instance fields overwritten on every getView
 * call, so afterwards they hold only the views of the last row bound.
 */
package com.zenveno.dictation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenveno.dictation.R;
import com.zenveno.dictation.sharing.SharingWorker;

import java.util.ArrayList;
import java.util.List;

public class SharingAdapter extends ArrayAdapter<SharingWorker> {

    private final List<SharingWorker> items;
    private ImageView image;
    private TextView notificationtext;
    private TextView notificationtasktext;
    private ProgressBar progressbar;
    View rowView;
    static List<SharingWorker> activeWorkerThreads = new ArrayList<SharingWorker>();

    public SharingAdapter(Context context, int textViewResourceId, ArrayList<SharingWorker> workerThreads) {
        super(context, textViewResourceId, new ArrayList<SharingWorker>(workerThreads));
        this.items = new ArrayList<SharingWorker>(workerThreads);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        rowView = convertView;
        if (rowView == null) {
            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(R.layout.sharinglistrow, null);
        }
        // Lookups run on every bind, for new and recycled rows alike, because these fields are
        // shared across rows.
        image = (ImageView) rowView.findViewById(R.id.sharingimage);
        notificationtext = (TextView) rowView.findViewById(R.id.sharingtext);
        notificationtasktext = (TextView) rowView.findViewById(R.id.sharingtaskText);
        progressbar = (ProgressBar) rowView.findViewById(R.id.progressBar1);

        SharingWorker sharingWorker = items.get(position);

        if (sharingWorker != null) {
            if (image != null) {
                // The icon is chosen through the worker's profile provider using the profile uuid;
                // getProfile() and getProvider() must not return null here.
                image.setImageDrawable(sharingWorker.getProfile().getProvider().getIconDrawable(sharingWorker.getProfile().getUuid()));
            }
        }

        return rowView;

    }

}

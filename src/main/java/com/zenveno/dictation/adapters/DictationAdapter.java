/*
 * Renders dictations as list rows showing the description, the date and time, the length, a shared
 * marker and, when enabled, a selection checkbox image. The constructor copies the set into a
 * list, so row order follows the set's iteration order at construction. checkboxVisible selects
 * both the inflated layout and the checkbox's visibility.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * Adapter for displaying dictation entries
 * 
 */
public class DictationAdapter extends ArrayAdapter<Dictation> {

    boolean                   checkboxVisible;
    Context                   context;

    private final List<Dictation> items;

    public DictationAdapter(final Context context, final int textViewResourceId,
                            final Set<Dictation> items, final boolean checkboxVisible) {

        super(context, textViewResourceId, new ArrayList<Dictation>(items));
        // A second, separate copy of the set; getView indexes this one, so later changes made
        // through the adapter's add or remove methods do not reach it.
        this.items = new ArrayList<Dictation>(items);
        this.checkboxVisible = checkboxVisible;
        this.context = context;

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        if (v == null) {

            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen only when no recycled view is passed in; checkboxVisible is
            // fixed for each adapter, so recycled rows already have the right layout.
            if (checkboxVisible) {
                v = vi.inflate(R.layout.dictationrow, null);
            }
            else {
                v = vi.inflate(R.layout.dictationrowwocb, null);
            }
        }

        final Dictation dictation = items.get(position);
        if (dictation != null) {

            // Each lookup is null-checked before use, so a layout missing any of these ids still
            // renders the rest.
            TextView lengthText = (TextView) v.findViewById(R.id.recordlength);
            TextView titleText = (TextView) v.findViewById(R.id.recordtitle);
            TextView sublineText = (TextView) v.findViewById(R.id.recorddate);
            ImageView sent = (ImageView) v.findViewById(R.id.sharedIcon);
            ImageView checkbox = (ImageView) v.findViewById(R.id.checkBox1);

            if (titleText != null) {
                titleText.setText(dictation.getDescription());
            }

            if (sublineText != null) {
                sublineText.setText(SimpleDateFormat.getDateTimeInstance().format(dictation.getDate()));
            }
            if (lengthText != null) {
                lengthText.setText(dictation.getLength());
            }

            if (sent != null) {

                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
                // not a dictation was shared.
                int sentVisibility = dictation.isShared() ? View.VISIBLE : View.INVISIBLE;
                sent.setImageResource(R.drawable.state_sent_2x);
                sent.setVisibility(sentVisibility);

            }

            if (checkbox != null) {
                int visibility = checkboxVisible ? View.VISIBLE : View.INVISIBLE;
                checkbox.setVisibility(visibility);
                // The image follows isSelected() and is set on every bind, because a recycled row
                // may still show another dictation's state.
                if (dictation.isSelected()) {
                    checkbox.setImageResource(android.R.drawable.checkbox_on_background);
                } else {
                    checkbox.setImageResource(android.R.drawable.checkbox_off_background);
                }

            }
        }

        return v;
    }
}

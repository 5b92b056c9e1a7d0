/*
 * Shows support contacts, one row per SupportList entry, using the person it wraps. Each row shows
 * the full name, a letter image built from that name and a date text from
 * SolarCalendar.getShamsiDate. No filtering is offered.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.models.SupportList;
import ir.zallenix.haminja.models.SupportPersonModel;

import java.util.List;

public class SupportsListAdapter extends HaminjaBaseAdapter<SupportList> {

    public SupportsListAdapter(Context ctx, int viewResourceId, List<SupportList> objects) {
        super(ctx, viewResourceId, objects);
    }

    @Override
    public View bindData(View convertView, int i) {
        if (data.get(i) == null) {
            return convertView;
        }

        // Rows are filled from the wrapped person, not from the SupportList entry itself.
        final SupportPersonModel item = data.get(i).getPerson();

        ImageLetterView logo = convertView.findViewById(R.id.support_logo);
        TextView title = convertView.findViewById(R.id.support_name);
        TextView date = convertView.findViewById(R.id.support_last_seen);

        title.setText(item.getFullName());
        // A null URL means the image is always built from the name alone.
        logo.setValue(null, item.getFullName());
        // The value of getIs_online is passed straight to SolarCalendar.getShamsiDate to produce
        // the text under the name.
        date.setText(SolarCalendar.getShamsiDate(item.getIs_online()));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}

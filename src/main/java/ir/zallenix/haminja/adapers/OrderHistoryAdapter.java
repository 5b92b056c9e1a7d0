/*
 * Binds one order-history row per list item. The creation time is turned into a Shamsi year, month
 * and day, and the nested DateParser maps the month number to a title. The address, shop name,
 * amount, order id and status are then written into their text views. Rows whose item is null come
 * back untouched, and getFilter yields null, so filtering is not offered.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.OrderHistoryModel;

import java.util.List;

public class OrderHistoryAdapter extends HaminjaBaseAdapter<OrderHistoryModel> {

    public OrderHistoryAdapter(Context _context, int resource, List<OrderHistoryModel> _sourceObjects) {
        super(_context, resource, _sourceObjects);
    }

    @Override
    public View bindData(View retView, int position) {
        // A null entry leaves retView with whatever text it already held.
        if (data.get(position) == null)
            return retView;
        final OrderHistoryModel item = data.get(position);
        TextView day = (TextView) retView.findViewById(R.id.order_item_day);
        TextView month = (TextView) retView.findViewById(R.id.order_item_month);
        TextView year = (TextView) retView.findViewById(R.id.order_item_year);
        TextView id = (TextView) retView.findViewById(R.id.order_item_id);
        TextView address = (TextView) retView.findViewById(R.id.order_item_address);
        TextView shop = (TextView) retView.findViewById(R.id.order_item_shop);
        TextView price = (TextView) retView.findViewById(R.id.order_item_price);
        TextView status = (TextView) retView.findViewById(R.id.order_item_status);


        // getDate is called once per field, so the date string is converted three times. Index 2
        // is the day, 0 the year and 1 the month, in the order getDate returns them.
        day.setText(String.format(HaminjaApplication.appLocale, "%d", DateParser.getDate(item.getCreatedAt())[2]));
        year.setText(String.format(HaminjaApplication.appLocale, "%d", DateParser.getDate(item.getCreatedAt())[0]));
        // A month number outside 1 to 12 gives an empty month title. This includes the 0 that
        // getDate uses for an unparsable part.
        month.setText(DateParser.getMonthTitle(DateParser.getDate(item.getCreatedAt())[1]));

        if (item.getUserAddress() != null)
            address.setText(item.getUserAddress().getTitle());
        else
            address.setText("--");

        shop.setText(item.getOrganization() != null ? item.getOrganization().getName() : "");
        // %,d groups digits by thousands per appLocale, so where the grouping mark is a comma,
        // 1500000 shows as 1,500,000. The newline puts the fixed text after it on its own line.
        price.setText(String.format(HaminjaApplication.appLocale, "%,d\n\u062a\u0648\u0645\u0627\u0646", item.getBillsAmount()));
        // The id is printed as a plain integer after a fixed prefix and a hash sign, so id 42 ends
        // in #42.
        id.setText(String.format(HaminjaApplication.appLocale, "\u06a9\u062f \u0633\u0641\u0627\u0631\u0634: #%d", item.getId()));
        status.setText(item.getStatusTitle());

        return retView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Static helpers that turn a date string into numbers and a month number into display text;
     * they keep no state.
     */
    static class DateParser {
        // Returns the Shamsi date as {year, month, day}; unparsable parts become 0
        static int[] getDate(String _date) {
            String strDateTime = SolarCalendar.getShamsiDate(_date);
            // Parts missing from the split keep the array's default 0, so the text "7/x" yields
            // {7, 0, 0}.
            String[] dateTime = strDateTime.split("/");
            int[] intDateTime = new int[3];
            for (int i = 0; i < dateTime.length; ++i) {
                try {
                    intDateTime[i] = Integer.parseInt(dateTime[i]);
                } catch (Exception ex) {
                    intDateTime[i] = 0;
                }
            }
            return intDateTime;
        }

        static String getMonthTitle(int month) {
            // Each month number 1 to 12 has its own fixed title; any other value falls through to
            // the empty string below.
            switch (month) {
                case 1:
                    return "\u0641\u0631\u0648\u0631\u062f\u064a\u0646";
                case 2:
                    return "\u0627\u0631\u062f\u064a\u0628\u0647\u0634\u062a";
                case 3:
                    return "\u062e\u0631\u062f\u0627\u062f";
                case 4:
                    return "\u062a\u064a\u0631";
                case 5:
                    return "\u0645\u0631\u062f\u0627\u062f";
                case 6:
                    return "\u0634\u0647\u0631\u064a\u0648\u0631";
                case 7:
                    return "\u0645\u0647\u0631";
                case 8:
                    return "\u0622\u0628\u0627\u0646";
                case 9:
                    return "\u0622\u0630\u0631";
                case 10:
                    return "\u062f\u064a";
                case 11:
                    return "\u0628\u0647\u0645\u0646";
                case 12:
                    return "\u0627\u0633\u0641\u0646\u062f";
            }
            return "";
        }
    }

}

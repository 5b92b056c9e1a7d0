/*
 * Shows the comments on an order as chat-style bubbles. Comments written by the current user use
 * the right-hand layout and the rest use the left-hand one. Each bubble's text is built as HTML
 * from the transition title, the role and comment, and the Persian date and time.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.models.order.CommentModel;

import java.util.List;

public class OrderCommentsAdapter extends HaminjaBaseAdapter<CommentModel> {
    public OrderCommentsAdapter(Context context, int resource, List<CommentModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View bindData(View view, int position) {
        if (data.get(position) == null)
            return view;

        CommentModel note = data.get(position);
        // The passed-in view is not reused. A new bubble is inflated for every row, because the
        // layout depends on who wrote the comment.
        View commentView;
        if(note.isYou()) {
            commentView = View.inflate(_context, R.layout.order_comment_item_right, null);
        }
        else {
            commentView = View.inflate(_context, R.layout.order_comment_item_left, null);
        }

        TextView commentText = commentView.findViewById(R.id.comment_text);
        // The result is a bold transition title, then "role: comment" on its own line, then the
        // date and time in small text.
        String html = String.format("<strong>%s</strong><br>%s: %s<br><small>%s</small>", note.getTransitionTitle(),
                note.getRoleTitle(), note.getComment(), SolarCalendar.getShamsiDateTime(note.getCreatedAt()));
        // Android 7.0 (API 24) and later need an explicit mode for fromHtml; older versions only
        // have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            commentText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            commentText.setText(Html.fromHtml(html));
        }
        // The newly inflated bubble is returned instead of the view that was passed in.
        return commentView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}

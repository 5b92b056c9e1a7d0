// Stand-in for com.github.stfalcon:chatkit, which no registry serves: the adapter behind
// MessagesList. Messages are held newest first (position 0 is the bottom of the reversed list),
// with a date header after the oldest message of each day, bubbles built in code, selection by
// long press, and a load-more call when the oldest row comes into view.
package com.stfalcon.chatkit.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }

    private static final int TYPE_DATE = 0;
    private static final int TYPE_INCOMING = 1;
    private static final int TYPE_OUTGOING = 2;

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> messages = new ArrayList<>();
    // Messages and Date headers, in display order.
    private final List<Object> items = new ArrayList<>();
    private final Set<MESSAGE> selected = Collections.newSetFromMap(new IdentityHashMap<MESSAGE, Boolean>());
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private RecyclerView recyclerView;
    private int loadMorePage = 1;
    private int loadMoreRequestedAt = -1;

    /**
     * Messages whose user id equals senderId are shown as outgoing.
     */
    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
        rebuild();
    }

    /**
     * Adds a newer message at the bottom of the list.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        rebuild();
        if (scroll && recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    /**
     * Adds older messages above the ones shown. The list is taken newest first; reverse flips it.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse)
            Collections.reverse(older);
        this.messages.addAll(older);
        rebuild();
    }

    public void deleteSelectedMessages() {
        messages.removeAll(new ArrayList<>(selected));
        selected.clear();
        rebuild();
        notifySelection();
    }

    public void unselectAllItems() {
        selected.clear();
        notifyDataSetChanged();
        notifySelection();
    }

    /**
     * Copies the selected messages, one per line, to the clipboard and ends the selection.
     * Without reverse the newest comes first.
     */
    public void copySelectedMessagesText(Context context, Formatter<MESSAGE> formatter, boolean reverse) {
        List<MESSAGE> chosen = new ArrayList<>();
        for (MESSAGE message : messages) {
            if (selected.contains(message))
                chosen.add(message);
        }
        if (reverse)
            Collections.reverse(chosen);
        StringBuilder text = new StringBuilder();
        for (MESSAGE message : chosen) {
            if (text.length() > 0)
                text.append('\n');
            text.append(formatter != null ? formatter.format(message) : message.getText());
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text.toString()));
        unselectAllItems();
    }

    // Called by MessagesList when the oldest row is in view; asks once per message count.
    void onScrolledToOldest() {
        if (loadMoreListener == null || messages.isEmpty() || loadMoreRequestedAt == messages.size())
            return;
        loadMoreRequestedAt = messages.size();
        loadMoreListener.onLoadMore(++loadMorePage, messages.size());
    }

    private void rebuild() {
        items.clear();
        for (int i = 0; i < messages.size(); i++) {
            MESSAGE message = messages.get(i);
            items.add(message);
            Date day = message.getCreatedAt();
            Date olderDay = i + 1 < messages.size() ? messages.get(i + 1).getCreatedAt() : null;
            if (day != null && (olderDay == null || !DateFormatter.isSameDay(day, olderDay)))
                items.add(day);
        }
        notifyDataSetChanged();
    }

    private void notifySelection() {
        if (selectionListener != null)
            selectionListener.onSelectionChanged(selected.size());
    }

    private void toggleSelection(MESSAGE message) {
        if (!selected.remove(message))
            selected.add(message);
        notifyDataSetChanged();
        notifySelection();
    }

    private boolean isOutgoing(IMessage message) {
        IUser user = message.getUser();
        return user != null && user.getId() != null && user.getId().equals(senderId);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Date)
            return TYPE_DATE;
        return isOutgoing((MESSAGE) item) ? TYPE_OUTGOING : TYPE_INCOMING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == TYPE_DATE) {
            TextView header = new TextView(context);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setGravity(Gravity.CENTER);
            header.setTextColor(Color.GRAY);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            header.setPadding(0, dp(context, 8), 0, dp(context, 8));
            return new DateHolder(header);
        }
        return new MessageHolder(context, viewType == TYPE_OUTGOING);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof DateHolder) {
            // A date headers formatter's result is shown as it is, even when it is null, and
            // without a formatter the locale's default date format is used; chatkit instead falls
            // back to its own "d MMMM yyyy" pattern whenever the formatter is missing or returns
            // null.
            Date date = (Date) item;
            ((DateHolder) holder).text.setText(dateHeadersFormatter != null
                    ? dateHeadersFormatter.format(date)
                    : DateFormat.getDateInstance().format(date));
        } else {
            ((MessageHolder) holder).bind((MESSAGE) item);
        }
    }

    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static class DateHolder extends RecyclerView.ViewHolder {
        final TextView text;

        DateHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    private class MessageHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final LinearLayout bubble;
        final TextView text;
        final TextView time;
        MESSAGE message;

        MessageHolder(Context context, boolean outgoing) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity((outgoing ? Gravity.END : Gravity.START) | Gravity.BOTTOM);
            int pad = dp(context, 4);
            row.setPadding(dp(context, 8), pad, dp(context, 8), pad);

            avatar = new ImageView(context);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36));
            avatarParams.setMarginEnd(pad);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setVisibility(View.GONE);
            if (!outgoing)
                row.addView(avatar, avatarParams);

            bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 6));
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(context, 14));
            shape.setColor(outgoing ? 0xFF8EC5FC : 0xFFEEEEEE);
            bubble.setBackground(shape);

            text = new TextView(context);
            text.setTextColor(Color.BLACK);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
            bubble.addView(text);

            time = new TextView(context);
            time.setTextColor(Color.DKGRAY);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            bubble.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectionListener == null || message == null)
                        return false;
                    toggleSelection(message);
                    return true;
                }
            });
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once something is selected, a tap adds or removes a message.
                    if (selectionListener != null && message != null && !selected.isEmpty())
                        toggleSelection(message);
                }
            });
        }

        void bind(MESSAGE message) {
            this.message = message;
            text.setText(message.getText());
            Date createdAt = message.getCreatedAt();
            time.setText(createdAt != null ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(createdAt) : "");
            itemView.setBackgroundColor(selected.contains(message) ? 0x332196F3 : Color.TRANSPARENT);
            IUser user = message.getUser();
            String url = user != null ? user.getAvatar() : null;
            if (imageLoader != null && url != null) {
                avatar.setVisibility(View.VISIBLE);
                imageLoader.loadImage(avatar, url, null);
            } else {
                avatar.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Tests the support list and chat screens against stubs.Servers, whose JSON db backs the REST
 * calls and whose socket endpoint sits at SupportChatActivity.BaseChatUrl. Helpers find TextViews
 * by exact text anywhere in a view tree, post a message as the support side straight to the chat
 * API, seed a long history and open a chat with the support person whose id is "3". The tests
 * cover the list's last-seen dates, live typing and a live message over the socket, sending, copy
 * and delete from the action bar, paging, incoming against outgoing layout, resuming without
 * duplicates, and a failed send.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.stfalcon.chatkit.messages.MessageInput;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import ir.zallenix.haminja.activities.SupportChatActivity;
import ir.zallenix.haminja.activities.SupportsListActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.models.SupportPersonModel;
import ir.zallenix.haminja.models.UserProfileModel;
import stubs.Servers;

public class SupportChatTest extends AppTestBase {
    /**
     * The private channel that the second socket client subscribes to, so that its client events
     * reach the open chat.
     */
    static final String ROOM = "private-private-chat-room-1";

    /**
     * A depth-first walk that adds every TextView whose whole text equals text, in pre-order, and
     * returns the list it was given. The instanceof test inside the loop condition makes views
     * that are not groups skip the loop.
     */
    static List<TextView> all(View v, String text, List<TextView> found) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), text, found);
        return found;
    }

    /**
     * Returns the first match in tree order, or null when none is shown; the waits treat null as
     * "not there yet".
     */
    static TextView find(View v, String text) {
        return all(v, text, new ArrayList<>()).stream().findFirst().orElse(null);
    }

    /**
     * Sends one message as the support side with the support token, as a form field js whose JSON
     * names personId 1. The 200 assertion makes the test fail at once if the REST stub refuses the
     * message or is not running.
     */
    static void supportSays(String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.Api2Url + "chat/s").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer support-token-3");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("js=" + URLEncoder.encode("{\"personId\":1,\"text\":\"" + text + "\"}", "UTF-8")).getBytes());
        assertEquals(200, c.getResponseCode());
    }

    /** Guards the support chat: support people with their last-seen dates, pick one, see history, typing and one live message once, send, copy and delete. */
    @Test
    public void chatWithSupportPerson() throws Exception {
        signIn();
        // A chat started without a "user" extra finishes on create.
        assertTrue(Robolectric.buildActivity(SupportChatActivity.class).create().get().isFinishing());
        SupportsListActivity supports = Robolectric.buildActivity(SupportsListActivity.class).setup().get();
        ListView people = supports.findViewById(R.id.supports_list);
        waitFor(() -> find(people, "سارا کریمی") != null);
        // last seen: سارا's latest message, حسین's from the seed
        assertNotNull(find(people.getChildAt(0), "۱۴۰۳/۰۲/۲۰"));
        assertNotNull(find(people.getChildAt(1), "۱۴۰۳/۰۲/۰۱"));
        // Clicking the first row starts the chat, and the intent it started is used to build the
        // chat activity.
        people.performItemClick(people.getChildAt(0), 0, 0);
        SupportChatActivity chat = Robolectric.buildActivity(SupportChatActivity.class, shadowOf(supports).getNextStartedActivity()).setup().get();
        View list = chat.findViewById(R.id.messagesList);
        waitFor(() -> find(list, "سلام، چطور می‌توانم کمک کنم؟") != null);

        // A second socket client plays the support person's side of the channel.
        Socket peer = IO.socket(SupportChatActivity.BaseChatUrl).connect();
        peer.emit("subscribe", new JSONObject("{channel:'" + ROOM + "',auth:{headers:{Authorization:'Bearer support-token-3'}}}"));
        JSONObject typing = new JSONObject("{channel:'" + ROOM + "',event:'client-typing',data:{}}");
        // The typing event is sent again on each poll, because an early emit can arrive before the
        // subscription is in place; the wait ends when the chat title shows the typing text.
        waitFor(() -> {
            peer.emit("client event", typing);
            return "درحال نوشتن...".equals(chat.getSupportActionBar().getTitle());
        });
        peer.disconnect();
        supportSays("سفارش شما پیگیری شد");
        waitFor(() -> find(list, "سفارش شما پیگیری شد") != null);

        MessageInput input = chat.findViewById(R.id.input);
        input.getInputEditText().setText("ممنون از پاسخ شما");
        ((ViewGroup) input).getChildAt(1).performClick();
        // The db count of 3 is the greeting, the support message and the user's reply, so the wait
        // also proves that the send reached the server.
        waitFor(() -> find(list, "ممنون از پاسخ شما") != null && Servers.db.getAsJsonArray("messages").size() == 3);
        // Each text must appear exactly once, so the live message is not added again by a history
        // reload or a second delivery.
        assertEquals(1, all(list, "سفارش شما پیگیری شد", new ArrayList<>()).size());
        assertEquals(1, all(list, "ممنون از پاسخ شما", new ArrayList<>()).size());

        ((View) find(list, "سفارش شما پیگیری شد").getParent()).performLongClick();
        View bar = chat.getWindow().getDecorView();
        waitFor(() -> find(bar, "کپی") != null && find(bar, "کپی").isShown());
        find(bar, "کپی").performClick();
        String copied = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the sender's first name, a colon and the message, followed
        // by an opening parenthesis whose content is not checked.
        assertTrue(copied, copied.startsWith("سارا: سفارش شما پیگیری شد ("));

        ((View) find(list, "ممنون از پاسخ شما").getParent()).performLongClick();
        waitFor(() -> find(bar, "حذف") != null && find(bar, "حذف").isShown());
        find(bar, "حذف").performClick();
        // Deletion must remove the bubble and also hide or remove the delete action.
        waitFor(() -> find(list, "ممنون از پاسخ شما") == null && (find(bar, "حذف") == null || !find(bar, "حذف").isShown()));
    }

    /** Sara's messages 1 to 24 after the seed's greeting. */
    static void seedMessages() {
        // Adds 24 messages with ids 2 to 25 in chat "1", created one minute apart by creator "3".
        // With the greeting, the chat holds 25 messages and the newest is the one with text ending
        // in 24.
        for (int n = 1; n <= 24; n++)
            Servers.db.getAsJsonArray("messages").add(new Gson().toJsonTree(Map.of("id", 1 + n, "chatId", "1", "text", "پیام " + n,
                    "created_at", String.format("2024-05-10 10:%02d:00", n), "creatorId", "3", "creator", Map.of("id", "3", "firstName", "سارا"))));
    }

    /** Guards paged history: scrolling to the oldest message loads the next page of older messages above it. */
    @Test
    public void scrollingToOldestLoadsNextPage() {
        signIn();
        seedMessages();
        SupportPersonModel person = new SupportPersonModel().setId("3").setFirstName("سارا");
        SupportChatActivity chat = Robolectric.buildActivity(SupportChatActivity.class, new Intent().putExtra("user", person)).setup().get();
        RecyclerView list = chat.findViewById(R.id.messagesList);
        // Only the newest page loads at first, so an early message such as number 4 is absent.
        waitFor(() -> find(list, "پیام 24") != null);
        assertNull(find(list, "پیام 4"));
        list.scrollToPosition(20);
        // After the scroll, all 25 messages are expected in the adapter, plus 2 further items.
        waitFor(() -> list.getAdapter().getItemCount() == 25 + 2);
        // Position 26 is the last of the 27 items, where the oldest messages sit.
        list.scrollToPosition(26);
        waitFor(() -> find(list, "سلام، چطور می‌توانم کمک کنم؟") != null && find(list, "پیام 1") != null);
    }

    static final String HELLO = "سلام، چطور می‌توانم کمک کنم؟";

    static ActivityController<SupportChatActivity> chatWithSara() {
        SupportPersonModel person = new SupportPersonModel().setId("3").setFirstName("سارا");
        return Robolectric.buildActivity(SupportChatActivity.class, new Intent().putExtra("user", person)).setup();
    }

    static boolean outgoing(TextView message) {
        // Tests only the END bit of the gravity on the message's grandparent layout, because the
        // gravity can also carry vertical flags.
        return (((LinearLayout) message.getParent().getParent()).getGravity() & Gravity.END) == Gravity.END;
    }

    /** The support person's messages show as incoming and the user's own as outgoing. */
    @Test
    public void ownMessagesShowAsOutgoing() {
        signIn();
        // A profile with id 1 is stored before the chat opens, and the checks below expect the
        // user's own message to be laid out as outgoing.
        DbHelper.putProfile(new Gson().fromJson("{id:1,name:'علی',family:'رضایی'}", UserProfileModel.class));
        SupportChatActivity chat = chatWithSara().get();
        View list = chat.findViewById(R.id.messagesList);
        waitFor(() -> find(list, HELLO) != null);
        MessageInput input = chat.findViewById(R.id.input);
        input.getInputEditText().setText("ممنون");
        ((ViewGroup) input).getChildAt(1).performClick();
        waitFor(() -> find(list, "ممنون") != null);
        assertFalse(outgoing(find(list, HELLO)));
        assertTrue(outgoing(find(list, "ممنون")));
    }

    /** Leaving the app and coming back to the chat keeps each message once. */
    @Test
    public void returningShowsHistoryOnce() {
        signIn();
        seedMessages();
        ActivityController<SupportChatActivity> controller = chatWithSara();
        RecyclerView list = controller.get().findViewById(R.id.messagesList);
        waitFor(() -> find(list, "پیام 24") != null);
        int shown = list.getAdapter().getItemCount();
        // Runs the lifecycle that leaving the app and coming back would cause on the same
        // activity.
        controller.pause().stop().restart().start().resume();
        long settle = System.currentTimeMillis() + 1000;
        // Waits at least one second and until the title shows the default text again, so that any
        // reload has had time to add duplicates before the count is compared.
        waitFor(() -> System.currentTimeMillis() > settle && "ارتباط با پشتیبان".equals(controller.get().getSupportActionBar().getTitle()));
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    /** A send that fails on the network shows an error and gives the typed text back. */
    @Test
    public void failedSendKeepsTypedText() {
        signIn();
        SupportChatActivity chat = chatWithSara().get();
        waitFor(() -> find(chat.findViewById(R.id.messagesList), HELLO) != null);
        // The servers are stopped after the history has loaded, so only the send fails.
        Servers.stop();
        MessageInput input = chat.findViewById(R.id.input);
        input.getInputEditText().setText("سفارشم نرسیده");
        ((ViewGroup) input).getChildAt(1).performClick();
        waitFor(() -> "خطا در ارسال پیام".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("سفارشم نرسیده", input.getInputEditText().getText().toString());
    }
}

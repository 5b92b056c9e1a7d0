/*
 * Runs a chat with one support person, who is passed in the launching intent under "user". Past
 * messages come from the REST endpoint "chat/g" twenty per page, and new ones are sent through
 * "chat/s". The first chat id returned by either call opens a single Socket.IO connection. That
 * connection subscribes to a private room and adds the support person's incoming messages to the
 * same adapter. The action bar title serves as a status line, rewritten by loading, connection
 * events and typing notices, and each change to it is made on the UI thread.
 */
package ir.zallenix.haminja.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.ChatModel;
import ir.zallenix.haminja.models.ZallenixBaseModel;
import ir.zallenix.haminja.models.SupportPersonModel;
import ir.zallenix.haminja.models.UserProfileModel;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's selection, load-more and date-header listener and as the input's submit
 * and attachment listener, so the chatkit widgets call the overridden methods below.
 */
public class SupportChatActivity extends BaseActivity
        implements MessagesListAdapter.SelectionListener,
        MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessagesListAdapter.OnLoadMoreListener, DateFormatter.Formatter {

    /**
     * Set in onCreateOptionsMenu; onSelectionChanged dereferences it, so selection changes must
     * come after the options menu exists.
     */
    private Menu menu;
    /**
     * Latest count reported by onSelectionChanged; onBackPressed uses it to choose between
     * clearing the selection and leaving the screen.
     */
    private int selectionCount;
    /**
     * Passed to the adapter in initAdapter, so it must be set to the signed-in user's id before
     * initAdapter runs. The adapter shows messages from this id as the user's own.
     */
    private String senderId = "";
    protected ImageLoader imageLoader;
    protected MessagesListAdapter<ChatModel> messagesAdapter;

    private MessagesList messagesListView;
    /**
     * Pending title reset for the typing indicator; see showIsTyping.
     */
    private Runnable run;
    private SupportPersonModel support;
    /**
     * Non-null only while a typing-title reset is scheduled, which is how showIsTyping avoids
     * stacking timers.
     */
    private Handler handler = null;
    /**
     * Starts at 1 and only grows. onStart loads whatever page it currently holds while the list is
     * empty.
     */
    private int CURRENT_PAGE = 1;
    /**
     * Stays "-1" until a loaded page or a send reply carries a chat id. While it is "-1" no socket
     * is created. Its value forms the room name "private-private-chat-room-" plus the id, used by
     * both the typing event and the subscription.
     */
    private String chatId = "-1";
    public static String BaseChatUrl = "https://chat.example:6001/";
    /**
     * Created lazily by the first load or send that yields a chat id, shared by both paths
     * afterwards, and disconnected in onDestroy.
     */
    private Socket socket;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_chat);
        // Without the partner there is no personId for any request, so the screen closes before
        // building views.
        support = (SupportPersonModel) getIntent().getSerializableExtra("user");
        if (support == null) {
            finish();
            return;
        }

        UserProfileModel me = DbHelper.getProfile();
        // With no stored profile, senderId stays empty instead of throwing.
        senderId = me == null ? "" : String.valueOf(me.getId());
        //ImageLoader for message profile pictures
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                Picasso.with(SupportChatActivity.this).load(url).into(imageView);
            }
        };
        getSupportActionBar().setTitle("ارتباط با پشتیبان");

        messagesListView = findViewById(R.id.messagesList);
        // initAdapter reads messagesListView, imageLoader and senderId, so it must run after all
        // three are set.
        initAdapter();

        MessageInput input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setAttachmentsListener(this);

        // Every text change, including clearing the field after a submit, emits a client-typing
        // event to the room. Until a socket exists nothing is sent, and if the socket were created
        // while chatId is "-1" the channel would end in "-1".
        input.getInputEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    JSONObject event = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("name", "Hello");
                    event.put("channel", "private-private-chat-room-" + chatId);
                    event.put("event", "client-typing");
                    event.put("data", data);
                    if (socket != null) {
                        socket.emit("client event", event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the screen keeps the messages already shown.
        if (messagesAdapter.getItemCount() == 0)
            loadMessages(CURRENT_PAGE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.chat_actions_menu, menu);
        // Starts with delete and copy hidden until a message is selected.
        onSelectionChanged(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete:
                // Removes the selected messages from the adapter only; no request is made here.
                messagesAdapter.deleteSelectedMessages();
                break;
            case R.id.action_copy:
                // Each selected message becomes one line built by getMessageStringFormatter.
                messagesAdapter.copySelectedMessagesText(this, getMessageStringFormatter(), true);
                Toast.makeText(this, "کپی شد", Toast.LENGTH_SHORT).show();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active selection, and only leaves the screen when nothing is
        // selected.
        if (selectionCount == 0) {
            super.onBackPressed();
        } else {
            messagesAdapter.unselectAllItems();
        }
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {

        // The adapter's page argument is ignored; CURRENT_PAGE is advanced instead. For example,
        // after page 1 shows 20 messages, scrolling to the end moves CURRENT_PAGE to 2 and fetches
        // page 2.
        if (totalItemsCount < Integer.MAX_VALUE) {
            CURRENT_PAGE++;
            loadMessages(CURRENT_PAGE);
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        this.selectionCount = count;
        // Delete and copy are visible exactly when at least one message is selected.
        menu.findItem(R.id.action_delete).setVisible(count > 0);
        menu.findItem(R.id.action_copy).setVisible(count > 0);
    }

    @Override
    public String format(Date date) {
        // Date headers show words for today and yesterday, and older days are rendered by
        // SolarCalendar.getShamsiDate.
        if (DateFormatter.isToday(date)) {
            return "امروز";
        } else if (DateFormatter.isYesterday(date)) {
            return "دیروز";
        } else {
            return SolarCalendar.getShamsiDate(date);
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // Returning true lets chatkit clear the input. An empty text sends nothing, and a sent
        // message appears only when sendMessage's reply arrives.
        if (input.length() == 0) {
            return true;
        }
        sendMessage(input.toString());
        return true;
    }

    @Override
    public void onAddAttachments() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection so its listeners stop writing to a destroyed activity.
        if (socket != null) {
            socket.disconnect();
        }
    }

    //load messages
    protected void loadMessages(int pageNo) {
        // The title shows a waiting text until the callback restores it. The body for page 2 looks
        // like {"personId":…,"pageJSON":{"page":2,"count":20}}.
        getSupportActionBar().setTitle("منتظر بمانید...");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("personId", support.getId());

        JsonObject pageObject = new JsonObject();
        pageObject.addProperty("page", pageNo);
        pageObject.addProperty("count", 20);
        jsonObject.add("pageJSON", pageObject);

        new RestManager()
                .getZallenixIon(this, "chat/g", jsonObject.toString(), null)
                .as(new TypeToken<ZallenixBaseModel<List<ChatModel>>>() {
                })
                .setCallback(new FutureCallback<ZallenixBaseModel<List<ChatModel>>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<List<ChatModel>> result) {
                        try {
                            // A null result or null data throws into the catch below, which only
                            // logs it.
                            List<ChatModel> data = result.getData();

                            // Pages of history go to the end of the list, while live and sent
                            // messages are added at the start.
                            messagesAdapter.addToEnd(data, false);
                            getSupportActionBar().setTitle("ارتباط با پشتیبان");
                            // The first message's chat id is taken as the conversation's id, and
                            // an empty page keeps the earlier value.
                            if (data.size() > 0) {
                                chatId = data.get(0).getChatId();
                            }

                            // With no chat id there is no room to subscribe to, so no socket is
                            // opened.
                            if (chatId.equals("-1"))
                                return;

                            // The socket is created once and reused by later page loads and sends.
                            // Its listeners and the subscription are set up only when it is created.
                            if (socket == null) {
                                socket = IO.socket(BaseChatUrl, getOption());
                                getNewMessages();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
    }

    private MessagesListAdapter.Formatter<ChatModel> getMessageStringFormatter() {
        // Builds one line per message for copying. In an English locale this gives, for example,
        // "Ann: hello (Mar 3, Tue at 4:05 PM)", and a message with no text shows "[attachment]".
        return new MessagesListAdapter.Formatter<ChatModel>() {
            @Override
            public String format(ChatModel messageModel) {
                String createdAt = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
                        .format(messageModel.getCreatedAt());
                String text = messageModel.getText();
                if (text == null) text = "[attachment]";

                return String.format(Locale.getDefault(), "%s: %s (%s)",
                        messageModel.getUser().getName(), text, createdAt);
            }
        };
    }

    private void initAdapter() {
        // The adapter keeps the senderId value it receives here, so reassigning the field later
        // does not change which messages appear as the user's own.
        messagesAdapter = new MessagesListAdapter<>(senderId, imageLoader);
        messagesAdapter.enableSelectionMode(this);
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setDateHeadersFormatter(this);
        messagesListView.setAdapter(messagesAdapter);
    }

    private void sendMessage(String messageText) {
        // Posts personId, parentId 0 and the text to "chat/s". The message is shown only once the
        // server returns it, added at the start of the list.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("personId", support.getId());
        jsonObject.addProperty("parentId", 0);
        jsonObject.addProperty("text", messageText);

        new RestManager().getZallenixIon(this, "chat/s", jsonObject.toString(), null)
                .as(new TypeToken<ZallenixBaseModel<ChatModel>>() {
                })
                .setCallback(new FutureCallback<ZallenixBaseModel<ChatModel>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<ChatModel> result) {
                        try {
                            if (result.getData() != null) {

                                messagesAdapter.addToStart(result.getData(), true);
                            }
                            // In a new conversation the first sent message supplies the chat id,
                            // which then opens the socket just as a page load would.
                            if (chatId.equals("-1")) {
                                chatId = result.getData().getChatId();
                            }

                            if (chatId.equals("-1"))
                                return;

                            if (socket == null) {
                                socket = IO.socket(BaseChatUrl, getOption());
                                getNewMessages();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            // A failed send gives a null result: the typed text goes back into
                            // the input.
                            Toast.makeText(SupportChatActivity.this, "خطا در ارسال پیام", Toast.LENGTH_SHORT).show();
                            ((MessageInput) findViewById(R.id.input)).getInputEditText().setText(messageText);
                        }
                    }
                });
    }

    // new messages
    private void getNewMessages() {
        try {
            // Listeners are registered before connect so early events are not missed. Socket.IO
            // calls them off the UI thread, so each one reaches the views through updateTitle,
            // showIsTyping or runOnUiThread.
            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    updateTitle("ارتباط با پشتیبان");
                }
            }).on("connecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    updateTitle("درحال اتصال...");
                }
            }).on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    updateTitle("در انتظار شبکه...");
                }
            }).on("client-typing", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    showIsTyping();
                }
            }).on("App\\Events\\PrivateMessageEvent", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The event's second argument holds a "message" field whose JSON
                                // string is parsed into a ChatModel.
                                String m = ((JSONObject) args[1]).get("message").toString();
                                Gson gson = new Gson();
                                ChatModel msg = gson.fromJson(m, ChatModel.class);
                                if (msg != null) {
                                    // Only messages created by the support person are added, since
                                    // the user's own messages already appear through sendMessage's
                                    // reply.
                                    if (msg.getCreatorId().equals(support.getId())) {
                                        messagesAdapter.addToStart(msg, true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            // The subscription is emitted right after connecting starts, on the channel built from
            // the current chatId.
            socket.connect();
            whisper();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the private room for chatId, sending the app's bearer token with tokenType oauth2 as
     * auth headers so the server can authorize the subscription.
     */
    private void whisper() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject auth = new JSONObject();
        JSONObject headers = new JSONObject();

        jsonObject.put("channel", "private-private-chat-room-" + chatId);
        jsonObject.put("name", "PrivateMessageEvent");

        headers.put("Authorization", "Bearer " + HaminjaApplication.token);
        headers.put("tokenType", "oauth2");
        auth.put("headers", headers);
        jsonObject.put("auth", auth);

        socket.emit("subscribe", jsonObject);
    }

    /**
     * Sets the typing title and schedules a reset after 2000 ms. While a reset is pending, handler
     * is non-null, so further typing events only rewrite the title and do not push the reset back;
     * for example, events at 0 ms and 1500 ms still reset the title at 2000 ms.
     */
    private void showIsTyping() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setTitle("درحال نوشتن...");
                if (handler == null) {
                    handler = new Handler();
                    run = new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().setTitle("ارتباط با پشتیبان");
                            handler.removeCallbacks(run);
                            handler = null;
                        }
                    };
                    handler.postDelayed(run, 2000);
                    messagesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Socket callbacks may arrive on any thread, so the title change is posted to the UI thread.
     */
    private void updateTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setTitle(title);
            }
        });
    }

    /**
     * Builds one OkHttpClient with the default hostname verifier and a TLS context from
     * getWrappedTrustManagers. The client is installed as Socket.IO's default call and WebSocket
     * factory and also placed in the returned options. Any exception returns null instead of
     * options.
     */
    public IO.Options getOption() {

        try {
            HostnameVerifier hostnameVerifier = getHostnameVerifier();

            final TrustManager[] trustManagers = getWrappedTrustManagers();
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .hostnameVerifier(hostnameVerifier)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();

            // These defaults are static, so they apply to every socket created later in the
            // process, not only this one.
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);

            IO.Options options = new IO.Options();
            options.callFactory = okHttpClient;
            options.webSocketFactory = okHttpClient;
            return options;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Static and shared by all instances; getWrappedTrustManagers reads its first element.
     */
    private static TrustManager[] trustManagers = null;

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    // Wraps the first trust manager and delegates certificate checks to it
    public static TrustManager[] getWrappedTrustManagers() {

        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return originalTrustManager.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs,
                                                   String authType) throws CertificateException {
                        originalTrustManager.checkClientTrusted(certs, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs,
                                                   String authType) throws CertificateException {
                        originalTrustManager.checkServerTrusted(certs, authType);
                    }
                }
        };
    }
}

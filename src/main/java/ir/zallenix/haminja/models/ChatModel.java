/*
 * Represents one chat message for ChatKit through its IMessage interface, with Gson filling
 * createdAt from the created_at key and the sender from the creator object. The time is kept as
 * text and turned into a Date only when getCreatedAt is called. The sender is a SupportPersonModel
 * handed out as an IUser. Creator id, receiver state and chat id are only stored and returned for
 * callers.
 */
package ir.zallenix.haminja.models;

import com.google.gson.annotations.SerializedName;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatModel implements IMessage {
    int id;
    @SerializedName("created_at")
    String createdAt;
    String text;
    @SerializedName("creator")
    SupportPersonModel user;
    String creatorId;
    String stateForReceiver;
    String chatId;

    @Override
    public Date getCreatedAt() {
        // Parses createdAt with the pattern year-month-day hours:minutes:seconds in the default
        // time zone, using a new formatter on each call. If parsing throws for any reason, the
        // current time is returned instead, so an unreadable value shows as now rather than
        // failing.
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createdAt);
        }catch (Exception e){
            return new Date() ;
        }
    }

    @Override
    public String getId() {
        // ChatKit ids are strings, so the int is converted; an id that was never set gives "0".
        return String.valueOf(id);
    }
    public ChatModel setId(int id) {
        this.id = id;
        return this;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public IUser getUser() {
        return user;
    }

    public ChatModel setText(String text) {
        this.text = text;
        return this;
    }

    public ChatModel setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public ChatModel setUser(SupportPersonModel user) {
        this.user = user;
        return this;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public ChatModel setCreatorId(String creatorId) {
        this.creatorId = creatorId;
        return this;
    }

    public String getStateForReceiver() {
        return stateForReceiver;
    }

    public ChatModel setStateForReceiver(String stateForReceiver) {
        this.stateForReceiver = stateForReceiver;
        return this;
    }

    public String getChatId() {
        return chatId;
    }

    public ChatModel setChatId(String chatId) {
        this.chatId = chatId;
        return this;
    }
}

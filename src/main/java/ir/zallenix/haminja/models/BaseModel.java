package ir.zallenix.haminja.models;

import com.google.gson.annotations.SerializedName;

/**
 * The reply envelope of the app and market APIs: {status, state, message, DataJSON}. A success
 * carries status 0 and state 1.
 */
public class BaseModel<T> {
    int status;
    int state;
    String message;
    @SerializedName("DataJSON")
    T data;

    public T getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public int getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}

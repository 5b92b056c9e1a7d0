package ir.zallenix.haminja.models;

/**
 * The reply envelope of the api2 host: {status, data}. A success carries status 1.
 */
public class ZallenixBaseModel<T> {
    int status;
    T data;

    public T getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }
}

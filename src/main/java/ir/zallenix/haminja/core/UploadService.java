/*
 * Publishes a post for an organization in the background, optionally after uploading one file.
 * onStartCommand reads the post JSON, the organization and the file path from the intent and
 * checks them. It then either calls getFileId, whose callback adds fileId to the JSON and calls
 * sendPost, or calls sendPost directly. Each stage updates one notification and broadcasts
 * send_progress_percent, send_progress_complete or send_progress_cancel. A start with the cancel
 * extra, sent by the upload notification's action, stops the service, and onDestroy then cancels
 * its requests and notifications.
 */
package ir.zallenix.haminja.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AllPostsActivity;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.FileModel;
import ir.zallenix.haminja.models.PostModel;
import ir.zallenix.haminja.models.ZallenixBaseModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.io.File;

public class UploadService extends Service {

    private JsonObject data;
    private int orgId;
    private OrganizationModel org;
    private int roleId;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This extra is sent by the cancel action added in showNotification. stopSelf leads to
        // onDestroy, which cancels the running upload.
        if (intent.getBooleanExtra("cancel", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        showNotification(UploadService.this, "درحال آماده سازی...", false, null);
        String js = intent.getStringExtra("js");
        // Reset on every start, so a start without js leaves data null and orgId 0.
        data = null;
        orgId = 0;

        if (js != null) {
            data = new Gson().fromJson(js, JsonObject.class);
            // The JSON must contain orgId, and for the check below profileId, or this throws.
            orgId = data.get("orgId").getAsInt();
        }
        // A start without js has orgId 0 and passes this check. It is stopped by the profile check
        // below instead, because getProfileId(null) returns -1.
        if (orgId == -1) {
            showNotification(UploadService.this, "خطا در ارسال پست", false, null);
            return START_NOT_STICKY;
        }

        if (getProfileId(data) == -1) {
            showNotification(UploadService.this, "خطا در ارسال پست", false, null);
            return START_NOT_STICKY;
        }

        // The organization must arrive as a serializable extra keyed by its class name and must
        // carry a role. The role id is later sent as the CurrentRole header.
        org = (OrganizationModel) intent.getSerializableExtra(OrganizationModel.class.getName());
        roleId = org.getRole().getId();

        if (roleId == -1) {
            showNotification(UploadService.this, "خطا در ارسال پست", false, null);
            return START_NOT_STICKY;
        }

        String file = intent.getStringExtra("file");

        if (file != null) {
            File fi = new File(file);
            // A path that no longer exists falls back to a post without a file rather than
            // failing.
            if (fi.exists())
                getFileId(fi, roleId, data, org);
            else
                sendPost(data, roleId, org);
        } else
            sendPost(data, roleId, org);
        // Not restarted by the system if it is killed, so an interrupted post is not resent.
        return START_NOT_STICKY;
    }

    /**
     * Takes the data, roleId and org of its own start, so a later start does not change them. Only
     * status 0 counts as success.
     */
    private void sendPost(JsonObject data, int roleId, OrganizationModel org) {
        // Uses the main API URL, with js in the query and the role in the CurrentRole header.
        Ion.with(UploadService.this).load("POST", Constants.ApiUrl + "post/create")
                .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                .addHeader("CurrentRole", String.valueOf(roleId))
                .addQuery("js", data.toString())
                .as(new TypeToken<BaseModel<PostModel>>() {
                })
                .setCallback(new FutureCallback<BaseModel<PostModel>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<PostModel> result) {
                        try {
                            if (e != null)
                                throw e;
                            if (result.getStatus() == 0) {
                                //complete
                                Intent intent = new Intent();
                                intent.setAction("send_progress_complete");
                                sendBroadcast(intent);
                                setCompletePostNotification(result, org);
                            } else
                                throw new Exception();
                        } catch (Exception ex) {
                            // Transport errors, a null result and any non-zero status all end here
                            // with the error notification.
                            showNotification(UploadService.this, "خطا در ارسال پست", false, null);
                            stopSelf();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the Ion requests grouped under this service's context.
        Ion.getDefault(this).cancelAll(this);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification of the app, including the status notification with id 1.
        notificationManager.cancelAll();
        Intent intent = new Intent();
        // Sent on every destruction, including after the failure paths that call stopSelf.
        intent.setAction("send_progress_cancel");
        sendBroadcast(intent);
        stopSelf();
    }

    // Uploads the file and, once it has an id, sends the post with it
    private int getFileId(File file, int roleId, JsonObject data, OrganizationModel org) {

        // Always returns -1. The id arrives asynchronously and is written into data as fileId
        // before sendPost. If the upload fails, no post is sent and the error is shown.
        if (file != null) {
            // Exceptions thrown while the request is being built are swallowed with no
            // notification. Only failures reported to the callback show the error.
            try {

                Ion.with(this).load(Constants.Api2Url + "comTools/file/save")
                        .addQuery("js", "{\"comId\":19}")
                        .uploadProgress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                // Called as chunks are sent. Each call replaces the notification
                                // and broadcasts the percentage.
                                setProgressNotification(downloaded, total);
                            }
                        })
                        .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                        .addHeader("CurrentRole", String.valueOf(roleId))
                        .addMultipartParts(new FilePart("file", file))
                        .as(new TypeToken<ZallenixBaseModel<FileModel>>() {
                        })
                        .setCallback(new FutureCallback<ZallenixBaseModel<FileModel>>() {
                            @Override
                            public void onCompleted(Exception e, ZallenixBaseModel<FileModel> response) {
                                try {
                                    if (e != null)
                                        throw e;
                                    if (response.getData() != null) {
                                        // The uploaded file's id is added to the same JSON object
                                        // that sendPost then sends.
                                        data.addProperty("fileId", response.getData().getId());
                                        sendPost(data, roleId, org);
                                    } else
                                        throw new Exception();

                                } catch (Exception ex) {
                                    showNotification(UploadService.this, "خطا در ارسال پست", false, null);
                                    stopSelf();
                                }
                            }
                        });
            } catch (Exception e) {

            }
        }
        return -1;
    }

    private int getProfileId(JsonObject js) {
        if (js != null) {
            // Throws if profileId is missing or not a number; the -1 below covers only a missing
            // JSON.
            return js.get("profileId").getAsInt();
        }
        return -1;
    }

    public void showNotification(Context context, String text, boolean cancel, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // One channel id serves every notification. On Android O and later the channel must exist
        // before notify, and creating it again with the same id is allowed.
        String CHANNEL_ID = "channel-01";

        String appName = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text);

        if (cancel) {
            // The cancel action restarts this service with cancel set to true, which
            // onStartCommand turns into stopSelf.
            Intent cancelIntent = new Intent(this, UploadService.class);
            cancelIntent.putExtra("cancel", true);
            PendingIntent pendingCancel = PendingIntent.getService(this, 0, cancelIntent, 0);
            notification.addAction(R.drawable.ic_close, "لغو ارسال", pendingCancel);
        }

        if (intent != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // Request code 1002 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a
            // tap opens the extras of the latest post.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            1002,
                            PendingIntent.FLAG_CANCEL_CURRENT
                    );
            notification.setContentIntent(resultPendingIntent);
        }

        // The fixed id 1 makes each call replace the previous notification, so preparing, progress
        // and result share one slot.
        notificationManager.notify(1, notification.build());

    }


    private void setCompletePostNotification(BaseModel<PostModel> mdl, OrganizationModel org) {

        Intent intent = new Intent(this, AllPostsActivity.class);
        // Passes the returned post and the organization to AllPostsActivity as extras.
        intent.putExtra("post", mdl.getData());
        intent.putExtra(OrganizationModel.class.getName(), org);
        showNotification(UploadService.this, "پست ارسال شد.", false, intent);
    }

    private void setProgressNotification(long downloaded, long total) {

        // Integer percent, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
        Long perc = (downloaded * 100) / total;

        showNotification(UploadService.this, "درحال آپلود " + perc + "%", true, null);
        Intent intent = new Intent();
        intent.setAction("send_progress_percent");
        // Broadcast as an int under progress, so a screen can show the same value as the
        // notification.
        intent.putExtra("progress", perc.intValue());
        sendBroadcast(intent);
    }
}

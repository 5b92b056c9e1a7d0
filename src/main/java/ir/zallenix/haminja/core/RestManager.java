/*
 * Builds authenticated Ion POST requests against three base URLs and offers a few static calls
 * that use them. Each builder sets a 10 second timeout and a JSON Accept header, and passes the
 * caller's JSON string as a parameter named js. The builders differ in base URL, in which token
 * goes into the Bearer header, and in whether js travels in the body or the query. The static
 * helpers either fire a request and ignore the reply, or block on get() until it finishes and turn
 * any failure into an empty list or null.
 */
package ir.zallenix.haminja.core;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.PostModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestManager {
    /**
     * The token is read from HaminjaApplication at call time, so a token changed after login
     * applies to the next request. The json string goes in the form body.
     */
    public Builders.Any.U getIon(Context context, String api, String json) {
        return Ion.with(context).load("POST", Constants.ApiUrl + api)
                .setTimeout(10000)
                .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                .addHeader("Accept", "application/json")
                .setBodyParameter("js", json);
    }

    /**
     * Uses the same market URL as getMarketIon but sends no Authorization header.
     */
    public Builders.Any.U getOpenMarketIon(Context context, String api, String json) {
        return Ion.with(context).load("POST", Constants.MarketUrl + api)
                .setTimeout(10000)
                .addHeader("Accept", "application/json")
                .setBodyParameter("js", json);
    }

    /**
     * Authenticates with the separate market token rather than the main one.
     */
    public Builders.Any.U getMarketIon(Context context, String api, String json) {
        return Ion.with(context).load("POST", Constants.MarketUrl + api)
                .addHeader("Authorization", "Bearer " + HaminjaApplication.marketToken)
                .setTimeout(10000)
                .addHeader("Accept", "application/json")
                .setBodyParameter("js", json);
    }

    /**
     * Here js goes in the query string, because the body may carry a multipart part named file.
     * With a null file no part is added.
     */
    public Builders.Any.B getZallenixIon(Context context, String api, String json, @Nullable File file) {
        Builders.Any.B ion = Ion.with(context).load("POST", Constants.Api2Url + api)
                .setTimeout(10000)
                .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                .addHeader("Accept", "application/json")
                .addQuery("js", json);
        if (file != null) {
            ion.addMultipartParts(new FilePart("file", file));
        }
        return ion;

    }

    public static void like(Context context, final PostModel post) {
        // post.getOrganization() must be non-null, or this throws before any request is sent.
        final JsonObject js = new JsonObject();
        js.addProperty("orgId", post.getOrganization().getId());
        js.addProperty("postId", post.getId());

        // Fire-and-forget: the callback ignores both the error and the result.
        new RestManager().getIon(context, "business/posts/like", js.toString()).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                    }
                });
    }

    public static List<String> getSubCategories(Context context) {
        RestManager manager = new RestManager();
        try {
            // Blocks the calling thread until the reply arrives or the 10 second timeout ends. Any
            // exception gives an empty list.
            BaseModel<List<String>> mdl = manager.getIon(context, "operation/subcategories/get", "").
                    as(new TypeToken<BaseModel<List<String>>>() {
                    }).get();
            return mdl.getData();
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    public static List<PostModel> getOrgPosts(Context context, int orgId, int size) {
        try {

            // Always requests the first page, and size only sets the count. For example, orgId 7
            // and size 5 send {"orgId":7,"pageJSON":{"page":1,"count":5}}.
            JsonObject pagingModel = new JsonObject();
            pagingModel.addProperty("page", 1);
            pagingModel.addProperty("count", size);

            JsonObject js = new JsonObject();
            js.addProperty("orgId", orgId);
            js.add("pageJSON", pagingModel);


            RestManager manager = new RestManager();

            BaseModel<List<PostModel>> mdl = manager.getIon(context, "business/posts/get", js.toString())
                    .as(new TypeToken<BaseModel<List<PostModel>>>() {
                    }).get();
            return mdl.getData();
        } catch (Exception ex) {
            return new ArrayList<>();
        }

    }

    public static void reportPost(Context context, int postId, String text) {
        try {
            JsonObject js = new JsonObject();
            js.addProperty("id", postId);
            js.addProperty("text", text);

            // Sent through the Api2 builder with no file, so js goes in the query. The reply is
            // ignored.
            new RestManager().getZallenixIon(context, "post/rep", js.toString(), null)
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static JsonObject getMarketToken(Context context) {
        try {
            // Posts to the market login endpoint with the main token as Bearer. No js parameter or
            // timeout is set, and any failure gives null.
            BaseModel<JsonObject> model = Ion.with(context).load("POST", Constants.MarketUrl + "user/login")
                    .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                    .as(new TypeToken<BaseModel<JsonObject>>() {
                    }).get();
            return model.getData();
        } catch (Exception ex) {
            return null;
        }
    }

}

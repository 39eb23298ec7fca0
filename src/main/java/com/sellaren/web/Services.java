/*
 * A static client for the app's web service. Each public method names an HTTP method, a path
 * relative to the base URL resource and an optional parameter Record, then hands them to execute.
 * execute sends the request through RemoteContent with the headers from getOnRequestReadyListener,
 * reacts to codes in the "meta" record, queues level and loyalty congratulation dialogs, and
 * returns the "response" record. Many wrappers then drill further into its "data". The about,
 * terms and help texts are fetched by get_and_save_static_data into SharedStorage and read back by
 * getters that fall back to empty values.
 */
package com.sellaren.web;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.Toast;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.billing.BillingActivity;
import com.sellaren.profile.User;
import com.sellaren.view.dialogs.DialogCongratulations;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Services {


    /* REQUEST LISTENER --------------------------------------------------------------------------------------
     * Adds new headers to every service
     * AppVersion
     */
    public static RemoteContent.OnRequestReadyListener getOnRequestReadyListener(final Context context) {
        // execute passes this listener on every request it sends, adding the session token,
        // locale, push registration id and the device's ANDROID_ID.
        return new RemoteContent.OnRequestReadyListener() {

            @Override
            public void onReady(HttpUriRequest httpMethod) {
                httpMethod.addHeader("AuthToken", User.getToken(context));
                httpMethod.addHeader("Locale", Polyglot.getLocale(context));
                httpMethod.addHeader("RegistrationKey", GCMReceiver.getRegistrationId(context));
                httpMethod.addHeader("DeviceKey", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                // A failure to read package info only drops the AppVersion header; the four
                // headers above are already set and the request still goes out.
                try {
                    PackageInfo pInfo;

                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                    httpMethod.addHeader("AppVersion", pInfo.versionName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    /* REQUEST LISTENER end-----------------------------------------------------------------------------------------*/

    public static Record invite_by_email(Context context, String email) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "me/invite", new Record("email", email));
    }

    public static Record invite_link_fb(Context context) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "me/invite_link", null);
    }

    public static Record check_email(Context context, String email) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "registration/check_email", new Record("email", email));
    }

    public static Record check_nickname(Context context, String nickname) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "registration/check_nick", new Record("nickname", nickname));
    }

    /**
     * Stores about and terms as JSON objects and help as a JSON array, the shapes that getAbout,
     * getTerms and getHelp parse back. A missing key throws partway through, after the earlier
     * keys have already been written; otherwise the method returns true.
     */
    public static Boolean get_and_save_static_data(Context context) throws Exception {
        Record record = execute(RemoteContent.HTTP_METHOD.GET, context, "app/data", null);
        Record data = record.getRecord("data");

        SharedStorage.put(context, "about", data.getRecord("about").toJSON().toString());
        SharedStorage.put(context, "terms", data.getRecord("terms").toJSON().toString());
        SharedStorage.put(context, "help", data.getRecordSet("help").toJSON().toString());

        return true;
    }

    public static Record getTerms(Context context) {
        Record record;
        try {
            // If nothing is stored or the text does not parse, the result is an empty Record
            // rather than an exception; getAbout and getHelp follow the same rule.
            record = new Record(new JSONObject(SharedStorage.getString(context, "terms", "")));
        } catch (Exception e) {
            e.printStackTrace();
            record = new Record();
        }

        return record;
    }

    public static Record getAbout(Context context) {
        Record record;
        try {
            record = new Record(new JSONObject(SharedStorage.getString(context, "about", "")));
        } catch (Exception e) {
            e.printStackTrace();
            record = new Record();
        }

        return record;
    }

    public static RecordSet getHelp(Context context) {
        RecordSet recordSet;
        try {
            recordSet = new RecordSet(new JSONArray(SharedStorage.getString(context, "help", "")));
        } catch (Exception e) {
            e.printStackTrace();
            recordSet = new RecordSet();
        }
        return recordSet;
    }

    /**
     * Sends the locally stored notification switches and the current locale, keyed by the User
     * constants.
     */
    public static Record settings(Context context) throws Exception {
        return Services.execute(
                RemoteContent.HTTP_METHOD.POST,
                context,
                "me/settings",
                new Record(
                        User.NOTIFICATION_POST, User.isActiveNotificationPost(context),
                        User.NOTIFICATION_USER, User.isActiveNotificationUser(context),
                        User.NOTIFICATION_POST_COMMENT, User.isActiveNotificationPostComments(context),
                        User.LOCALE, Polyglot.getLocale(context)
                )
        );
    }

    public static Record register(Context context, Record requestData) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "me/register", requestData);
    }

    public static Record changeProfilePhoto(Context context, Record image) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.PUT, context, "me/photo", image);
    }

    public static Record login(Context context, String email, String password) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "me/login", new Record("email", email, "password", password));
    }

    public static Record fb_login(Context context, String fb_access_token, String fb_id) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "me/fblogin", new Record("fb_access_token", fb_access_token, "fb_id", fb_id));
    }

    public static Record logout(Context context, Boolean clearSession) throws Exception {
        // A true clearSession calls "me/logout/all" and a false one calls "me/logout"; a null
        // value fails when it is unboxed.
        return execute(RemoteContent.HTTP_METHOD.GET, context, "me/logout" + (clearSession ? "/all" : ""), null);
    }

    public static Record recoverPassword(Context context, String mail) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "me/recover", new Record("email", mail));
    }

    public static RecordSet getCities(Context context) throws Exception {
        // Unwraps response, then data, then cities, so the caller gets only the list. getClubs and
        // getGroups do the same with ids placed in the path; for example, clubId "7" gives
        // "teams/7/fan_groups".
        return execute(RemoteContent.HTTP_METHOD.GET, context, "cities/all", null).getRecord("data").getRecordSet("cities");
    }

    public static RecordSet getClubs(Context context, String cityId) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "city/" + cityId + "/teams", null).getRecord("data").getRecordSet("teams");
    }

    public static RecordSet getGroups(Context context, String clubId) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "teams/" + clubId + "/fan_groups", null).getRecord("data").getRecordSet("fan_groups");
    }

    public static Record userInfo(Context context) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "me/profile", null).getRecord("data").getRecord("user");
    }

    public static Record feedback(Context context, String feedback) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "me/feedback", new Record("text", feedback));
    }

    public static Record user_profile(Context context, Integer profileId) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "users/profile/" + profileId, null).getRecord("data").getRecord("user");
    }

    public static Record payment(Context context, String data, String dataSignature) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "me/payment", new Record(
                "data", data,
                "signature", dataSignature));
    }

    /**
     * Main wall page
     * @param context
     * @param requestData
     * @return the "data" record of the response
     * @throws Exception
     */
    public static Record wall_group(Context context, Record requestData) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "posts/group", requestData).getRecord("data");
    }

    public static Record wall_team(Context context, Record requestData) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "posts/team", requestData).getRecord("data");
    }

    public static Record wall_city(Context context, Record requestData) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "posts/city", requestData).getRecord("data");
    }

    public static Record wall_country(Context context, Record requestData) throws Exception {
        // Writes country_id into the caller's own Record before sending, so the caller's object
        // changes too; wall_continent does the same with continent_id.
        requestData.put("country_id", "");

        return execute(RemoteContent.HTTP_METHOD.POST, context, "posts/country", requestData).getRecord("data");
    }

    public static Record wall_continent(Context context, Record requestData) throws Exception {
        requestData.put("continent_id", "");

        return execute(RemoteContent.HTTP_METHOD.POST, context, "posts/continent", requestData).getRecord("data");
    }

    public static Record wall_world(Context context, Record requestData) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "posts/world", requestData).getRecord("data");
    }

    public static RecordSet post_comments(Context context, int postId, int page) throws Exception {
        // Both ids go into the path, so post 12, page 2 requests "post/12/comments/2", and only
        // the comments list is returned.
        return execute(RemoteContent.HTTP_METHOD.GET, context, "post/" + postId + "/comments/" + page, null).getRecord("data").getRecordSet("comments");
    }

    public static Record like_post(Context context, int pId) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "post/" + pId + "/like", null);
    }

    public static Record dislike_post(Context context, int pId) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "post/" + pId + "/dislike", null);
    }

    public static Record comment(Context context, int postId, String comment) throws Exception {
        // -1 marks a top-level comment, which the overload below sends with an empty parent_id.
        // Any other value is sent as given; for example, (12, 5, "hi") posts to "post/12/comment"
        // with parent_id 5.
        return comment(context, postId, -1, comment);
    }

    public static Record comment(Context context, int postId, int commentParentId, String comment) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "post/" + postId + "/comment", new Record("text", comment, "parent_id", commentParentId == -1 ? "" : commentParentId));
    }

    public static Record post_viewed(Context context, int pId) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "post/" + pId + "/viewed", null);
    }

    public static Record post_shared(Context context, int pId) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "post/" + pId + "/shared", null);
    }

    public static Record post_crawl(Context context, String url) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "posts/crawl", new Record("title", url));
    }

    /**
     * A null url or picture is sent as "". Otherwise the picture path is sent as a File. isPublic
     * must not be null, because it is unboxed.
     */
    public static Record post(Context context, String message, String url, String picture, Boolean isPublic) throws Exception {
        return execute(
                RemoteContent.HTTP_METHOD.POST,
                context,
                "posts",
                new Record(
                        "text", message,
                        "url", url == null ? "" : url,
                        "image", picture == null ? "" : new File(picture),
                        "is_public", isPublic ? 1 : 0
                )
        );
    }

    public static Record post_details(Context context, int post_id) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "posts/" + post_id, null);
    }

    //search

    public static RecordSet search_user(Context context, String term, int page) throws Exception {
        // The page argument is sent unchanged as "offset", and the users list is unwrapped from
        // data.
        return execute(RemoteContent.HTTP_METHOD.POST, context, "users/search", new Record(
                "term", term,
                "offset", page)).getRecord("data").getRecordSet("users");
    }

    public static RecordSet search_cities(Context context, String term, int page) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "cities/search", new Record(
                "term", term,
                "offset", page,
                "country_id", 0)).getRecord("data").getRecordSet("cities");
    }

    public static RecordSet search_group(Context context, String term, int page) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.POST, context, "fan_groups/search", new Record(
                "term", term,
                "offset", page)).getRecord("data").getRecordSet("groups");
    }

    //betting pools

    public static Record betting_pools(Context context) throws Exception {
        return execute(RemoteContent.HTTP_METHOD.GET, context, "pools/get", null);
    }

    public static Record betting_pools_place(Context context, RecordSet records) throws Exception {
        // The whole bet set is serialized with toJSON into a single "bets" field.
        return execute(RemoteContent.HTTP_METHOD.POST, context, "pools/bet", new Record("bets", records.toJSON()));
    }

    //EXECUTION
    private static Record execute(RemoteContent.HTTP_METHOD method, final Context context, String url, Record params) throws IOException, JSONException {

        // The URL is the base URL string resource followed by the relative path, such as
        // "me/profile"; the listener adds its headers before the request is sent.
        Record record = RemoteContent.readJSON(method, context.getString(R.string._base_url) + url, params, context, Services.getOnRequestReadyListener(context));
        Record meta = record.getRecord("meta");
        // meta is optional, and without it or its code the response is handled normally. Code 401
        // requires the context to be an Activity and code 440 requires an AppActivity, since both
        // are cast without a check.
        if ((meta != null) && (meta.containsKey("code"))) {
            // On 401 the session is cleared and the activity finished on the UI thread, where the
            // other screens hear of the logout, before the toast is shown. Callers receive an
            // unsuccessful Record with that message, not the server response.
            if (meta.get("code").equals("401")) {
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        User.logout(context);
                        ((Activity) context).finish();
                        Toast.makeText(context, "Not allowed, log in again", Toast.LENGTH_LONG).show();
                    }
                });
                return new Record("success", false, "message", "Not allowed, log in again");
            } else if (meta.get("code").equals("440")) {
                ((AppActivity) context).triggerActivity(BillingActivity.class);
            }
        }

        // After code 440 opens the billing screen, processing continues and the response is
        // returned as usual. Only the 401 branch returns early, which also skips the dialogs
        // below.
        Record response = record.getRecord("response");
        Record data = response.getRecord("data");

        //level
        if ((data != null) && (data.containsKey("new_level"))) {
            // Dialogs are queued only when the context is an AppActivity, and any other context
            // skips them. For example, new_level "3" queues a LEVEL item carrying "3".
            if (context instanceof AppActivity) {
                DialogCongratulations.Keeper.add(new DialogCongratulations.Keeper.Item(DialogCongratulations.DIALOG_TYPE.LEVEL, data.get("new_level")));
            }
        }

        //login
        if (data != null && data.containsKey("loyalty")) {
            if (context instanceof AppActivity) {
                Record loyalty = data.getRecord("loyalty");
                DialogCongratulations.DIALOG_TYPE type;



                // "day" picks the per-day dialog and any other value the per-week one; for
                // example, dialog "week" with points "20" queues LOGIN_PER_WEEK with "20".
                if (loyalty.get("dialog").equals("day")) {
                    type = DialogCongratulations.DIALOG_TYPE.LOGIN_PER_DAY;
                } else {
                    type = DialogCongratulations.DIALOG_TYPE.LOGIN_PER_WEEK;
                }
                DialogCongratulations.Keeper.add(new DialogCongratulations.Keeper.Item(type, loyalty.get("points")));
            }
        }

        // Callers get the "response" record alone, without meta.
        return response;
    }

    private static String Get(Record record) {
        // Joins the record's values in key iteration order, each preceded by a slash, and leaves
        // out the keys. For example, values 4 and 9 give "/4/9".
        StringBuilder getString = new StringBuilder();
        for (String key : record.keySet()) {
            getString.append("/");
            getString.append(record.get(key));
        }

        return getString.toString();
    }
}

/*
 * Keeps the signed-in user's session in SharedStorage as flat key/value entries. login copies the
 * token, profile, team, fan group, location and settings out of a server response. The static
 * getters read those entries back with fixed defaults: -1 for ids, "" for strings and true for
 * notification flags. logout removes the keys in USER_KEYS and hands control back to the login
 * screen. isLoggedIn treats a non-empty stored token as being signed in, so login must have stored
 * a token before any other getter returns real data.
 */
package com.sellaren.profile;

import android.content.Context;

import com.facebook.login.LoginManager;
import com.sellaren.AppActivity;
import com.sellaren.LoginActivity;
import com.sellaren.change.ChangesHandler;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;

import org.json.JSONObject;

public class User {

    /**
     * These setting names serve both as the keys read from the server's settings record in
     * save_settings and as the SharedStorage keys, so renaming one changes both sides.
     */
    public static final String NOTIFICATION_POST = "notification_on_new_post";
    public static final String NOTIFICATION_USER = "notification_on_new_user";
    public static final String NOTIFICATION_POST_COMMENT = "notification_on_new_comment";
    public static final String LOCALE = "language";
    
    /**
     * Integer codes that tell notification kinds apart, numbered 0 to 6.
     */
    public static final Integer NOTIFICATION_POST_ID    = 0;
    public static final Integer NOTIFICATION_USER_ID    = 1;
    public static final Integer NOTIFICATION_POST_COMMENT_ID    = 2;
    public static final Integer NOTIFICATION_BILLING    = 3;
    public static final Integer NOTIFICATION_POOL    = 4;
    public static final Integer NOTIFICATION_LOGOUT    = 5;
    public static final Integer NOTIFICATION_CUSTOM= 6;
    
    /**
     * String action names paired with the notification kinds above.
     */
    public static final String NOTIFICATION_LOGOUT_USER= "logout_user";
    public static final String NOTIFICATION_OPEN_PROFILE= "open_profile";
    public static final String NOTIFICATION_OPEN_POST= "open_post";
    public static final String NOTIFICATION_OPEN_POST_COMMENT = "open_post_comment";
    public static final String NOTIFICATION_OPEN_BILLING = "open_billing";
    public static final String NOTIFICATION_OPEN_POOL = "open_pool";
    
    /**
     * SharedStorage keys under which login stores each part of the user profile.
     */
    private static final String USER_TOKEN_KEY = "user_token_key";
    private static final String USER_ID = "user_id";
    private static final String USER_NICKNAME = "user_nickname";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_IMAGE = "user_image";
    private static final String USER_TEAM_ID = "user_team_id";
    private static final String USER_GROUP_ID = "user_group_id";
    private static final String USER_GROUP_NAME = "user_group_name";
    private static final String USER_COUNTY_ID = "user_country_id";
    private static final String USER_COUNTY = "user_country_name";
    private static final String USER_TEAM = "user_team_name";
    private static final String USER_TEAM_COLORS_COUNT = "user_team_colors_count";
    /**
     * A prefix, not a whole key: the colour index is appended, giving keys such as
     * "user_team_colors0".
     */
    private static final String USER_TEAM_COLORS_ = "user_team_colors";
    private static final String USER_TEAM_UNIFORM_TYPE = "user_team_uniform_type";
    private static final String USER_GROUP_IMAGE = "user_group_image";
    private static final String USER_CITY_ID = "user_city_id";
    private static final String USER_CITY = "user_city_name";
    /**
     * Holds the same string as USER_GROUP_NAME, so both constants address one stored entry.
     */
    private static final String USER_GROUP = "user_group_name";
    private static final String USER_CONTINENT_ID = "user_continent_id";
    private static final String USER_CONTINENT = "user_continent";
    
    /**
     * The keys that logout removes together; the three notification flags are included, so they
     * reset with the profile.
     */
    private static String[] USER_KEYS = new String[]{
                                                        USER_TOKEN_KEY,
                                                        USER_ID,
                                                        USER_NICKNAME,
                                                        USER_EMAIL,
                                                        USER_IMAGE,
                                                        USER_TEAM_ID,
                                                        USER_GROUP_ID,
                                                        USER_GROUP_NAME,
                                                        USER_COUNTY_ID,
                                                        USER_COUNTY,
                                                        USER_TEAM,
                                                        USER_TEAM_COLORS_COUNT,
                                                        USER_TEAM_COLORS_,
                                                        USER_TEAM_UNIFORM_TYPE,
                                                        USER_GROUP_IMAGE,
                                                        USER_CITY_ID,
                                                        USER_CITY,
                                                        USER_CONTINENT_ID,
                                                        USER_CONTINENT,
                                                        NOTIFICATION_POST, NOTIFICATION_USER, NOTIFICATION_POST_COMMENT,};
    
    public static Boolean isLoggedIn(Context context) {
        // A missing token and a stored empty token both count as logged out, because getToken
        // falls back to "".
        return !getToken(context).equals("");
    }

    public static String getToken(Context context) {
        return SharedStorage.getString(context, USER_TOKEN_KEY, "");
    }

    /**
     * The response must carry "token" and a "user" record, and the user record must carry "team",
     * "fan_group" and "settings" records; each of them is read here without a check.
     */
    public static void login(Context context, Record response) {
        SharedStorage.put(context, USER_TOKEN_KEY, response.get("token"));
        Record user = response.getRecord("user");
        SharedStorage.put(context, USER_ID, user.getInt("id"));
        SharedStorage.put(context, USER_NICKNAME, user.get("nickname"));
        SharedStorage.put(context, USER_EMAIL, user.get("email"));
        SharedStorage.put(context, USER_IMAGE, user.get("image"));
        // Team
        Record team = user.getRecord("team");
        SharedStorage.put(context, USER_TEAM_ID, team.getInt("id"));
        SharedStorage.put(context, USER_TEAM, team.get("name"));
        SharedStorage.put(context, USER_TEAM_UNIFORM_TYPE, team.get("uniform_type"));
        // The colour count is stored separately, because getTeamColors reads it to know how many
        // indexed entries to rebuild.
        RecordSet colors = team.getRecordSet("colors");
        SharedStorage.put(context, USER_TEAM_COLORS_COUNT, colors.size());
        for(int i = 0; i < colors.size(); i++) {
            Record color = colors.get(i);
            // Each colour is stored as its JSON text; for three colours the count is 3 and the
            // keys are user_team_colors0, user_team_colors1 and user_team_colors2.
            SharedStorage.put(context, USER_TEAM_COLORS_+i, color.toJSON().toString());
        }
        // Group
        Record group = user.getRecord("fan_group");
        SharedStorage.put(context, USER_GROUP_ID, group.getInt("id"));
        SharedStorage.put(context, USER_GROUP_NAME, group.get("name"));
        SharedStorage.put(context, USER_GROUP_IMAGE, group.get("image"));
        // Country
        SharedStorage.put(context, USER_COUNTY_ID, user.getInt("country_id"));
        SharedStorage.put(context, USER_COUNTY, user.get("country"));
        // City
        SharedStorage.put(context, USER_CITY_ID, team.getInt("city_id"));
        SharedStorage.put(context, USER_CITY, team.get("city"));
        // Continent
        SharedStorage.put(context, USER_CONTINENT_ID, user.getInt("continent_id"));
        SharedStorage.put(context, USER_CONTINENT, user.get("continent"));
        // Settings
        Record settings = user.getRecord("settings");
        // Settings are saved last; save_settings also sets the translation locale.
        save_settings(context, settings);
    }
    
    public static void logout(Context context) {
        // remove user data
        SharedStorage.remove(context, USER_KEYS);
        
        // facebook 
        LoginManager.getInstance().logOut();
        
        // announce the logout and return to the login screen
        if(context instanceof AppActivity) {
            // The logout change is announced and the login screen is opened only when the context
            // is an AppActivity; any other context only clears storage and logs out of Facebook.
            ChangesHandler.put(((AppActivity)context), ChangesHandler.CHANGE.CHANGE_USER_LOGOUT);
            ((AppActivity)context).triggerActivityAsFirst(LoginActivity.class);
        }
    }
    
    public static Integer getID(Context context) {
        // Returns -1 when no user is stored.
        return SharedStorage.getInt(context, USER_ID, -1);
    }
    
    public static Integer getGroupID(Context context) {
        return SharedStorage.getInt(context, USER_GROUP_ID, -1);
    }
    
    public static String getGroupName(Context context) {
        return SharedStorage.getString(context, USER_GROUP_NAME, "");
    }
    
    public static String getCountryName(Context context) {
        return SharedStorage.getString(context, USER_COUNTY, "");
    }
    
    public static String getTeamName(Context context) {
        return SharedStorage.getString(context, USER_TEAM, "");
    }
    
    public static String getCityName(Context context) {
        return SharedStorage.getString(context, USER_CITY, "");
    }
    
    public static String getContinentName(Context context) {
        return SharedStorage.getString(context, USER_CONTINENT, "");
    }
    
    public static String getImage(Context context) {
        return SharedStorage.getString(context, USER_IMAGE, "");
    }
    
    public static String getNickName(Context context) {
        return SharedStorage.getString(context, USER_NICKNAME, "");
    }
    
    public static String getGroupImage(Context context) {
        return SharedStorage.getString(context, USER_GROUP_IMAGE, "");
    }
    
    public static String getTeamUniformType(Context context) {
        return SharedStorage.getString(context, USER_TEAM_UNIFORM_TYPE, "");
    }
    
    /**
     * Rebuilds the colours saved by login: it reads the count, then parses one JSON string per
     * index. A count of 0 or a missing count yields an empty RecordSet, and any exception yields
     * null.
     */
    public static RecordSet getTeamColors(Context context) {
        RecordSet colors = null;
        try {
            colors = new RecordSet();
            Integer colorsCount = SharedStorage.getInt(context, USER_TEAM_COLORS_COUNT, 0);
            for(int i = 0; i < colorsCount; i++) {
                // A missing indexed entry falls back to "", which JSONObject cannot parse, so
                // control passes to the catch block and the method returns null.
                Record color = new Record(new Record(new JSONObject(SharedStorage.getString(context, USER_TEAM_COLORS_+i, ""))));
                colors.add(color);
            }
        }catch(Exception ex){
            colors = null;
        }
        return colors;
    }
    
    public static Record getUserRecord(Context context) {
        // Builds a record with the "user_data" and "user_image" keys, the same two keys that the
        // search fragments' prepareItem methods fill, and uses the same round image size of 70.
        return new Record("user_data", User.getNickName(context), "user_image", new RoundProfileImageRecord(context, User.getImage(context), 70));
    }
    
    /*****************************************************************************************************\
     *                                          Settings Related                                         *
    \*****************************************************************************************************/
    
    public static void save_settings(Context context, Record settings){
        // A flag missing from the settings record is stored as true, which matches the true
        // defaults in the isActiveNotification getters. A missing locale falls back to "en".
        SharedStorage.put(context, NOTIFICATION_POST, settings.containsKey(NOTIFICATION_POST) ? settings.getBool(NOTIFICATION_POST) : true);
        SharedStorage.put(context, NOTIFICATION_USER, settings.containsKey(NOTIFICATION_USER) ? settings.getBool(NOTIFICATION_USER) : true);
        SharedStorage.put(context, NOTIFICATION_POST_COMMENT, settings.containsKey(NOTIFICATION_POST_COMMENT) ? settings.getBool(NOTIFICATION_POST_COMMENT) : true);
        // Translator
        Polyglot.setLocale(context, settings.containsKey(LOCALE) ? settings.get(LOCALE) : "en");
    }
    
    public static Boolean isActiveNotificationPost(Context context){
        // Returns true when the flag was never saved or was removed by logout.
        return SharedStorage.getBoolean(context, NOTIFICATION_POST, true);
    }
    
    public static Boolean isActiveNotificationUser(Context context){
        return SharedStorage.getBoolean(context, NOTIFICATION_USER, true);
    }
    
    public static Boolean isActiveNotificationPostComments(Context context){
        return SharedStorage.getBoolean(context, NOTIFICATION_POST_COMMENT, true);
    }
    
    public static void setUserImage(Context context, Record response) {
        // Updates only the stored image and leaves every other profile entry as it is.
        SharedStorage.put(context, USER_IMAGE, response.get("image"));
    }    
}

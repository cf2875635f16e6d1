/*
 * Holds the app's settings and signed-in user details in public fields backed by the default
 * SharedPreferences. The constructor presets the fields and calls Read, which reloads them from
 * storage with its own fallbacks; callers change fields and call Save to write them all back in
 * one commit. The Set methods change one field or group and commit only those keys, leaving other
 * changed fields unsaved until Save. Coordinates are stored as floats, so doubles come back
 * rounded.
 */
package com.callavia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    /**
     * Values for UserLoginMethod, stored as an int under PREF_USER_LOGIN_METHOD.
     */
    public static int LOGIN_METHOD_NONE = 0;
    public static int LOGIN_METHOD_FB = 1;
    public static int LOGIN_METHOD_EMAIL = 2;

    /**
     * Values for UserLevel, stored as an int under PREF_USER_LEVEL.
     */
    public static int USER_LEVEL_NON_MEMBER = 0;
    public static int USER_LEVEL_MEMBER = 1;
    public static int USER_LEVEL_SUBSCRIBER = 2;

    /**
     * Keys in the default preference file; Read and Save must use the same key and type for each
     * field, since reading with getFloat a key that holds another type throws ClassCastException.
     */
    public static String	PREF_LABEL_AUTO_PLAY = "CBAutoPlay";
    public static String	PREF_LABEL_BACKGROUND_MUSIC = "CBBackgroundMusic";
    public static String PREF_LABEL_LAST_LAT = "LastLat";
    public static String PREF_LABEL_LAST_LON = "LastLon";
    public static String PREF_FIRST_TIME_LOGIN = "PREF_FIRST_TIME_LOGIN";
    public static String PREF_FIRST_TIME_EXPLORE = "PREF_FIRST_TIME_EXPLORE";
    public static String PREF_USER_LEVEL= "PREF_USER_LEVEL";
    public static String PREF_USER_EMAIL= "PREF_USER_EMAIL";
    public static String	PREF_USER_ID = "PREF_USER_ID";
    public static String	PREF_USER_LOGIN_METHOD = "PREF_USER_LOGIN_METHOD";
    public static String	PREF_USERNAME = "PREF_USERNAME";
    public static String	PREF_PASSWORD = "PREF_PASSWORD";
    public static String	PREF_USER_REGISTERED = "PREF_USER_REGISTERED";
    public static String	PREF_FEATURED_TOUR = "PREF_FEATURED_TOUR";
    public static String PREF_USER_TOKEN = "PREF_USER_TOKEN";
    public static String PREF_FACEBOOK_ID = "PREF_FACEBOOK_ID";
    public static String PREF_USER_FIRST_NAME = "PREF_USER_FIRST_NAME";
    public static String PREF_USER_LAST_NAME = "PREF_USER_LAST_NAME";
    public static String PREF_USER_ZIPCODE = "PREF_USER_ZIPCODE";
    public static String	PREF_ACTIVE_LAST_LAT = "PREF_ACTIVE_LAST_LAT";
    public static String PREF_ACTIVE_LAST_LON = "PREF_ACTIVE_LAST_LON";
    public static String	PREF_ACTIVE_LAST_EXTRACT_DATE = "PREF_ACTIVE_LAST_EXTRACT_DATE";
    public static String	PREF_ACTIVE_ON = "PREF_ACTIVE_ON";
    public static String	PREF_TRIGGER_DISTANCE = "PREF_TRIGGER_DISTANCE";
    public static String PREF_SERVER_URL = "PREF_SERVER_URL";       // the server's address; unset, the built-in one

    public boolean	AutoPlay = false;
    public boolean	PlayBackgroundMusic = true;	// Play background music
    /**
     * Last known position, kept at float precision once saved: near 40 degrees a float steps by
     * about 0.0000038, so 40.1234567 reads back as a nearby multiple of that step.
     */
    public double LastLat = 0.0;
    public double LastLon = 0.0;
    public boolean		FirstTimeLogin = true;
    public boolean		FirstTimeExplore = true;
    public String			FeaturedTour = null;
    public double ActiveLastLat = 0.0;
    public double ActiveLastLon = 0.0;
    /**
     * Stored as a long; 0 when the key was never saved.
     */
    public long			ActiveLastExtractDate = 0;
    public boolean	ActiveOn = false;
    /**
     * Falls back to 20 when the key is missing, both here and in Read.
     */
    public int TriggerDistanceFeet = 20;
    public String UserToken = null;
    public int UserLoginMethod = LOGIN_METHOD_NONE;
    public int UserLevel = USER_LEVEL_NON_MEMBER;
    public boolean UserRegistered = false;
    public String UserEmail = null;
    public String UserLoginServerID;
    public String UserFacebookID;
    public String Username = null;
    public String Password = null;
    public String UserFirstName = null;
    public String UserLastName = null;
    public String UserZipcode = null;

    Context context = null;

    public Prefs(Context c) {
        // The application context outlives any activity passed in, so holding it in the field does
        // not keep that activity alive.
        context = c.getApplicationContext();

        // Preset the attributes in case we do not get any stored settings

        AutoPlay = false;
        // Read runs right after, so when a key is missing the fallback passed in Read decides the
        // value, not these presets: AutoPlay and ActiveOn end up true on a fresh install despite
        // false here.
        PlayBackgroundMusic = true;
        FirstTimeLogin = true;
        FirstTimeExplore = true;
        LastLat = 0.0;
        LastLon = 0.0;
        UserLevel = USER_LEVEL_NON_MEMBER;
        UserEmail = null;
        FeaturedTour = null;
        ActiveLastLat = 0.0;
        ActiveLastLon = 0.0;
        ActiveLastExtractDate = 0;
        ActiveOn = false;
        TriggerDistanceFeet = 20;
        UserLoginServerID = null;
        UserToken = null;
        UserLoginMethod = LOGIN_METHOD_NONE;
        Username = null;
        Password = null;
        UserRegistered = false;
        UserFacebookID = null;
        UserFirstName = null;
        UserLastName = null;
        UserZipcode = null;

        Read();
    }


    //	Read settings
    public void Read()		{
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AutoPlay = prefs.getBoolean(PREF_LABEL_AUTO_PLAY, true);
        PlayBackgroundMusic = prefs.getBoolean(PREF_LABEL_BACKGROUND_MUSIC, true);
        // Stored as a float and widened back to double, so the double saved earlier is not
        // returned exactly.
        LastLat = prefs.getFloat(PREF_LABEL_LAST_LAT, 0f);
        LastLon = prefs.getFloat(PREF_LABEL_LAST_LON, 0f);
        FirstTimeLogin = prefs.getBoolean(PREF_FIRST_TIME_LOGIN, true);
        FirstTimeExplore = prefs.getBoolean(PREF_FIRST_TIME_EXPLORE, true);
        UserLevel = prefs.getInt(PREF_USER_LEVEL, USER_LEVEL_NON_MEMBER);
        UserEmail = prefs.getString(PREF_USER_EMAIL, null);
        UserLoginServerID = prefs.getString(PREF_USER_ID, null);
        UserLoginMethod = prefs.getInt(PREF_USER_LOGIN_METHOD, LOGIN_METHOD_NONE);
        Username = prefs.getString(PREF_USERNAME, null);
        Password = prefs.getString(PREF_PASSWORD, null);
        UserRegistered = prefs.getBoolean(PREF_USER_REGISTERED, false);
        UserToken = prefs.getString(PREF_USER_TOKEN, null);
        UserFacebookID = prefs.getString(PREF_FACEBOOK_ID, null);
        UserFirstName = prefs.getString(PREF_USER_FIRST_NAME, null);
        UserLastName = prefs.getString(PREF_USER_LAST_NAME, null);
        UserZipcode = prefs.getString(PREF_USER_ZIPCODE, null);
        FeaturedTour = prefs.getString(PREF_FEATURED_TOUR, null);
        ActiveLastLat = prefs.getFloat(PREF_ACTIVE_LAST_LAT, 0f);
        ActiveLastLon = prefs.getFloat(PREF_ACTIVE_LAST_LON, 0f);
        ActiveLastExtractDate = prefs.getLong(PREF_ACTIVE_LAST_EXTRACT_DATE, 0);
        ActiveOn = prefs.getBoolean(PREF_ACTIVE_ON, true);
        TriggerDistanceFeet = prefs.getInt(PREF_TRIGGER_DISTANCE, 20);
    }

    //	Save settings
    public void Save()		{
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Every field is staged on one editor and written by the single commit at the end, so the
        // changes land together.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(PREF_LABEL_AUTO_PLAY, AutoPlay);
        ed.putBoolean(PREF_LABEL_BACKGROUND_MUSIC, PlayBackgroundMusic);
        ed.putFloat(PREF_LABEL_LAST_LAT,(float) LastLat);
        ed.putFloat(PREF_LABEL_LAST_LON, (float) LastLon);
        ed.putBoolean(PREF_FIRST_TIME_LOGIN, FirstTimeLogin);
        ed.putBoolean(PREF_FIRST_TIME_EXPLORE, FirstTimeExplore);
        ed.putInt(PREF_USER_LEVEL, UserLevel);
        // putString with null removes the key, so a null field erases it and Read later returns
        // its null fallback.
        ed.putString(PREF_USER_EMAIL, UserEmail);
        ed.putString(PREF_USER_ID, UserLoginServerID);
        ed.putString(PREF_USER_FIRST_NAME, UserFirstName);
        ed.putString(PREF_USER_LAST_NAME, UserLastName);
        ed.putString(PREF_USER_ZIPCODE, UserZipcode);
        ed.putInt(PREF_USER_LOGIN_METHOD, UserLoginMethod);
        ed.putString(PREF_USERNAME, Username);
        ed.putString(PREF_PASSWORD, Password);

        ed.putString(PREF_FEATURED_TOUR, FeaturedTour);
        ed.putFloat(PREF_ACTIVE_LAST_LAT, (float) ActiveLastLat);
        ed.putFloat(PREF_ACTIVE_LAST_LON, (float) ActiveLastLon);
        ed.putLong(PREF_ACTIVE_LAST_EXTRACT_DATE, ActiveLastExtractDate);
        ed.putBoolean(PREF_ACTIVE_ON, ActiveOn);
        ed.putInt(PREF_TRIGGER_DISTANCE, TriggerDistanceFeet);
        ed.putBoolean(PREF_USER_REGISTERED, UserRegistered);
        ed.putString(PREF_USER_TOKEN, UserToken);
        ed.putString(PREF_FACEBOOK_ID, UserFacebookID);

        // commit writes synchronously on the calling thread before returning.
        ed.commit();
    }

    /**
     * Writes only the two last-location keys, so it cannot overwrite other stored settings with
     * stale field values.
     */
    private void SaveLocation() {
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putFloat(PREF_LABEL_LAST_LAT, (float) LastLat);
        ed.putFloat(PREF_LABEL_LAST_LON, (float) LastLon);
        ed.commit();
    }

    /**
     * Sets the fields first so the private save writes the new values; SetLocation(40.5, -73.9)
     * updates LastLat, LastLon and those two keys only.
     */
    public void SetLocation(double lat, double lon) {
        LastLat = lat;
        LastLon = lon;
        SaveLocation();
    }

    /**
     * Updates the active latitude, longitude and date together and commits the three keys in one
     * write, so storage never holds a new position with an old date.
     */
    public void SetActiveExtract(double lat, double lon, long extractdate) {
        ActiveLastLat = lat;
        ActiveLastLon = lon;
        ActiveLastExtractDate = extractdate;
        SaveActiveLocation();
    }

    private void SaveActiveLocation() {
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putFloat(PREF_ACTIVE_LAST_LAT, (float) ActiveLastLat);
        ed.putFloat(PREF_ACTIVE_LAST_LON, (float) ActiveLastLon);
        ed.putLong(PREF_ACTIVE_LAST_EXTRACT_DATE, ActiveLastExtractDate);
        ed.commit();
    }

    /**
     * The field changes and its single key is committed at once; other unsaved field edits stay
     * only in memory.
     */
    public void SetFirstTimeLogin(boolean b) {
        FirstTimeLogin = b;
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(PREF_FIRST_TIME_LOGIN, FirstTimeLogin);
        ed.commit();
    }

    public void SetFirstTimeExplore(boolean b) {
        FirstTimeExplore = b;
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(PREF_FIRST_TIME_EXPLORE, FirstTimeExplore);
        ed.commit();
    }


    /**
     * A null tour removes the stored key, so Read returns null afterwards.
     */
    public void SetFeaturedTour(String sTour) {
        FeaturedTour = sTour;
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(PREF_FEATURED_TOUR, FeaturedTour);
        ed.commit();
    }

    /**
     * UserLevel is saved immediately without range checks; any int, not just the USER_LEVEL
     * values, is stored.
     */
    public void SetUserLevel(int userLevel) {
        UserLevel = userLevel;
        SaveUserLevel();
    }

    private void SaveUserLevel() {
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(PREF_USER_LEVEL, UserLevel);
        ed.commit();
    }
}

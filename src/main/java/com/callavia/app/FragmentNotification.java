/*
 * A callback contract that fragments use to ask their host to act. Each request is named by one of
 * the integer codes declared here, which run from 101 to 129 with no 120. Each request also passes
 * an int, a String and a Long whose meaning depends on the action.
 */
package com.callavia.app;

import android.support.v4.app.Fragment;

public interface FragmentNotification {

    int FRAG_ACTION_GOTO_STOP = 101;
    int FRAG_ACTION_GET_TOURS_FROM_SERVER = 102;
    int FRAG_ACTION_PREVIEW = 103;
    int FRAG_ACTION_SHOW_LIST = 104;
    int FRAG_ACTION_PLAY_AUDIO = 105;
    int FRAG_ACTION_STOP_AUDIO = 106;
    int FRAG_ACTION_SHOW_MEDIA_CONTROL = 107;
    int FRAG_ACTION_SHOW_BUSY = 108;
    int FRAG_ACTION_GIVE = 109;
    int FRAG_ACTION_CUSTOM_SHOW_TOUR = 110;
    int FRAG_ACTION_CUSTOM_SHOW_CALENDAR = 111;
    int FRAG_ACTION_CUSTOM_SHOW_HOURS = 112;
    int FRAG_ACTION_CUSTOM_DONATE = 113;
    int FRAG_ACTION_CUSTOM_FOLLOW = 114;
    int FRAG_ACTION_CUSTOM_MORE = 115;
    int FRAG_ACTION_CUSTOM_NETWORK = 116;
    int FRAG_ACTION_CUSTOM_ABOUT_US = 117;
    int FRAG_ACTION_CUSTOM_WEBSITE = 118;
    int FRAG_ACTION_REDOWNLOAD = 119;
    int FRAG_ACTION_SET_TITLE = 121;
    int FRAG_ACTION_NAVIGATE_TO = 122;
    int FRAG_ACTION_START_EXPLORE_SERVICE = 123;
    int FRAG_ACTION_REGISTRATION = 124;
    int FRAG_ACTION_SIGNUP = 125;
    int FRAG_ACTION_SIGNIN = 126;
    int FRAG_ACTION_REFRESH = 127;
    int FRAG_ACTION_MEMBERSHIP = 128;
    int FRAG_ACTION_SUBSCRIBE = 129;


    /**
     * The Long is boxed, so implementers must allow for null. Which of iInt, sString and lLong
     * carry data depends on iAction.
     */
    void fragmentAction(Fragment fragment, int iAction, int iInt, String sString, Long lLong);

}

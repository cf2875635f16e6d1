/*
 * Declares a permission name string as a constant for code to reference.
 */
package com.nostra13.universalimageloader;

public final class Manifest
{
    public static final class permission
    {
        public static final String MAPS_RECEIVE = "com.itourmobile.app.permission.MAPS_RECEIVE";
    }
}

/*
 * Holds constants that the phone screens share: an intent extra key and the login count between
 * phone checks.
 */
package com.valraren.gamesdk.common;

public class SdkConstants {

    /** The extra that tells a phone screen whether it runs during a login or from the profile. */
    public static final String UPDATE_TYPE = "com.valraren.gamesdk.update_type";

    /** The phone check runs on every LOGIN_INTERVAL-th login. */
    public static final int LOGIN_INTERVAL = 3;
}

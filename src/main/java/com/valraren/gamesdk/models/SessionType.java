/*
 * Two values only; code that switches on it must handle both.
 */
package com.valraren.gamesdk.models;

/** Whether a screen runs during a login or from the user's profile. */
public enum SessionType {
    LOGIN, PROFILE
}

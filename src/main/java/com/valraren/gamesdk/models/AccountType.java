/*
 * A plain enum with no fields or methods; callers compare the constants directly.
 */
package com.valraren.gamesdk.models;

/** A linked open-ID account. */
public enum AccountType {
    FACEBOOK, GOOGLE
}

// Stand-in for the billing helper's IabResult (Google Play billing is not here): a response code and its message.
package com.valraren.gamesdk.util;

public class IabResult {

    public static final int OK = 0;
    public static final int ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    /**
     * Message kept as given; the real one appends the response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}

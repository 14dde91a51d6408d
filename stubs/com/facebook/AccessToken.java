// Stand-in for the Facebook SDK's AccessToken, which is not served here: the token a Facebook login gave.
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

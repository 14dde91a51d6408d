// Stand-in for the Facebook SDK's FacebookCallback, which is not served here: the outcome of a
// Facebook request such as the login.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

/*
 * Receives the outcome of AccountApi.checkSmsStatus: the parsed result for any server answer, or
 * the message of a network error.
 */
package com.valraren.gamesdk.callback;

import com.valraren.gamesdk.models.ScoinTransResult;

/** The answer of a transaction's status check: the result, or the connection's error. */
public interface TransactionStatusCallback {

    void onTransactionError(String message);

    void onTransactionSuccess(ScoinTransResult result);
}

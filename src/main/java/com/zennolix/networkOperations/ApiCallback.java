/*
 * Receives the outcome of a network request: a success payload, an error, and a final completion
 * call.
 */
package com.zennolix.networkOperations;

public interface ApiCallback {

    void onError();

    void onComplete();

    void onSuccess(Object message);
}

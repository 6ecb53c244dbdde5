/*
 * Billing stand-in (stubs/): the result of a billing call. See IabHelper.
 */
package com.lanrarex.nekukoi.util;

public class IabResult {

    static final int OK = 0;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}

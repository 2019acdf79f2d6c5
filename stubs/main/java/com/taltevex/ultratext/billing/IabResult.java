// Stand-in for the store's in-app billing service: the outcome of one billing call.
package com.taltevex.ultratext.billing;

public class IabResult {
    private final int _response;
    private final String _message;

    public IabResult(int response, String message) {
        _response = response;
        _message = message;
    }

    public int getResponse() {
        return _response;
    }

    public boolean isSuccess() {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + _message + " (response: " + _response + ")";
    }
}

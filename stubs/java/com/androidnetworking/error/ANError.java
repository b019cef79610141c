// Stand-in for Fast Android Networking's ANError: why a request failed, with the server's answer.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorDetail;
    private final String errorBody;
    private final int errorCode;

    public ANError(String message, String errorDetail, String errorBody, int errorCode) {
        super(message);
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

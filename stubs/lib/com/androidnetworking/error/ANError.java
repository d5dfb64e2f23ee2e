// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves here:
// the error handed to a listener's onError. errorDetail is "connectionError" when the request
// failed on the way (I/O), "responseFromServerError" when the server answered with a non-2xx
// status (errorCode and errorBody then hold its status and body), "parseError" when a 2xx body
// was not the JSON object asked for.
package com.androidnetworking.error;

public class ANError extends Exception {

    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";

    private final String errorDetail;
    private final int errorCode;
    private final String errorBody;

    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}

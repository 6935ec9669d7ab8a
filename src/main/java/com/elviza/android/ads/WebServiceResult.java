/*
 * Holds the outcome of one web service call: a status code from the constants below, an optional
 * data payload and exception, a retry count and a request state. A new result starts as NO_RESULT
 * with null data, no exception, zero retries and request state 3, and callers fill it in through
 * the setters. toString maps the status to its constant name and falls back to UNDEFINED for any
 * other integer.
 */
package com.elviza.android.ads;

/**
 * This class represents the result of a web service execution.
 */
class WebServiceResult {
    // values corresponding to the status field
    public static final int SUCCESS = 0;
    public static final int ERROR_NETWORK_TIMEOUT = 1;
    public static final int ERROR = 2;
    public static final int ERROR_NETWORK_NOT_AVAILABLE = 3;
    public static final int NO_RESULT = 4;
    public static final int ERROR_NETWORK_FAILED = 5;


    private int status = NO_RESULT;
    /**
     * Typed as Object, so readers must cast getData to whatever type the producing call stored; it
     * stays null until setData is called.
     */
    private Object data = null;
    private Exception exception = null;
    private int retries = 0;
    private int requestState = 3;

    // constructor
    public WebServiceResult() {
    }

    public int getRequestState() {
        return requestState;
    }

    public void setRequestState(int requestState) {
        this.requestState = requestState;
    }

    public void setException(Exception e) {
        exception = e;
    }

    public void setData(Object o) {
        data = o;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Any int is accepted without a range check; values outside 0 to 5 only surface as UNDEFINED
     * in toString.
     */
    public void setStatus(int s) {
        status = s;
    }

    public int getStatus() {
        return status;
    }

    public void setRetries(int r) {
        retries = r;
    }

    public int getRetries() {
        return retries;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        if (status == SUCCESS)
            return "WebServiceResult:SUCCESS";

        else if (status == ERROR_NETWORK_TIMEOUT)
            return "WebServiceResult:ERROR_NETWORK_TIMEOUT";

        else if (status == ERROR)
            return "WebServiceResult:ERROR";

        else if (status == ERROR_NETWORK_NOT_AVAILABLE)
            return "WebServiceResult:ERROR_NETWORK_NOT_AVAILABLE";

        else if (status == NO_RESULT)
            return "WebServiceResult:NO_RESULT";

        else if (status == ERROR_NETWORK_FAILED)
            return "WebServiceResult:ERROR_NETWORK_FAILED";

        else
            return "WebServiceResult:UNDEFINED";
    }
}

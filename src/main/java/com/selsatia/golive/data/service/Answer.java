/*
 * Wraps a call result as either data or an error code with an optional message. The data
 * constructor marks success with NO_ERROR. hasError is true for any other code, including a null
 * one.
 */
package com.selsatia.golive.data.service;

public class Answer<T> {

    public static final String NO_ERROR = "NO_ERROR_CODE";
    private String errorCode;
    private String errorMessage;
    private T data;

    public Answer(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public Answer(T data) {
        this.data = data;
        this.errorCode = NO_ERROR;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }

    public boolean hasError() {
        return !NO_ERROR.equals(errorCode);
    }

}

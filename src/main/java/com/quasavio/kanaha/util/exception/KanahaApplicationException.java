/*
 * Builds a checked exception whose message is the error code's text, followed by ": " and the
 * parameters joined with ", " when any are given. The cause is kept in its own field and returned
 * by getCause, not passed to Exception's constructor. The one-parameter and Throwable constructors
 * both go through the array constructor, so the message format is set in one place.
 */
package com.quasavio.kanaha.util.exception;

/**
 * Checked application error: its message is the error code's text followed by the message
 * parameters, and the nested exception is its cause.
 */
public class KanahaApplicationException extends Exception implements KanahaException
{
    private ErrorCode errorCode;

    private String message;

    private Throwable nestedException;

    public KanahaApplicationException(ErrorCode errorCode)
    {
        this(errorCode, new String[0]);
    }

    public KanahaApplicationException(ErrorCode errorCode, String messageParam)
    {
        this(errorCode, new String[] { messageParam });
    }

    public KanahaApplicationException(ErrorCode errorCode, String[] messageParam)
    {
        this.errorCode = errorCode;
        message = errorCode.getText();
        // Example: the text "Unexpected Kanaha exception" with {"a", "b"} gives "Unexpected Kanaha
        // exception: a, b". A null or empty array leaves the text as it is, and a null element is
        // written as "null".
        if (messageParam != null && messageParam.length > 0) message += ": " + String.join(", ", messageParam);
    }

    public KanahaApplicationException(ErrorCode errorCode, Throwable nestedException)
    {
        // String.valueOf turns a null cause into "null", so the message then ends in ": null". The
        // cause is set after the chained call because this(...) must come first.
        this(errorCode, String.valueOf(nestedException));
        setNestedException(nestedException);
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Overriding getCause makes the nested exception the cause that stack traces print, and
     * setNestedException can replace it later.
     */
    public Throwable getCause()
    {
        return nestedException;
    }

    public void setNestedException(Throwable nestedException)
    {
        this.nestedException = nestedException;
    }
}

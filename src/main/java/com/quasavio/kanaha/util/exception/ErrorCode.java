package com.quasavio.kanaha.util.exception;

/**
 * An error code and the message text that goes with it.
 */
public class ErrorCode
{
    public static final ErrorCode unexpectedKanahaException = new ErrorCode("Unexpected Kanaha exception");

    private String text;

    private ErrorCode(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}

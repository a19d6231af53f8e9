package com.quasavio.kanaha.util.exception;

/**
 * A request was not fulfilled in the time allowed.
 */
public class TimeOutException extends Exception
{
    public TimeOutException(String message)
    {
        super(message);
    }
}

package com.quasavio.kanaha.util.exception;

/**
 * What every Kanaha exception reports: its error code and message text.
 */
public interface KanahaException
{
    public ErrorCode getErrorCode();

    public String getMessage();
}

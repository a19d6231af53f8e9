/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

public class DataCenterException extends Exception
{
    public DataCenterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

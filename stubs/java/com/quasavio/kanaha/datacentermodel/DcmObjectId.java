/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

/**
 * Object ids that the model reserves.
 */
public class DcmObjectId
{
    /** The Kanaha installation itself, which holds the components' settings. */
    public static final int KANAHA = 0;
}

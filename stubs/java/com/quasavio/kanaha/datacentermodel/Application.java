/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

public class Application extends DcmObject
{
    public Application(int id, String name)
    {
        super(id, name);
    }
}

/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

/**
 * An object of the model. In this stand-in an object's id is unique among all model objects, so
 * it is its object id too.
 */
public class DcmObject
{
    private int id;

    private String name;

    public DcmObject(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getObjectId()
    {
        return id;
    }
}

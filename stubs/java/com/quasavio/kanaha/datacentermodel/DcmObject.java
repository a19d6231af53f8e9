/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

/**
 * An object of the model: its id within its kind, its name and its id among all model objects.
 */
public class DcmObject
{
    private int id;

    private String name;

    private int objectId;

    public DcmObject(int id, String name, int objectId)
    {
        this.id = id;
        this.name = name;
        this.objectId = objectId;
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
        return objectId;
    }
}

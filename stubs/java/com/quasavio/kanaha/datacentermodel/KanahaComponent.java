/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

/**
 * A component of the product whose settings the model holds.
 */
public class KanahaComponent
{
    public static final KanahaComponent DEPLOYMENT_ENGINE = new KanahaComponent(1);

    private int id;

    private KanahaComponent(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}

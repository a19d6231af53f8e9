/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

public class Cluster extends DcmObject
{
    private int applicationId;

    public Cluster(int id, String name, int applicationId)
    {
        super(id, name);
        this.applicationId = applicationId;
    }

    public int getApplicationId()
    {
        return applicationId;
    }
}

/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

/**
 * The data center model that the packager's host hands in.
 */
public interface CommonUC
{
    public Cluster findCluster(int clusterId);

    public Application findApplication(int applicationId);

    public SoftwareProduct findSoftwareProductByName(String name);

    public String getProperty(int objectId, int componentId, String name, String defaultValue);

    public void setProperty(int objectId, int componentId, String name, String value) throws DataCenterException;
}

/*
 * Stand-in: the data center model, which the product keeps in its database. This one reads the
 * model from a properties file and writes the file back when a property is set:
 *   property.<objectId>.<componentId>.<name>=<value>   (the deployment engine's settings are under
 *                                                       DcmObjectId.KANAHA and DEPLOYMENT_ENGINE)
 *   application.<id>=<name>
 *   cluster.<id>=<name>  and  cluster.<id>.applicationId=<application id>
 *   softwareproduct.<name>=<install path>
 */
package com.quasavio.kanaha.datacentermodel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesCommonUC implements CommonUC
{
    private final String fileName;

    private final Properties model = new Properties();

    public PropertiesCommonUC(String fileName) throws IOException
    {
        this.fileName = fileName;
        try (InputStream input = new FileInputStream(fileName))
        {
            model.load(input);
        }
    }

    public Cluster findCluster(int clusterId)
    {
        String name = model.getProperty("cluster." + clusterId);
        if (name == null) return null;
        return new Cluster(clusterId, name, Integer.parseInt(model.getProperty("cluster." + clusterId + ".applicationId")));
    }

    public Application findApplication(int applicationId)
    {
        String name = model.getProperty("application." + applicationId);
        return name == null ? null : new Application(applicationId, name);
    }

    public SoftwareProduct findSoftwareProductByName(String name)
    {
        String installPath = model.getProperty("softwareproduct." + name);
        return installPath == null ? null : new SoftwareProduct(installPath);
    }

    public String getProperty(int objectId, int componentId, String name, String defaultValue)
    {
        return model.getProperty("property." + objectId + "." + componentId + "." + name, defaultValue);
    }

    public synchronized void setProperty(int objectId, int componentId, String name, String value) throws DataCenterException
    {
        model.setProperty("property." + objectId + "." + componentId + "." + name, value);
        try (OutputStream output = new FileOutputStream(fileName))
        {
            model.store(output, "Data center model stand-in");
        }
        catch (IOException ex)
        {
            throw new DataCenterException("Cannot write " + fileName, ex);
        }
    }
}

/*
 * Stand-in: the data center model API of the larger product, which the packager compiles against;
 * only what the packager calls.
 */
package com.quasavio.kanaha.datacentermodel;

public class SoftwareProduct
{
    private String installPath;

    public SoftwareProduct(String installPath)
    {
        this.installPath = installPath;
    }

    public String getInstallPath()
    {
        return installPath;
    }
}

/*
 * Stand-in: the deployment engine client API of the larger product; only what the packager calls.
 */
package com.quasavio.kanaha.de;

public class DeploymentException extends Exception
{
    public DeploymentException(String message)
    {
        super(message);
    }
}

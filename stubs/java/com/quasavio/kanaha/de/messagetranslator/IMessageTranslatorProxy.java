/*
 * Stand-in: the deployment engine client API of the larger product; only what the packager calls.
 */
package com.quasavio.kanaha.de.messagetranslator;

import com.quasavio.kanaha.de.DeploymentException;

import java.util.Properties;

/**
 * Sends the deployment engine a request to run a workflow with the given inputs.
 */
public interface IMessageTranslatorProxy
{
    public void createDeploymentRequest(Object requestContext, String workflowId, Properties inputs) throws DeploymentException;
}

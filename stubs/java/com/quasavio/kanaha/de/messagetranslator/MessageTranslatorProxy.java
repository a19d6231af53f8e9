/*
 * Stand-in: the deployment engine, a server that runs workflows on the data center's machines.
 * This one runs the packager's repository workflows at once on this machine, which stands for
 * every host named in their inputs.
 */
package com.quasavio.kanaha.de.messagetranslator;

import com.quasavio.kanaha.de.DeploymentException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class MessageTranslatorProxy implements IMessageTranslatorProxy
{
    public void createDeploymentRequest(Object requestContext, String workflowId, Properties inputs) throws DeploymentException
    {
        System.out.println("Workflow " + workflowId + " " + inputs);

        switch (workflowId)
        {
        case "506000000": // get a file from the repository
            copy(inputs.getProperty("repositorySourceFileName"), inputs.getProperty("targetFileName"));
            run(inputs.getProperty("completionCommand"));
            break;
        case "506000001": // delete a file from the repository
            run(inputs.getProperty("removeCommand"));
            break;
        case "506000002": // put a file into the repository
            run(inputs.getProperty("commandCreateDestination"));
            copy(inputs.getProperty("sourceFilePathName"), inputs.getProperty("repositoryFileName"));
            break;
        case "506000003": // list a repository directory
            run(inputs.getProperty("commandListDirectoryToFile"));
            new File(inputs.getProperty("destinationFilePathName")).getParentFile().mkdirs();
            copy(inputs.getProperty("dirListingPathName"), inputs.getProperty("destinationFilePathName"));
            run(inputs.getProperty("commandRemoveDirectoryFile"));
            run(inputs.getProperty("commandDownloadCompletion"));
            break;
        case "1214000004": // remove a log directory
            run(inputs.getProperty("Remove Directory Command"));
            break;
        case "1214000002": // refresh log directories: the real engine gathers the logs from the cluster's servers
            break;
        default:
            throw new DeploymentException("Unknown workflow " + workflowId);
        }
    }

    private static void copy(String source, String target) throws DeploymentException
    {
        try
        {
            Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException ex)
        {
            throw new DeploymentException("Cannot copy " + source + " to " + target + ": " + ex);
        }
    }

    private static void run(String command) throws DeploymentException
    {
        try
        {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            int exitCode = process.waitFor();
            if (exitCode != 0) throw new DeploymentException("Command failed with exit code " + exitCode + ": " + command + ": " + output.trim());
        }
        catch (IOException | InterruptedException ex)
        {
            throw new DeploymentException("Cannot run " + command + ": " + ex);
        }
    }
}

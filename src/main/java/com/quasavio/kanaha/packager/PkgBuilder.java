/*
 * Declares the packager service contract. It covers setting up an application package, fetching,
 * listing, uploading and deleting repository files for a cluster, storing an application's
 * configuration DOM as a string, resolving target directories from model objects, and maintaining
 * log directories. Most calls address files by cluster id plus directory names, and several can
 * time out.
 */
package com.quasavio.kanaha.packager;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.util.exception.TimeOutException;

import java.util.Properties;

public interface PkgBuilder
{
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

	/**
	 * Service name constant, inherited by every implementing class.
	 */
	public static final String SOAP_SERVICE = "packager";

    /* --- Method(s) --- */

    public void setupApplication(
            String newXmlFile,
            String newAppPackName,
            String newScriptPrefix,
            String newAppDir,
            String newSiteName,
            String newUtilPath,
            String newTemplatePath,
            int clusterId)
            throws PackagerException, TimeOutException;

    /**
     * Unlike the other repository calls, this one takes no cluster id, so the file is selected by
     * the Properties alone.
     */
    public String getFileFromRepository(
            Properties getFileParams,
            String tempPath,
            String tempPrefix,
            String tempSuffix) throws PackagerException;

    /**
     * Addresses a directory by cluster, context directory, target host and target directory, and
     * returns a single String rather than an array.
     */
    public String getFilesFromDirectory(
            int clusterId,
            String contextDirectory,
            String targetHost,
            String targetDir) throws PackagerException;

    /**
     * Suffix variants take a suffix, a folder below the context directory, and otherwise match the
     * plain methods.
     */
    public String getFilesFromDirectorySuffix(
            int clusterId,
            String contextDirectory,
            String targetHost,
            String targetDir,
            String suffix) throws PackagerException;

    /**
     * timeOutMilliSeconds bounds the wait for the file to arrive; -1 takes the default.
     */
    public byte[] getFileContentSuffix(
            int clusterId,
            String contextDirectory,
            String fileName,
            long timeOutMilliSeconds,
            String targetHost,
            String targetDir,
            String suffix) throws PackagerException, TimeOutException;

    /**
     * Declares TimeOutException besides PackagerException, so callers must handle a wait that runs
     * out separately from other failures.
     */
    public byte[] getFileContent(
            int clusterId,
            String contextDirectory,
            String fileName,
            long timeOutMilliSeconds,
            String targetHost,
            String targetDir) throws PackagerException, TimeOutException;

    /**
     * Success is reported as a boolean, yet failures can also raise PackagerException, so callers
     * should check both.
     */
    public boolean deleteFileFromRepository(
            int clusterId,
            String fileDirectory,
            String fileName) throws PackagerException;

    public boolean deleteFileFromRepositorySuffix(
            int clusterId,
            String fileDirectory,
            String fileName,
            String fileSuffix) throws PackagerException;

    /**
     * The whole file is passed as one byte array, so its size is bounded by the memory available.
     */
    public boolean uploadFile(
            int clusterId,
            String directoryName,
            String fileName,
            byte[] fileBytes) throws PackagerException;

    /**
     * The configuration DOM is passed as a String keyed by application id.
     */
    public void setApplicationConfigDOM(
            int applicationId,
            String configDOM) throws PackagerException;

    /**
     * This is the read side of setApplicationConfigDOM, and unlike the setter it can also time
     * out.
     */
    public String getApplicationConfigDOM(
            int applicationId) throws PackagerException, TimeOutException;

    /**
     * Returns an int status and declares no checked exception, so a failure must show through the
     * returned value.
     */
    public int testConnection();
    
    /**
     * The two directory lookups build a target path below the folder that the model property
     * dcmProperty names, and are the only lookups here that declare no PackagerException.
     */
    public String getClusterTargetDirectory(
            Cluster cluster, 
            String dcmProperty,
            String suffix);
    
    /**
     * Same contract as the cluster variant, with an Application as the model object.
     */
    public String getApplicationTargetDirectory(
            Application application, 
            String dcmProperty,
            String suffix);
    
    /**
     * Log directories are handled per cluster.
     */
    public void refreshLogDirectories(int clusterId)
        throws PackagerException;

    /**
     * Narrows the removal to one host within the cluster.
     */
    public void removeLogDirectory(int clusterId, String hostName)
        throws PackagerException;
}

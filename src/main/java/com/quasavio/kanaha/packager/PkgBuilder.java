package com.quasavio.kanaha.packager;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.util.exception.TimeOutException;

import java.util.Properties;

/**
 * Packager operations on application files and directories, addressed by cluster id, host name and
 * directory.
 */
public interface PkgBuilder
{
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

	/**
	 * Service name used for SOAP access to this interface.
	 */
	public static final String SOAP_SERVICE = "packager";

    /* --- Method(s) --- */

    public void setupApplication(
            String applicationName,
            String applicationVersion,
            String applicationDirectory,
            String sourceDirectory,
            String targetDirectory,
            String configFileName,
            String logDirectory,
            int clusterId)
            throws PackagerException, TimeOutException;

    public String getFileFromRepository(
            Properties connectionProperties,
            String hostName,
            String fileName,
            String fileDirectory) throws PackagerException;

    public String getFilesFromDirectory(
            int clusterId,
            String hostName,
            String directoryName,
            String fileExtension) throws PackagerException;

    /**
     * Suffix variants take fileSuffix in addition to fileExtension and otherwise match the plain
     * methods.
     */
    public String getFilesFromDirectorySuffix(
            int clusterId,
            String hostName,
            String directoryName,
            String fileSuffix,
            String fileExtension) throws PackagerException;

    /**
     * filePosition lets content be read from an offset instead of from the start of the file.
     */
    public byte[] getFileContentSuffix(
            int clusterId,
            String hostName,
            String directoryName,
            long filePosition,
            String fileName,
            String fileSuffix,
            String fileExtension) throws PackagerException, TimeOutException;

    public byte[] getFileContent(
            int clusterId,
            String hostName,
            String directoryName,
            long filePosition,
            String fileName,
            String fileExtension) throws PackagerException, TimeOutException;

    /**
     * The boolean result reports whether the file was deleted.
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

    public boolean uploadFile(
            int clusterId,
            String directoryName,
            String fileName,
            byte[] fileBytes) throws PackagerException;

    public void setApplicationConfigDOM(
            int applicationId,
            String configDOM) throws PackagerException;

    public String getApplicationConfigDOM(
            int applicationId) throws PackagerException, TimeOutException;

    public int testConnection();
    
    /**
     * The two directory lookups build a target path per OS type and are the only lookups here that
     * declare no PackagerException.
     */
    public String getClusterTargetDirectory(
            Cluster aCluster, 
            String osType,
            String clusterDirectory);
    
    public String getApplicationTargetDirectory(
            Application application, 
            String osType,
            String dcDirectory);
    
    /**
     * Log directories are refreshed for a whole cluster but removed one host at a time.
     */
    public void refreshLogDirectories(int clusterId)
        throws PackagerException;

    public void removeLogDirectory(int clusterId, String hostName)
        throws PackagerException;
}

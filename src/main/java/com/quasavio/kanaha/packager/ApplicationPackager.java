/*
 * Declares two packaging operations: one takes a directory and an output zip name, the other takes
 * a zip name, an executable name and a flag for deleting the zip.
 */
package com.quasavio.kanaha.packager;

public interface ApplicationPackager
{
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

    /* --- Method(s) --- */

    public void packDirectories(
            String directoryName,
            String outputZipFileName);

    /**
     * The flag chooses whether zipFileName is removed after the executable is built.
     */
    public void packZipFiles(
            String zipFileName,
            String selfExtractExeName,
            boolean bDeleteZip);
}

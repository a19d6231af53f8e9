package com.quasavio.kanaha.packager;

import java.io.File;
import java.io.IOException;

/**
 * Packs with the external zip tool and makes self-extracting archives by prepending the
 * unzipsfx.exe stub.
 */
public class ApplicationPackagerWindows extends ApplicationPackagerGeneric
{
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
    
    /* --- Constructor(s) --- */

    public ApplicationPackagerWindows(
            String packageUtilPath,
            String targetUtilPath)
    {
        super(packageUtilPath, targetUtilPath);
    }

    /* --- Method(s) --- */

    public void packDirectories(
            String directoryName,
            String outputZipFileName)
    {
        // -r recurses into directoryName and -q silences zip. The next step reads
        // outputZipFileName + ".zip" and writes outputZipFileName + ".exe", so "out" gives out.zip
        // and out.exe.
        try {
            // Prepare call argument list
            String[] callAndArgs = {package_utility_path + "/zip",
                    "-q","-r",outputZipFileName,directoryName};

            // Create and start a new process for zip command
            Process procZip = Runtime.getRuntime().exec( callAndArgs );

            // Wait for zip process to end, and stop if it failed
            if (procZip.waitFor() != 0) throw new IOException("zip exited with code " + procZip.exitValue());

            // Attach a self extract header to the zip file
            packZipFiles(outputZipFileName + ".zip",
                    outputZipFileName + ".exe",true);
        } catch (Exception anException) {
            anException.printStackTrace();
        }
    }

    public void packZipFiles(
            String zipFileName,
            String selfExtractExeName,
            boolean bDeleteZip)
    {
        // The stub must come first; zip -A then adjusts the archive offsets to allow for the
        // prepended stub bytes.
        try {
            // Concatenate self-extract runtime file and the zip file
            concatFiles(target_utility_path + "/unzipsfx.exe",zipFileName,
                    selfExtractExeName);

            // Prepare call argument list
            String[] callAndArgs2 = {package_utility_path + "/zip",
                    "-A",selfExtractExeName};

            // Create and start a new process for zip command, and wait for it to end
            Runtime.getRuntime().exec( callAndArgs2 ).waitFor();

            // Only the source zip goes; the .exe already holds a full copy of its bytes.
            if (bDeleteZip == true) {
                new File(zipFileName).delete();
            }
        } catch (Exception anException) {
            anException.printStackTrace();
        }
    }
}

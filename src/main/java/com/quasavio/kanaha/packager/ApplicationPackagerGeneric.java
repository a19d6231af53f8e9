/*
 * Base packager that stores two tool paths for subclasses and gives both interface methods empty
 * defaults. It also provides concatFiles, which writes one file and then another into a new output
 * file. Subclasses override the packing methods and may call concatFiles to join files byte for
 * byte.
 */
package com.quasavio.kanaha.packager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ApplicationPackagerGeneric implements ApplicationPackager
{
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
    
    /* --- Private Constant(s) --- */
    
    private static final int BUFFER_SIZE = 1024;
    
    /* --- Protected Attribute(s) --- */
    
    protected String package_utility_path;
    protected String target_utility_path;

    /* --- Constructor(s) --- */

    public ApplicationPackagerGeneric(
            String packageUtilPath,
            String targetUtilPath)
    {
        // Both paths are stored as given, with no null or existence check, and the Windows
        // subclass appends tool names such as /zip to them.
        package_utility_path = packageUtilPath;
        target_utility_path = targetUtilPath;
    }

    /* --- Method(s) --- */

    public void packDirectories(
            String directoryName,
            String outputZipFileName)
    {
        // Body will be later implemented in a derived class
    }

    /**
     * In this empty default, a subclass that does not override it does nothing and reports no
     * error.
     */
    public void packZipFiles(
            String zipFileName,
            String selfExtractExeName,
            boolean bDeleteZip) 
    {
        // Body will be later implemented in a derived class
    }

    /* --- Protected Method(s) --- */

    protected void concatFiles(
            String sourceFile1,
            String sourceFile2,
            String outputFileName) throws IOException
    {
        try {
            FileInputStream inputFile1 =  new FileInputStream(sourceFile1);
            FileInputStream inputFile2 =  new FileInputStream(sourceFile2);
            // Opening the output truncates any existing file of that name, so outputFileName must
            // differ from both sources or their content is lost before it is read.
            FileOutputStream outputFile = new FileOutputStream(outputFileName);

            // With a 1024-byte buffer, a 2500-byte file is copied in reads of 1024, 1024 and 452
            // bytes.
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;

            // Only the count actually read is written, because the last read usually fills the
            // buffer only partly, and -1 marks end of file.
            bytesRead = inputFile1.read(buffer);
            while (bytesRead != -1) {
                outputFile.write(buffer, 0, bytesRead);
                bytesRead = inputFile1.read(buffer);
            }
            inputFile1.close();

            // The second file is appended right after the first, so the output length is the sum
            // of both input lengths.
            bytesRead = inputFile2.read(buffer);
            while (bytesRead != -1) {
                outputFile.write(buffer, 0, bytesRead);
                bytesRead = inputFile2.read(buffer);
            }
            inputFile2.close();

            outputFile.close();
        } catch (Exception anException) {
            // Errors are printed and passed on, so callers know the output was not written.
            anException.printStackTrace();
            // Only IOException or unchecked exceptions can reach this catch, so the rethrow fits
            // the throws IOException clause.
            throw anException;
        }
    }
}

/*
 * Builds an installable package and IIS VBScripts for a cluster's application, and moves files to
 * and from a remote repository by starting deployment workflows. setupApplication is the main
 * path. It fills in missing names and paths from DCM properties or fixed defaults, and fetches the
 * config XML and application zip into temp files when they are not given. It then picks utility
 * and template directories by OS, generates the setup, stopsite and unsetup scripts, packs the
 * application, uploads the results and deletes the temp inputs it created. Repository downloads
 * are asynchronous: each request carries a shell command that writes a ".complete" marker beside
 * the target file, and waitForCompletion polls for that marker before the file is read. The dcm
 * field, set by service, is used by nearly every method; main never sets it, so that path runs on
 * the fixed defaults alone.
 */
package com.quasavio.kanaha.packager;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.datacentermodel.DataCenterException;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.SoftwareProduct;
import com.quasavio.kanaha.de.DeploymentException;
import com.quasavio.kanaha.de.messagetranslator.IMessageTranslatorProxy;
import com.quasavio.kanaha.de.messagetranslator.MessageTranslatorProxy;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.TimeOutException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

public class PackageBuilder implements PkgBuilder, Serviceable
{
    public static final String IBM_COPYRIGHT = "Licensed Materials -" + " Property of IBM\n" + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n"
            + "All Rights Reserved\n" + "US Government Users Restricted Rights -" + "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Data-center model service injected by service(). When it is null, setupApplication uses
     * fixed defaults and skips all DCM lookups and uploads; the repository methods then either
     * throw IllegalStateException or return without doing anything.
     */
    private CommonUC dcm = null;

    private static Logger log = Logger.getLogger(PackageBuilder.class.getName());

    /**
     * Per-application config file name: downloaded by getApplicationConfigDOM and uploaded by
     * setApplicationConfigDOM, directly under the application's repository directory.
     */
    private static final String CONFIG_FILE = "appconfig.xml";

    /**
     * This key and the ones after it name properties read from the deployment-engine component
     * through dcm.getProperty; each lookup passes null as its last argument.
     */
    public static final String PACKAGE_UTIL_PATH = "PackageUtilPath";

    public static final String PACKAGE_UTIL_SCRIPTPATH = "PackageScriptPath";

    public static final String PACKAGE_TEMP_FILE_PATH = "PackageTempFilePath";

    public static final String PACKAGE_LOCAL_HOST = "PackageIntermediateHost";

    public static final String PACKAGE_REPOSITORY_HOST = "PackageRepositoryHost";

    public static final String PACKAGE_REPOSITORY_DIR = "PackageRepositoryDir";

    public static final String DEPLOYED_APP_JAR = "DeployedAppJar";

    /**
     * Five minutes in milliseconds. Used by getFileContentSuffix when the caller passes -1, and as
     * the fixed wait for the application config download.
     */
    private static final int GETZIP_TIMEOUT = 300000;

    /**
     * Pause between checks for a completion marker; with a 300000 ms timeout this gives roughly
     * 300 checks before waitForCompletion gives up.
     */
    private static final int CHECK_INTERVAL = 1000;

    /**
     * Timeout for fetching the application zip in prepareNeededFiles.
     */
    private static final int DOWNLOAD_TIMEOUT = 300000;

    /**
     * Workflow identifiers passed unchanged to executeWorkflow: this one for repository get, then
     * delete, put and directory listing.
     */
    private static final String REPOSITORY_GET_FILE_ID = "506000000";

    private static final String REPOSITORY_DEL_FILE_ID = "506000001";

    private static final String REPOSITORY_PUT_FILE_ID = "506000002";

    private static final String REPOSITORY_DIRLIST_FILE_ID = "506000003";

    /**
     * Workflow identifiers for refreshing and for removing cluster log directories.
     */
    private static final String REPOSITORY_REFRESH_LOG_DIR = "1214000002";

    private static final String REPOSITORY_REMOVE_LOG_DIR = "1214000004";

    /**
     * Help text printed by main when a required option is missing; the bracketed options may be
     * left out.
     */
    private static String getUsageText()
    {
        final String usageStrPrefix = "\r\nUsage:PackageBuilder" + "\r\n" + "\t\t-XmlFile=<xml_file_path_name>" + "\r\n" + "\t\t-PackageName=<package_name>"
                + "\r\n" + "\t\t-VbsPrefix=<vbs_file_prefix>" + "\r\n" + "\t\t-UtilPath=<utilities_path>" + "\r\n";

        final String usageStrPostfix = "\t\t[ -TemplateDir=<vbs_template_directory>]" + "\r\n" + "\t\t[ -AppDir=<application_directory>|<zip_file_path_name> ]" + "\r\n"
                + "\t\t[ -SiteName=<site_name_to_install_from_xml_file> ]" + "\r\n";

        return usageStrPrefix + usageStrPostfix;
    }

    /**
     * Returns the text after the first "=" with surrounding quotes removed. For example,
     * -XmlFile="c:/a.xml" gives c:/a.xml, and -UtilPath=c:/u gives c:/u. Because "=" is the token
     * delimiter, anything after a second "=" is dropped, so -AppDir=a=b gives a.
     */
    private static String getOptionContent(String inputString)
    {
        // Retrieve the content within the double-quote ("")
        StringTokenizer strTokenizer = new StringTokenizer(inputString, "=");
        // Only an empty argument, or one made solely of "=" characters, has no first token.
        if (!strTokenizer.hasMoreTokens())
        {
            log.error("Option does not carry equal sign");
            return null;
        }

        // Discards the option name, such as "-XmlFile".
        strTokenizer.nextToken();
        // An argument with nothing after "=" ends here with null, which main then treats as a
        // missing option.
        if (!strTokenizer.hasMoreTokens())
        {
            log.error("Option does not carry object value");
            return null;
        }
        String delimitedValue = strTokenizer.nextToken().trim();

        // Retrieve the value contained in double quotes
        strTokenizer = new StringTokenizer(delimitedValue, "\"");
        // A value made only of quotes, such as -XmlFile="", yields the empty string rather than
        // null.
        if (!strTokenizer.hasMoreTokens())
        {
            return "";
        }

        return strTokenizer.nextToken();
    }

    /**
     * Command-line entry point. The builder is never passed to service(), so dcm stays null and
     * setupApplication runs on its non-DCM defaults. Failures are printed as stack traces rather
     * than reported through the exit status.
     */
    public static void main(String[] args)
    {

        // Retrieves the arguments strings
        String arg_app_dir = null;
        String arg_app_package_name = null;
        String arg_xml_file_name = null;
        String arg_site_name = null;
        String arg_script_prefix_name = null;
        String arg_util_path = null;
        String arg_script_template_path = null;

        // parse through all the arguments specified
        for (int argIndex = 0; argIndex < args.length; argIndex++)
        {
            // Options are recognised by prefix, so a later repeat of the same option replaces the
            // earlier value, and arguments matching no prefix are ignored.
            if (args[argIndex].startsWith("-XmlFile"))
                arg_xml_file_name = getOptionContent(args[argIndex]);
            else if (args[argIndex].startsWith("-PackageName"))
                arg_app_package_name = getOptionContent(args[argIndex]);
            else if (args[argIndex].startsWith("-VbsPrefix"))
                arg_script_prefix_name = getOptionContent(args[argIndex]);
            else if (args[argIndex].startsWith("-UtilPath"))
                arg_util_path = getOptionContent(args[argIndex]);
            else if (args[argIndex].startsWith("-AppDir"))
                arg_app_dir = getOptionContent(args[argIndex]);
            else if (args[argIndex].startsWith("-SiteName"))
                arg_site_name = getOptionContent(args[argIndex]);
            else if (args[argIndex].startsWith("-TemplateDir"))
                arg_script_template_path = getOptionContent(args[argIndex]);
        }

        // All four of these options are required; exits with status -1 after printing usage if any
        // is absent or had no value.
        if (arg_xml_file_name == null || arg_script_prefix_name == null || arg_app_package_name == null || arg_util_path == null)
        {
            System.err.println(PackageBuilder.getUsageText());
            System.exit(-1);
        }

        try
        {
            PackageBuilder pbuilder = new PackageBuilder();
            // The cluster id -1 is not used, because without dcm setupApplication never looks a
            // cluster up.
            pbuilder.setupApplication(arg_xml_file_name, arg_app_package_name, arg_script_prefix_name, arg_app_dir, arg_site_name, arg_util_path,
                    arg_script_template_path, -1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In-out resolution of the config XML path and the application source path. Each reference
     * left null is filled with a freshly written temp file in the PACKAGE_TEMP_FILE_PATH
     * directory; non-null references pass through unchanged. Both downloads block until their data
     * has arrived or the timeout expires. setupApplication deletes these temp files afterwards,
     * using flags it recorded before this call.
     */
    public void prepareNeededFiles(StringReference newXmlFileRef, StringReference newAppDirRef, Cluster cluster) throws PackagerException, TimeOutException
    {
        String tempPath = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_TEMP_FILE_PATH, null);

        File tempFile = null;
        File tempAppFile = null;

        String newXmlFile = newXmlFileRef.getReferenceString();
        String newAppDir = newAppDirRef.getReferenceString();

        // Retrieves the configuration file name
        if (newXmlFile == null)
        {
            // getApplicationConfigDOM waits for the download itself, so the returned content is
            // complete when it is written here.
            String xmlContent = getApplicationConfigDOM(cluster.getApplicationId());

            try
            {
                tempFile = File.createTempFile("tempconfig", ".xml", new File(tempPath));
                newXmlFile = tempFile.getPath();

                FileWriter fwriter = new FileWriter(newXmlFile);
                fwriter.write(xmlContent);
                fwriter.close();
            }
            catch (IOException ex)
            {
                throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
            }
        }

        // Retrieves the appliaction source path
        if (newAppDir == null)
        {
            // Host and directory where the repository workflow drops the downloaded zip; the
            // directory comes from the same property as tempPath.
            String targetHost = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_LOCAL_HOST, null);
            String targetDir = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_TEMP_FILE_PATH, null);

            // Fetches "AppPackage.zip" from the cluster's "app" directory. Because the temp name
            // ends in ".zip", packageFiles later takes its packZipFiles branch.
            byte[] appContent = getFileContent(cluster.getId(), "app", "AppPackage.zip", DOWNLOAD_TIMEOUT, targetHost, targetDir);

            try
            {
                tempAppFile = File.createTempFile("tempapp", ".zip", new File(tempPath));
                newAppDir = tempAppFile.getPath();
                FileOutputStream appOutput = new FileOutputStream(tempAppFile);
                appOutput.write(appContent);
                appOutput.close();
            }
            catch (IOException ex)
            {
                throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
            }
        }

        newXmlFileRef.setReferenceString(newXmlFile);
        newAppDirRef.setReferenceString(newAppDir);

    }

    /**
     * Sets the packaging utilities path and the template directory from the os.name system
     * property. On Windows, newUtilPath "c:/u" and template "c:/t" become "c:/u/Windows" and
     * "c:/t/Windows". On Solaris, SunOS or Linux the utilities path is /usr/bin, and the template
     * path still gets "/Windows" appended. Any other OS throws IllegalArgumentException. Whatever
     * value the utility reference held before is overwritten.
     */
    private void loadUtiltiesPath(StringReference package_util_path_ref, StringReference newTemplatePathRef, String newUtilPath)
    {
        String osName = System.getProperty("os.name");
        String package_util_path = package_util_path_ref.getReferenceString();
        String newTemplatePath = newTemplatePathRef.getReferenceString();

        if (osName.startsWith("Windows"))
        {
            package_util_path = newUtilPath + "/Windows";
            newTemplatePath = newTemplatePath + "/Windows";
        }
        else if (osName.startsWith("Solaris") || osName.startsWith("SunOS") || osName.startsWith("Linux"))
        {
            package_util_path = "/usr/bin";
            newTemplatePath = newTemplatePath + "/Windows";
        }
        else
        {
            throw new IllegalArgumentException(osName + " OS running Kula not supported");
        }

        package_util_path_ref.setReferenceString(package_util_path);
        newTemplatePathRef.setReferenceString(newTemplatePath);
    }

    /**
     * Picks how to pack the sources. A null newAppDir can only occur outside DCM mode, because
     * prepareNeededFiles fills it in otherwise; it then packs appPath, the installation path
     * reported by the script generator, and throws if that path is empty. A path ending in ".zip"
     * is repacked into "<name>-package.exe". Anything else is treated as a directory tree.
     */
    private void packageFiles(String newAppDir, String appPath, ApplicationPackager appPackager, String newAppPackName)
    {
        // Zip the old directory tree
        if (newAppDir == null)
        {
            if (appPath == null || appPath.length() == 0) throw new IllegalArgumentException("Unable to locate source package path");
            appPackager.packDirectories(appPath, newAppPackName);
        }
        else if (newAppDir.endsWith(".zip"))
            appPackager.packZipFiles(newAppDir, newAppPackName + "-package.exe", false);
        else
            appPackager.packDirectories(newAppDir, newAppPackName);
    }

    /**
     * Only the utility path is checked. It runs after the DCM defaults are applied, so a utility
     * path that is missing both from the caller and from the DCM property also fails here.
     */
    private void setupArgumentCheck(String newUtilPath, String newAppDir) throws IllegalArgumentException
    {

        // make sure that the utility path is specified
        if (newUtilPath == null) throw new IllegalArgumentException("Utility path is not specified.");
    }

    /**
     * Fills each null reference from the cluster or a DCM property; values already supplied by the
     * caller are kept. For example, a cluster named "Web Shop" gives "Web_Shop" as both the
     * package name and the script prefix.
     */
    private void prepareDcmParameters(StringReference newAppPackNameRef, StringReference newScriptPrefixRef, StringReference newUtilPathRef,
            StringReference newTemplatePathRef, Cluster cluster)
    {

        String newAppPackName = newAppPackNameRef.getReferenceString();
        String newScriptPrefix = newScriptPrefixRef.getReferenceString();
        String newUtilPath = newUtilPathRef.getReferenceString();
        String newTemplatePath = newTemplatePathRef.getReferenceString();

        // Retrieves the package name
        if (newAppPackName == null) newAppPackName = convertSpaceToUnderscore(cluster.getName());

        // Retrieves the prefix portion of the VBScript name
        if (newScriptPrefix == null) newScriptPrefix = convertSpaceToUnderscore(cluster.getName());

        // Retrieves the path to the utilities
        if (newUtilPath == null) newUtilPath = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_UTIL_PATH, null);

        if (newTemplatePath == null) newTemplatePath = dcm
                .getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_UTIL_SCRIPTPATH, null);

        newAppPackNameRef.setReferenceString(newAppPackName);
        newScriptPrefixRef.setReferenceString(newScriptPrefix);
        newUtilPathRef.setReferenceString(newUtilPath);
        newTemplatePathRef.setReferenceString(newTemplatePath);
    }

    /**
     * Runs the full build for one cluster. The order matters: names are resolved first, then input
     * files, then directories; scripts must be generated before packaging, because packaging may
     * need the installation path the generator reads. Uploads happen only in DCM mode. Temp inputs
     * are deleted only if every earlier step succeeds; an exception leaves them on disk.
     */
    public void setupApplication(String newXmlFile, String newAppPackName, String newScriptPrefix, String newAppDir, String newSiteName, String newUtilPath, String newTemplatePath, int clusterId) throws PackagerException, TimeOutException
    {

        ApplicationPackager appPackager = null;

        // These flags are recorded before prepareNeededFiles replaces the nulls, so only files
        // created by this call are deleted at the end.
        boolean bTempXml = (newXmlFile == null);
        boolean bTempApp = (newAppDir == null);

        Cluster cluster = null;

        // Use DCM to retrieve application deployment properties
        if (dcm != null)
        {
            // clusterId is used only here, in DCM mode.
            cluster = dcm.findCluster(clusterId);

            StringReference newAppPackNameRef = new StringReference(newAppPackName);
            StringReference newScriptPrefixRef = new StringReference(newScriptPrefix);
            StringReference newUtilPathRef = new StringReference(newUtilPath);
            StringReference newTemplatePathRef = new StringReference(newTemplatePath);

            prepareDcmParameters(newAppPackNameRef, newScriptPrefixRef, newUtilPathRef, newTemplatePathRef, cluster);

            newAppPackName = newAppPackNameRef.getReferenceString();
            newScriptPrefix = newScriptPrefixRef.getReferenceString();
            newUtilPath = newUtilPathRef.getReferenceString();
            newTemplatePath = newTemplatePathRef.getReferenceString();

            // Retrieves the local-host path to the XML and the application
            // source path
            StringReference newXmlFileRef = new StringReference(newXmlFile);
            StringReference newAppDirRef = new StringReference(newAppDir);

            prepareNeededFiles(newXmlFileRef, newAppDirRef, cluster);

            newXmlFile = newXmlFileRef.getReferenceString();
            newAppDir = newAppDirRef.getReferenceString();
        }
        else
        {
            // Fixed names for the non-DCM path, which produces files such as AppScript-setup.vbs
            // and AppPackage-package.exe.
            if (newAppPackName == null) newAppPackName = "AppPackage";

            if (newScriptPrefix == null) newScriptPrefix = "AppScript";
        }

        setupArgumentCheck(newUtilPath, newAppDir);

        // If the template directory is not specified use the argument path
        if (newTemplatePath == null) newTemplatePath = newUtilPath;

        // Figure out which version of OS is currently running PackageBuilder
        // and retrieve the appropriate utilities
        StringReference package_util_path_ref = new StringReference(null);

        StringReference newTemplatePathRef = new StringReference(newTemplatePath);
        loadUtiltiesPath(package_util_path_ref, newTemplatePathRef, newUtilPath);

        String package_util_path = package_util_path_ref.getReferenceString();
        newTemplatePath = newTemplatePathRef.getReferenceString();

        // Receives both the user-supplied utility root and the OS-specific path chosen just above.
        appPackager = loadApplicationPackager(newUtilPath, package_util_path, cluster);

        String thinkUtilPath = null;

        if (dcm != null)
        {
            // In DCM mode, the utilities install path comes from a software product record looked
            // up by name.
            SoftwareProduct sp = dcm.findSoftwareProductByName("ThinkUtils for Windows");
            thinkUtilPath = sp.getInstallPath();
        }

        // An empty or missing install path falls back to this fixed Windows directory.
        if (thinkUtilPath == null || thinkUtilPath.length() == 0) thinkUtilPath = "C:\\Program Files\\QuasaVio\\utils\\";

        IisScriptGenerator scriptGenerator = new IisScriptGenerator(newTemplatePath, thinkUtilPath);
        String setupScriptFileName = null;
        String stopsiteScriptFileName = null;
        String unsetupScriptFileName = null;

        // Generate the needed IIS scripts
        try
        {
            // Generates various installation scripts
            Properties setupProp = scriptGenerator.generateSetupVbs(newXmlFile, newSiteName, newScriptPrefix + "-setup.vbs");
            setupScriptFileName = setupProp.getProperty(IisScriptGenerator.OUTPUT_FILEPATH);

            if (dcm != null)
            {
                // macsitename is read right after generateSetupVbs, which is the call that has
                // processed the site definition, so this step must stay after it.
                dcm.setProperty(cluster.getObjectId(), KanahaComponent.DEPLOYMENT_ENGINE.getId(), "IISSiteName", scriptGenerator.macsitename);
            }
            // Set the CertificateSourceFileName property
            String cerFileName = setupProp.getProperty(IisScriptGenerator.CERTIFICATE_NAME);
            // The certificate property is stored only when the setup generation reported a
            // certificate name.
            if (cerFileName != null && dcm != null)
            {
                dcm.setProperty(cluster.getObjectId(), KanahaComponent.DEPLOYMENT_ENGINE.getId(), "CertificateSourceFileName", cerFileName);
            }

            Properties stopsiteProp = scriptGenerator.generateStopsiteVbs(newXmlFile, newSiteName, newScriptPrefix + "-stopsite.vbs");
            stopsiteScriptFileName = stopsiteProp.getProperty(IisScriptGenerator.OUTPUT_FILEPATH);

            Properties unsetupProp = scriptGenerator.generateUnsetupVbs(newXmlFile, newSiteName, newScriptPrefix + "-unsetup.vbs");
            unsetupScriptFileName = unsetupProp.getProperty(IisScriptGenerator.OUTPUT_FILEPATH);
        }
        catch (IOException ex)
        {
            throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
        }
        catch (DataCenterException ex)
        {
            throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
        }

        // Read after generation; it is used only when newAppDir is null.
        String appPath = scriptGenerator.getInstallationPath();

        packageFiles(newAppDir, appPath, appPackager, newAppPackName);

        // Upload the setup and clean-up scripts if running in DCM mode
        if (dcm != null)
        {

            // Upload the IIS installation script
            uploadGenericFile(convertBackSlashToForward(getFullPathName(setupScriptFileName)), getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR,
                    "setup"), setupScriptFileName);

            uploadGenericFile(convertBackSlashToForward(getFullPathName(stopsiteScriptFileName)), getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR,
                    "setup"), stopsiteScriptFileName);

            uploadGenericFile(convertBackSlashToForward(getFullPathName(unsetupScriptFileName)), getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR,
                    "setup"), unsetupScriptFileName);

            uploadGenericFile(convertBackSlashToForward(getFullPathName(newAppPackName + "-package.exe")), getClusterTargetDirectory(cluster,
                    PACKAGE_REPOSITORY_DIR, "setup"), newAppPackName + "-package.exe");
        }

        if (bTempXml)
        {
            File tempFile = new File(newXmlFile);
            tempFile.delete();
        }

        // The null check covers the non-DCM case, where bTempApp can be true while no temp zip was
        // ever created.
        if (bTempApp && newAppDir != null)
        {
            File tempFile = new File(newAppDir);
            tempFile.delete();
        }
    }

    /**
     * Builds the repository path for a cluster. With property "c:/repo", application 5, cluster 12
     * and suffix "setup", it gives "c:/repo/app5/cluster12/setup" and returns
     * "/cygdrive/c/repo/app5/cluster12/setup". A null suffix omits the last segment. Requires dcm
     * to be set.
     */
    public String getClusterTargetDirectory(Cluster cluster, String dcmProperty, String suffix)
    {
        // Figure out the correct output directory
        String directoryName = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), dcmProperty, null);

        directoryName = directoryName + "/app" + cluster.getApplicationId() + "/cluster" + cluster.getId();

        if (suffix != null) directoryName = directoryName + "/" + suffix;

        return convertColonToCygdrive(directoryName);
    }

    /**
     * Builds "<property>/app<id>[/suffix]" without the /cygdrive conversion, so each caller
     * converts the result itself.
     */
    public String getApplicationTargetDirectory(Application application, String dcmProperty, String suffix)
    {
        // Figure out the correct output directory
        String directoryName = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), dcmProperty, null);

        directoryName = directoryName + "/app" + application.getId();

        if (suffix != null) directoryName = directoryName + "/" + suffix;

        return directoryName;
    }

    /**
     * Builds a Windows packager whether or not dcm is set, always with newUtilPath + "/Windows" as
     * its target utility path; the cluster argument is not read.
     */
    private ApplicationPackager loadApplicationPackager(String newUtilPath, String package_util_path, Cluster cluster)
    {
        ApplicationPackager appPackager = null;
        String target_util_path = null;

        if (dcm == null)
        {
            target_util_path = newUtilPath + "/Windows";
            appPackager = new ApplicationPackagerWindows(package_util_path, target_util_path);
        }
        else
        {
            target_util_path = newUtilPath + "/Windows";
            appPackager = new ApplicationPackagerWindows(package_util_path, target_util_path);
        }

        return appPackager;
    }

    /**
     * Resolves a relative name against the JVM working directory; absolute names are returned as
     * they are.
     */
    private String getFullPathName(String originalPathName)
    {
        return new File(originalPathName).getAbsolutePath();
    }

    /**
     * Reserves an empty local temp file and asks the repository workflow to overwrite it. It also
     * adds targetFileName and completionCommand to the caller's Properties. For example, temp file
     * c:\tmp\appfile1.tmp gives targetFileName /cygdrive/c/tmp/appfile1.tmp and the command
     * "hostname > /cygdrive/c/tmp/appfile1.tmp.complete". The method returns at once with the
     * native path; callers must call waitForCompletion on it before reading.
     */
    public String getFileFromRepository(Properties getFileParams, String tempPath, String tempPrefix, String tempSuffix) throws PackagerException
    {
        File outputfile = null;

        // Create an empty files and replace with the content from the database
        try
        {
            if (tempSuffix == null) tempSuffix = ".tmp";
            // File.createTempFile rejects prefixes shorter than three characters with
            // IllegalArgumentException, so every prefix passed in, including context directory
            // names, needs at least three characters.
            outputfile = File.createTempFile(tempPrefix, tempSuffix, new File(tempPath));
        }
        catch (IOException ex)
        {
            log.debug("getFileFromRepository: Cannot create TempFile: " + tempPath);
            throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
        }

        String outFileName = convertBackSlashToForward(outputfile.getPath());
        getFileParams.put("targetFileName", outFileName);
        log.debug("getFileFromRepository: targetFileName = " + getFileParams.get("targetFileName"));

        String completeCommand = "hostname > " + convertBackSlashToForward(getCompletionFileName(outFileName));
        getFileParams.put("completionCommand", completeCommand);
        log.debug("getFileFromRepository: completionCommand = " + getFileParams.get("completionCommand"));

        // Trigger the workflow to retrieve the file from the repository
        executeWorkflow(REPOSITORY_GET_FILE_ID, getFileParams);

        // return the path to the temporary file
        return outputfile.getPath();
    }

    /**
     * Pass-through to the suffix variant.
     */
    private String getClusterFileFromRepository(CommonUC dcm, Cluster cluster, String contextDirectory, String fileName, String targetHost, String targetDir,
            String suffix) throws PackagerException
    {

        return getClusterFileFromRepositorySuffix(dcm, cluster, contextDirectory, fileName, targetHost, targetDir, suffix);
    }

    /**
     * Normalises the suffix: null becomes "", "v2" becomes "/v2", and "/v2" is kept. With context
     * "app", suffix "v2" and file "AppPackage.zip", the source is "<cluster
     * dir>/app/v2/AppPackage.zip". The context directory is also the temp-file prefix. Returns
     * null when cluster or dcm is null.
     */
    private String getClusterFileFromRepositorySuffix(CommonUC dcm, Cluster cluster, String contextDirectory, String fileName, String targetHost,
            String targetDir, String suffix) throws PackagerException
    {

        if (suffix == null) suffix = "";
        else if (!suffix.startsWith("/")) suffix = "/" + suffix;

        String composedFileName;

        if (cluster != null && dcm != null)
        {
            Properties propInputs = new Properties();

            propInputs.put("repositoryHost", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_REPOSITORY_HOST, null));

            propInputs.put("repositorySourceFileName", getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR, contextDirectory) + suffix + "/"
                    + fileName);

            propInputs.put("targetHost", targetHost);

            log.debug("getClusterFileFromRepository: repositoryHost = " + propInputs.get("repositoryHost"));
            log.debug("getClusterFileFromRepository: repositorySourceFileName = " + propInputs.get("repositorySourceFileName"));
            log.debug("getClusterFileFromRepository: targetHost = " + propInputs.get("targetHost"));

            composedFileName = getFileFromRepository(propInputs, targetDir, contextDirectory, null);
        }
        else
        {
            composedFileName = null;
        }

        return composedFileName;
    }

    /**
     * Fetches a file from the application-level directory (no cluster segment) onto the
     * intermediate host, into the PACKAGE_TEMP_FILE_PATH directory with prefix "appfile". Returns
     * null when application or dcm is null.
     */
    private String getApplicationFileFromRepository(CommonUC dcm, Application application, String fileName) throws PackagerException
    {

        String composedFileName;

        if (application != null && dcm != null)
        {
            Properties propInputs = new Properties();

            propInputs.put("repositoryHost", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_REPOSITORY_HOST, null));

            propInputs.put("repositorySourceFileName", convertBackSlashToForward(getApplicationTargetDirectory(application, PACKAGE_REPOSITORY_DIR,
                    null))
                    + "/" + fileName);

            propInputs.put("targetHost", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_LOCAL_HOST, null));

            log.debug("getApplicationFileFromRepository: repositoryHost = " + propInputs.get("repositoryHost"));
            log.debug("getApplicationFileFromRepository: repositorySourceFileName = " + propInputs.get("repositorySourceFileName"));
            log.debug("getApplicationFileFromRepository: targetHost = " + propInputs.get("targetHost"));

            String tempPath = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_TEMP_FILE_PATH, null);

            composedFileName = getFileFromRepository(propInputs, tempPath, "appfile", null);
        }
        else
        {
            composedFileName = null;
        }

        return composedFileName;
    }

    /**
     * Creates a new proxy on every call and submits the workflow request with the given inputs,
     * passing null as the first argument. This method does not wait for the workflow to finish;
     * downloads track completion through marker files instead. DeploymentException is rewrapped as
     * PackagerException.
     */
    private void executeWorkflow(String workflowId, Properties propInputs) throws PackagerException
    {
        try
        {
            // Trigger the workflow with the given inputs
            IMessageTranslatorProxy messageTranslator = new MessageTranslatorProxy();

            messageTranslator.createDeploymentRequest(null, workflowId, propInputs);
        }
        catch (DeploymentException ex)
        {
            throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
        }
    }

    /**
     * The single rule for naming markers, shared by the command builders and waitForCompletion, so
     * that both sides agree on the file name.
     */
    private String getCompletionFileName(String originalName)
    {
        return originalName + ".complete";
    }

    /**
     * For example, "C:\tmp\a.xml" becomes "C:/tmp/a.xml" and then "/cygdrive/C/tmp/a.xml"; the
     * drive letter keeps its case.
     */
    private String convertBackSlashToForward(String originalName)
    {
        return convertColonToCygdrive(originalName.replace('\\', '/'));
    }

    private String convertColonToCygdrive(String originalName)
    {
        String outputName;

        // A drive prefix is recognised only when there is a colon at index 1 and the string is
        // longer than two characters, so "c:" alone and "/repo" are returned unchanged.
        if (originalName.length() > 2 && originalName.charAt(1) == ':')
            outputName = "/cygdrive/" + originalName.charAt(0) + originalName.substring(2);
        else
            outputName = originalName;

        return outputName;
    }

    /**
     * Replaces spaces only, so "Web Shop 1" becomes "Web_Shop_1"; tabs and other characters are
     * left as they are.
     */
    private String convertSpaceToUnderscore(String originalName)
    {
        char[] charBuffer = originalName.toCharArray();

        for (int charIndex = 0; charIndex < charBuffer.length; charIndex++)
        {
            if (charBuffer[charIndex] == ' ') charBuffer[charIndex] = '_';
        }

        return String.copyValueOf(charBuffer);
    }

    private void waitForCompletion(String originalFile, long timeOutMilliSeconds) throws TimeOutException
    {
        File completeFile = new File(getCompletionFileName(originalFile));
        long timeExpired = System.currentTimeMillis() + timeOutMilliSeconds;
        while (!completeFile.exists())
        {
            // If the comple-file has not been received by the time
            // the timeout expires throw a TimeOutException
            if (timeExpired < System.currentTimeMillis()) throw new TimeOutException("Time-out in fulfilling request after " + timeOutMilliSeconds
                    + " milli-seconds");

            try
            {
                Thread.sleep(CHECK_INTERVAL);
            }
            catch (InterruptedException interrupted)
            {
                // Restores the interrupt flag before reporting the interruption as a timeout, so
                // callers further up can still see it.
                Thread.currentThread().interrupt();
                throw new TimeOutException("Interrupted while waiting for " + completeFile.getPath());
            }
        }

        completeFile.delete();
    }

    /**
     * Pass-through with no suffix.
     */
    public String getFilesFromDirectory(int clusterId, String contextDirectory, String targetHost, String targetDir) throws PackagerException
    {
        return getFilesFromDirectorySuffix(clusterId, contextDirectory, targetHost, targetDir, null);
    }

    /**
     * Asks the repository to write a listing of the cluster's context directory and send it to
     * targetHost. Returns the expected local path without waiting. For example, targetDir
     * "c:/tmp", application 5, cluster 12, context "logs" and suffix "www" give
     * "c:/tmp/app5/cluster12/logs/www/.dirlist"; its marker is that path plus ".complete".
     */
    public String getFilesFromDirectorySuffix(int clusterId, String contextDirectory, String targetHost, String targetDir, String suffix)
            throws PackagerException
    {
        String targetFile = "";
        // Rejects ".." segments before any path or shell command is built from these names.
        checkNoParentSegment(contextDirectory);
        checkNoParentSegment(suffix);
        suffix = ( suffix != null && suffix != "") ? "/" + suffix : "";

        log.debug("Calling PackageBuilder::getFilesFromDirectory clusterId: " + clusterId + ", contextDirectory: " + contextDirectory);

        if (dcm != null)
        {
            Properties paramInput = new Properties();

            Cluster cluster = dcm.findCluster(clusterId);

            targetFile = targetDir + "/app" + cluster.getApplicationId() + "/cluster" + cluster.getId() + "/" + contextDirectory + suffix
                    + "/.dirlist";
            log.debug("getFilesFromDirectory: targetFile = " + targetFile);

            // sourceDir and the listingDir below are computed identically, so the listing is
            // written into the directory it describes.
            String sourceDir = getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR, contextDirectory + suffix);

            paramInput.put("repositoryHost", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_REPOSITORY_HOST, null));
            log.debug("getFilesFromDirectory: repositoryHost = " + paramInput.get("repositoryHost"));

            paramInput.put("repositoryDirectory", sourceDir);
            log.debug("getFilesFromDirectory: repositoryDirectory = " + paramInput.get("repositoryDirectory"));

            paramInput.put("dirListingPathName", sourceDir + "/.dirlist");
            log.debug("getFilesFromDirectory: dirListingPathName = " + paramInput.get("dirListingPathName"));

            paramInput.put("destinationHost", targetHost);
            log.debug("getFilesFromDirectory: destinationHost = " + paramInput.get("destinationHost"));

            // Convert to Forward Slash
            String forwardSlashOutputName = convertBackSlashToForward(targetFile);
            paramInput.put("destinationFilePathName", forwardSlashOutputName);
            log.debug("getFilesFromDirectory: destinationFilePathName = " + paramInput.get("destinationFilePathName"));

            String listingDir = getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR, contextDirectory + suffix);
            String listingFile = listingDir + "/.dirlist";
            // Both paths are single-quoted through shellQuote, so spaces and quotes in directory
            // names reach the shell as one argument.
            paramInput.put("commandListDirectoryToFile", "ls -l " + shellQuote(listingDir) + " | sed -e 's/\\\\t/ /g' > " + shellQuote(listingFile));
            log.debug("getFilesFromDirectory: commandListDirectoryToFile = " + paramInput.get("commandListDirectoryToFile"));

            paramInput.put("commandRemoveDirectoryFile", "rm " + shellQuote(listingFile));
            log.debug("getFilesFromDirectory: commandRemoveDirectoryFile = " + paramInput.get("commandRemoveDirectoryFile"));

            String completeCommand = "hostname > " + convertBackSlashToForward(getCompletionFileName(targetFile));
            paramInput.put("commandDownloadCompletion", completeCommand);
            log.debug("getFilesFromDirectory: commandDownloadCompletion = " + paramInput.get("commandDownloadCompletion"));

            // Trigger the workflow to retrieve the directory listing
            executeWorkflow(REPOSITORY_DIRLIST_FILE_ID, paramInput);
        }
        else
        {
            throw new IllegalStateException("DCM object not setup to retrieve the packager information.");
        }

        return targetFile;
    }

    /**
     * Pass-through with no suffix.
     */
    public byte[] getFileContent(int clusterId, String contextDirectory, String fileName, long timeOutMilliSeconds, String targetHost, String targetDir)
            throws PackagerException, TimeOutException
    {
        return getFileContentSuffix(clusterId, contextDirectory, fileName, timeOutMilliSeconds, targetHost, targetDir, null);
    }

    /**
     * Downloads one cluster file and returns its bytes. The order is: validate names, look up the
     * cluster, default the timeout, request the download, wait for the marker, read the file, then
     * delete the local copy. Throws TimeOutException if the marker does not appear in time, and
     * IllegalStateException without dcm.
     */
    public byte[] getFileContentSuffix(int clusterId, String contextDirectory, String fileName, long timeOutMilliSeconds, String targetHost,
            String targetDir, String suffix) throws PackagerException, TimeOutException
    {
        checkNoParentSegment(contextDirectory);
        checkNoParentSegment(fileName);
        checkNoParentSegment(suffix);

        if (dcm != null)
        {
            Cluster cluster = dcm.findCluster(clusterId);

            // -1 means "use the default", so -1 becomes 300000 ms.
            if (timeOutMilliSeconds == -1) timeOutMilliSeconds = GETZIP_TIMEOUT;

            String retrievedFilePath = getClusterFileFromRepository(dcm, cluster, contextDirectory, fileName, targetHost, targetDir, suffix);

            waitForCompletion(retrievedFilePath, timeOutMilliSeconds);

            FileInputStream inputStream = null;
            File targetFile = null;

            try
            {
                targetFile = new File(retrievedFilePath);
                // The buffer is sized from the file length after the marker appears.
                byte[] fileContent = new byte[(int) targetFile.length()];

                inputStream = new FileInputStream(targetFile);

                inputStream.read(fileContent);

                return fileContent;
            }
            catch (IOException ex)
            {
                throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
            }
            finally
            {
                if (inputStream != null) try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                    log.debug("Ignored IOException");
                }

                // Runs in finally, so the local copy is removed whether the read succeeds or
                // fails.
                targetFile.delete();
            }
        }
        else
        {
            throw new IllegalStateException("DCM object not setup to retrieve file content.");
        }
    }

    /**
     * Pass-through with no suffix.
     */
    public boolean deleteFileFromRepository(int clusterId, String contextDirectory, String fileName) throws PackagerException
    {
        return deleteFileFromRepositorySuffix(clusterId, contextDirectory, fileName, null);
    }

    /**
     * Asks the repository workflow to delete one file, for example rm
     * '/cygdrive/c/repo/app5/cluster12/app/old.zip'. Returns true in every case, including when
     * dcm or the cluster is missing and nothing is sent, and it does not wait for the deletion.
     */
    public boolean deleteFileFromRepositorySuffix(int clusterId, String contextDirectory, String fileName, String suffix) throws PackagerException
    {
        log.debug("Calling PackageBuilder::deleteFileFromRepository" + "clusterId: " + clusterId + ", contextDirectory: " + contextDirectory + ", fileName: "
                + fileName);

        checkNoParentSegment(contextDirectory);
        checkNoParentSegment(fileName);
        checkNoParentSegment(suffix);

        suffix = ( suffix != null && suffix != "") ? "/" + suffix : "";
        
        if (dcm != null)
        {
            Cluster cluster = dcm.findCluster(clusterId);

            if (cluster != null)
            {
                Properties propInputs = new Properties();

                propInputs.put("repositoryHost", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_REPOSITORY_HOST, null));

                String removeCommand = "rm " + shellQuote(getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR, contextDirectory + suffix) + "/" + fileName);

                propInputs.put("removeCommand", removeCommand);

                executeWorkflow(REPOSITORY_DEL_FILE_ID, propInputs);
            }
        }

        return true;
    }

    /**
     * Sends a put request that copies sourcePathName from the intermediate host to
     * destinationDirectory/destinationFileName on the repository host. It also passes a mkdir -p
     * command so the workflow can create the destination directory. Requires dcm to be set; it
     * does not wait for the copy.
     */
    private void uploadGenericFile(String sourcePathName, String destinationDirectory, String destinationFileName) throws PackagerException
    {
        Properties propInputs = new Properties();

        propInputs.put("repositoryHost", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_REPOSITORY_HOST, null));

        propInputs.put("sourceHost", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_LOCAL_HOST, null));

        propInputs.put("sourceFilePathName", sourcePathName);

        propInputs.put("repositoryDestination", destinationDirectory);

        propInputs.put("repositoryFileName", destinationDirectory + "/" + destinationFileName);

        propInputs.put("commandCreateDestination", "mkdir -p " + shellQuote(destinationDirectory));

        executeWorkflow(REPOSITORY_PUT_FILE_ID, propInputs);
    }

    /**
     * Writes the bytes to a local temp file named with the context directory as prefix and
     * ".upload" as suffix, then requests its upload to the cluster's context directory. Returns
     * true even when dcm or the cluster is missing and nothing happens. The temp file is not
     * deleted here.
     */
    public boolean uploadFile(int clusterId, String contextDirectory, String fileName, byte[] fileContent) throws PackagerException
    {
        log.debug("Calling PackageBuilder::uploadFile" + "clusterId: " + clusterId + ", contextDirectory: " + contextDirectory + ", fileName: " + fileName);

        checkNoParentSegment(contextDirectory);
        checkNoParentSegment(fileName);

        if (dcm != null)
        {
            Cluster cluster = dcm.findCluster(clusterId);

            if (cluster != null)
            {
                String tempPath = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_TEMP_FILE_PATH, null);

                File tempFile = null;
                FileOutputStream outputStream = null;

                try
                {
                    tempFile = File.createTempFile(contextDirectory, ".upload", new File(tempPath));

                    outputStream = new FileOutputStream(tempFile);

                    outputStream.write(fileContent);
                }
                catch (IOException ex)
                {
                    throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
                }
                finally
                {
                    if (outputStream != null) try
                    {
                        outputStream.close();
                    }
                    catch (IOException ignored)
                    {
                        log.debug("Ignored IOException");
                    }
                }

                String uploadToDir = getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR, contextDirectory);

                uploadGenericFile(convertBackSlashToForward(tempFile.getPath()), uploadToDir, fileName);
            }
        }

        return true;
    }

    /**
     * Downloads the application's config file, waits up to five minutes for it, then returns its
     * text. Each line is rejoined with "\r\n", so "a\nb" becomes "a\r\nb\r\n". The local copy is
     * deleted only after a successful read.
     */
    public String getApplicationConfigDOM(int applicationId) throws PackagerException, TimeOutException
    {
        log.debug("Calling getApplicationConfigDOM::uploadFile" + "appId: " + applicationId);

        if (dcm != null)
        {
            Application app = dcm.findApplication(applicationId);

            String localFile = getApplicationFileFromRepository(dcm, app, PackageBuilder.CONFIG_FILE);

            waitForCompletion(localFile, GETZIP_TIMEOUT);

            String outputContent = "";
            String lineContent = null;

            try
            {
                File appFile = new File(localFile);
                BufferedReader breader = new BufferedReader(new FileReader(appFile));
                for (lineContent = breader.readLine(); lineContent != null; lineContent = breader.readLine())
                {
                    outputContent = outputContent + lineContent + "\r\n";
                }

                breader.close();
                appFile.delete();
            }
            catch (IOException ex)
            {
                throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
            }

            return outputContent;
        }
        else
        {
            throw new IllegalStateException("DCM object not setup to retrieve file content.");
        }

    }

    /**
     * Writes the given document to a temp file, echoes it to standard output, and requests its
     * upload as "<repo dir>/app<id>/appconfig.xml" in /cygdrive form. It returns without waiting
     * for the upload.
     */
    public void setApplicationConfigDOM(int applicationId, String updatedDoc) throws PackagerException
    {
        log.debug("Calling setApplicationConfigDOM::uploadFile" + "appId: " + applicationId);

        if (dcm != null)
        {
            Application app = dcm.findApplication(applicationId);

            String tempPath = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_TEMP_FILE_PATH, null);

            File tempFile = null;

            try
            {
                tempFile = File.createTempFile("appconfig", ".upload", new File(tempPath));
            }
            catch (IOException ex)
            {
                throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
            }

            FileWriter fwriter = null;

            try
            {
                fwriter = new FileWriter(tempFile);
                fwriter.write(updatedDoc);
                System.out.println(updatedDoc);
            }
            catch (IOException ex)
            {
                throw new PackagerException(ErrorCode.unexpectedKanahaException, ex.getMessage(), ex);
            }
            finally
            {
                if (fwriter != null) try
                {
                    fwriter.close();
                }
                catch (IOException ignored)
                {
                    log.debug("Ignored IOException");
                }
            }

            uploadGenericFile(convertBackSlashToForward(tempFile.getPath()), convertColonToCygdrive(getApplicationTargetDirectory(app, PACKAGE_REPOSITORY_DIR,
                    null)), CONFIG_FILE);
        }
        else
        {
            throw new IllegalStateException("DCM object not setup to retrieve file content.");
        }
    }

    /**
     * Submits the refresh-log workflow with the application and cluster ids as decimal strings;
     * does nothing when dcm is null.
     */
    public void refreshLogDirectories(int clusterId) throws PackagerException
    {
        if (dcm != null)
        {

            Cluster cluster = dcm.findCluster(clusterId);
            int appId = cluster.getApplicationId();

            Properties refreshLogProps = new Properties();

            refreshLogProps.put("Application ID", String.valueOf(appId));

            refreshLogProps.put("Cluster ID", String.valueOf(clusterId));

            executeWorkflow(REPOSITORY_REFRESH_LOG_DIR, refreshLogProps);
        }
    }

    /**
     * Submits a recursive delete of the cluster's log directory for one vhost. For example, vhost
     * "www" gives rm -r '/cygdrive/c/repo/app5/cluster12/logs/www'. vhost is checked for ".."
     * before the command is built; nothing is sent when dcm is null.
     */
    public void removeLogDirectory(int clusterId, String vhost) throws PackagerException
    {
        if (dcm != null)
        {

            Cluster cluster = dcm.findCluster(clusterId);

            Properties removeLogProps = new Properties();

            checkNoParentSegment(vhost);

            String rmCommand = "rm -r " + shellQuote(getClusterTargetDirectory(cluster, PACKAGE_REPOSITORY_DIR, "logs/" + vhost));

            log.debug("Remove command: " + rmCommand);

            removeLogProps.put("Repository Host", dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.DEPLOYMENT_ENGINE.getId(), PACKAGE_REPOSITORY_HOST, null));

            removeLogProps.put("Remove Directory Command", rmCommand);

            executeWorkflow(REPOSITORY_REMOVE_LOG_DIR, removeLogProps);
        }
    }

    /**
     * Returns the constant 1 without touching dcm or any remote host.
     */
    public int testConnection()
    {
        return 1;
    }

    /**
     * Wraps the value in single quotes and writes each embedded quote as '\'' , so it's becomes
     * 'it'\''s' and the shell sees it as one literal argument.
     */
    private static String shellQuote(String value)
    {
        StringBuffer quoted = new StringBuffer("'");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\'') quoted.append("'\\''");
            else quoted.append(c);
        }
        return quoted.append('\'').toString();
    }

    /**
     * Splits on both "/" and "\" and rejects any segment that is exactly "..", so "a/../b" and
     * "a\..\b" throw, while "a..b" and "..." pass. Null passes, because null suffixes are allowed.
     */
    private static void checkNoParentSegment(String name)
    {
        if (name == null) return;
        String[] parts = name.replace('\\', '/').split("/");
        for (int i = 0; i < parts.length; i++)
        {
            if ("..".equals(parts[i])) throw new IllegalArgumentException("Invalid path name: " + name);
        }
    }

    /**
     * Container hook that supplies the DCM service; it must run before any method that needs dcm.
     */
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        dcm = (CommonUC) serviceManager.lookup(CommonUC.class.getName());
    }

    /**
     * Mutable string holder that lets the helpers hand several values back to setupApplication by
     * updating the caller's references.
     */
    private class StringReference
    {
        private String referenceString;

        public StringReference(String newReference)
        {
            setReferenceString(newReference);
        }

        public String getReferenceString()
        {
            return referenceString;
        }

        public void setReferenceString(String referenceString)
        {
            this.referenceString = referenceString;
        }
    }

}

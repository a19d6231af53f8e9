/*
 * Runs a PackageBuilder serviced through Avalon with a model read from a properties file, as a
 * host would. It exercises upload, download, listing, delete, log removal, application config and
 * setupApplication for cluster 2. The model is the shipped dcm.properties with the deployment
 * engine's util, script, temp and repository paths appended, so that they point into the test's
 * temporary folder. The tests expect cluster 2's files under repository/app1/cluster2, which
 * inRepository builds. Several tests check that ".." segments throw IllegalArgumentException and
 * leave nothing written outside.
 */
package com.quasavio.kanaha.packager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.PropertiesCommonUC;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.avalon.framework.service.DefaultServiceManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The service as the host example joins it: a PackageBuilder serviced with the model stand-in. */
public class PackageBuilderServiceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repository;

    private String temp;

    private String utilPath;

    private CommonUC dcm;

    private PackageBuilder builder;

    private PackageBuilder serviced(String repositoryDir) throws Exception
    {
        File model = tmp.newFile();
        // The shipped sample model, its folders moved into this test's temporary folder
        Files.writeString(model.toPath(), Files.readString(new File(PackageBuilderCommandLineTest.BASEDIR, "stubs/dcm.properties").toPath())
                + "\nproperty.0.1.PackageUtilPath=" + utilPath + "\nproperty.0.1.PackageScriptPath=" + PackageBuilderCommandLineTest.BASEDIR + "/util"
                + "\nproperty.0.1.PackageTempFilePath=" + temp + "\nproperty.0.1.PackageRepositoryDir=" + repositoryDir + "\n");
        // Properties.load lets later lines win, so the appended folder settings replace any same
        // keys in the shipped file. The prefix property.0.1 is object 0, the installation, and
        // component 1, the deployment engine.
        dcm = new PropertiesCommonUC(model.getPath());
        DefaultServiceManager manager = new DefaultServiceManager();
        manager.put(CommonUC.class.getName(), dcm);
        PackageBuilder serviced = new PackageBuilder();
        // service must run before any operation, so the model is registered first and the manager
        // already holds it when handed over.
        serviced.service(manager);
        return serviced;
    }

    @Before
    public void setUp() throws Exception
    {
        repository = tmp.newFolder("repository");
        temp = tmp.newFolder("temp").getPath();
        utilPath = PackageBuilderCommandLineTest.utilFolder(tmp);
        // Each test starts from a fresh builder whose repository is an empty folder.
        builder = serviced(repository.getPath());
    }

    private File inRepository(String path)
    {
        // Cluster 2 is expected to belong to application 1, so its files sit under app1/cluster2.
        return new File(repository, "app1/cluster2/" + path);
    }

    @Test
    public void uploadedFileComesBackFromTheRepository() throws Exception
    {
        // The content includes a zero byte and 0xff, so the round trip must keep raw bytes and not
        // treat them as text.
        byte[] content = { 'P', 'K', 0, 1, (byte) 0xff };
        builder.uploadFile(2, "app", "AppPackage.zip", content);
        // Lists this process's open descriptors through Linux /proc and expects none to point into
        // the temp folder, so the upload must close its temporary file.
        for (File descriptor : new File("/proc/self/fd").listFiles())
            assertFalse("left open", descriptor.getCanonicalPath().startsWith(temp));
        assertArrayEquals(content, builder.getFileContent(2, "app", "AppPackage.zip", -1, "localhost", temp));
    }

    @Test
    public void directoryListingNamesAnUploadedFile() throws Exception
    {
        builder.uploadFile(2, "setup", "notes.txt", "n".getBytes());
        String listing = builder.getFilesFromDirectory(2, "setup", "localhost", temp);
        // getFilesFromDirectory returns the path of a file that holds the listing, not the listing
        // itself.
        assertTrue(Files.readString(new File(listing).toPath()).contains("notes.txt"));
    }

    @Test
    public void uploadContentAndListingRejectParentSegments() throws Exception
    {
        builder.uploadFile(2, "setup", "notes.txt", "n".getBytes());
        // Puts a ".." segment in a different argument of an upload, a download and a listing; each
        // call must throw IllegalArgumentException.
        Callable<?>[] calls = { () -> builder.uploadFile(2, "setup", "../escaped.txt", "x".getBytes()),
                () -> builder.getFileContent(2, "app", "../setup/notes.txt", -1, "localhost", temp),
                () -> builder.getFilesFromDirectory(2, "..", "localhost", temp) };
        for (Callable<?> call : calls)
        {
            try
            {
                call.call();
                fail("a parent segment was accepted");
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        // "../escaped.txt" under setup would land in the cluster folder, so its absence shows that
        // the refused upload wrote nothing.
        assertFalse(inRepository("escaped.txt").exists());
    }

    @Test
    public void deleteRemovesTheFileAndRejectsParentSegments() throws Exception
    {
        builder.uploadFile(2, "setup", "notes.txt", "n".getBytes());
        builder.deleteFileFromRepository(2, "setup", "notes.txt");
        assertFalse(inRepository("setup/notes.txt").exists());
        try
        {
            // ".." as the last segment of the directory argument must be refused too, not only a
            // leading one.
            builder.deleteFileFromRepository(2, "setup/..", "app.zip");
            fail("a parent segment was accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void applicationConfigComesBack() throws Exception
    {
        builder.setApplicationConfigDOM(1, "<appconfig>\n<machine/>\n</appconfig>");
        // The stored config is expected back with CRLF line ends and a final line end added.
        assertEquals("<appconfig>\r\n<machine/>\r\n</appconfig>\r\n", builder.getApplicationConfigDOM(1));
    }

    @Test
    public void setupApplicationUploadsScriptsAndPackageAndStoresTheSiteName() throws Exception
    {
        // Stores the sample XML as application 1's config. The setupApplication call below, given
        // only a cluster id, relies on this.
        builder.setApplicationConfigDOM(1, Files.readString(new File(PackageBuilderCommandLineTest.SAMPLE_XML).toPath()));
        File zip = new File(tmp.getRoot(), "AppPackage.zip");
        // -j stores appconfig.xml without its folder, so it sits at the top of the uploaded
        // package.
        PackageBuilderCommandLineTest.run("zip", "-q", "-j", zip.getPath(), PackageBuilderCommandLineTest.SAMPLE_XML);
        builder.uploadFile(2, "app", "AppPackage.zip", Files.readAllBytes(zip.toPath()));

        // With every path argument null and cluster id 2, the test expects the builder to take its
        // inputs from the model, application 1's config and the uploaded AppPackage.zip.
        builder.setupApplication(null, null, null, null, null, null, null, 2);

        for (String name : new String[] { "Web_Shop-setup.vbs", "Web_Shop-stopsite.vbs", "Web_Shop-unsetup.vbs" })
            assertTrue(name, inRepository("setup/" + name).length() > 0);
        String listing = PackageBuilderCommandLineTest.run("unzip", "-l", inRepository("setup/Web_Shop-package.exe").getPath());
        // The leading 0 is unzip's exit status, so the package must be a readable archive as well
        // as contain the config.
        assertTrue(listing, listing.startsWith("0\n") && listing.contains("appconfig.xml"));
        // The site name and certificate file from the XML are expected to be written to the model
        // under cluster 2 and the deployment engine component.
        assertEquals("Shop", dcm.getProperty(2, KanahaComponent.DEPLOYMENT_ENGINE.getId(), "IISSiteName", null));
        assertEquals("shop.cer", dcm.getProperty(2, KanahaComponent.DEPLOYMENT_ENGINE.getId(), "CertificateSourceFileName", null));
    }

    @Test
    public void removeLogDirectoryRemovesTheHostsLogsAndRejectsParentSegments() throws Exception
    {
        assertTrue(inRepository("logs/web1").mkdirs());
        // Removes that host's folder under logs; ".." must be refused, so no folder above logs can
        // be removed.
        builder.removeLogDirectory(2, "web1");
        assertFalse(inRepository("logs/web1").exists());
        try
        {
            builder.removeLogDirectory(2, "..");
            fail("a parent segment was accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    /**
     * A missing repository file is expected to surface as PackagerException.
     */
    @Test(expected = PackagerException.class)
    public void missingFileFailsWithPackagerException() throws Exception
    {
        builder.getFileContent(2, "setup", "missing.vbs", -1, "localhost", temp);
    }

    @Test
    public void windowsRepositoryFolderBecomesACygwinPath() throws Exception
    {
        PackageBuilder windows = serviced("c:/kanaha/repository");
        // A Windows drive path is expected as /cygdrive/c/… with its remaining folders unchanged,
        // followed by app1/cluster2/setup.
        assertEquals("/cygdrive/c/kanaha/repository/app1/cluster2/setup", windows.getClusterTargetDirectory(dcm.findCluster(2), "PackageRepositoryDir", "setup"));
    }
}

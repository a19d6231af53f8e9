/*
 * Drives PackageBuilder outside a host: once as a separate JVM, to check the usage text and exit
 * status, and otherwise through setupApplication with explicit paths and -1 as the last argument.
 * Each test gets a temporary folder with util/Windows holding unzipsfx copied from /usr/bin, and
 * an app folder holding one index.html. Results are checked with the zip and unzip tools, so these
 * programs must be installed. BASEDIR, SAMPLE_XML, utilFolder and run are shared with the other
 * packager tests.
 */
package com.quasavio.kanaha.packager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageBuilderCommandLineTest
{
    /**
     * The basedir system property gives the project root when it is set; otherwise the parent of
     * the working directory is used.
     */
    static final String BASEDIR = System.getProperty("basedir", "..");

    static final String SAMPLE_XML = new File(BASEDIR, "stubs/appconfig.xml").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String utilPath;

    private File appDir;

    /** A util folder holding Debian's unzipsfx as Windows/unzipsfx.exe. */
    static String utilFolder(TemporaryFolder tmp) throws Exception
    {
        File windows = tmp.newFolder("util", "Windows");
        // Files.copy throws if /usr/bin/unzipsfx is absent, so every test using this setup needs
        // that program.
        Files.copy(new File("/usr/bin/unzipsfx").toPath(), new File(windows, "unzipsfx.exe").toPath());
        // Returns the util folder, the parent of Windows, which is the form the builder's util
        // path argument takes.
        return windows.getParent();
    }

    @Before
    public void setUp() throws Exception
    {
        utilPath = utilFolder(tmp);
        appDir = tmp.newFolder("app");
        Files.writeString(new File(appDir, "index.html").toPath(), "<html/>");
    }

    static String run(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The result is the exit status, a newline, then stdout and stderr merged. Example: a
        // process ending with exit(-1) reports 255, because exit codes are taken modulo 256.
        return process.waitFor() + "\n" + output;
    }

    private File build(String appPath, String siteName) throws Exception
    {
        String prefix = new File(tmp.getRoot(), "shop").getPath();
        // Both prefixes are <tmp>/shop, so the scripts and package are written as shop-*.vbs and
        // shop.exe or shop-package.exe in the temporary root, which is returned.
        new PackageBuilder().setupApplication(SAMPLE_XML, prefix, prefix, appPath, siteName, utilPath, BASEDIR + "/util", -1);
        return tmp.getRoot();
    }

    @Test
    public void missingOptionPrintsUsageAndExitsWithMinusOne() throws Exception
    {
        String result = run(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                PackageBuilder.class.getName(), "-XmlFile=" + SAMPLE_XML, "-PackageName=shop");
        // -VbsPrefix is left out, so the builder is expected to print its usage and exit with -1,
        // which the shell reports as 255.
        assertTrue(result, result.startsWith("255\n"));
        assertTrue(result, result.contains("-VbsPrefix=<vbs_file_prefix>"));
    }

    @Test
    public void folderGivesScriptsAndSelfExtractingPackage() throws Exception
    {
        File out = build(appDir.getPath(), null);
        for (String script : new String[] { "shop-setup.vbs", "shop-stopsite.vbs", "shop-unsetup.vbs" })
            assertTrue(script, new File(out, script).length() > 0);
        // unzip can list the .exe because an unzipsfx stub is an executable followed by ordinary
        // zip data.
        String listing = run("unzip", "-l", new File(out, "shop.exe").getPath());
        assertTrue(listing, listing.contains("app/index.html"));
        // With a folder as input, the intermediate shop.zip is expected to be gone once the exe is
        // made.
        assertFalse(new File(out, "shop.zip").exists());
    }

    @Test
    public void withoutAppDirTheInstallationPathIsPacked() throws Exception
    {
        File xml = tmp.newFile("local.xml");
        // Rewrites the sample XML so that its installation path points at the app folder; with a
        // null app path the packer then takes the files from there.
        Files.writeString(xml.toPath(), Files.readString(new File(SAMPLE_XML).toPath()).replace("C:\\Inetpub\\shop\"", appDir.getPath() + "\""));
        String prefix = new File(tmp.getRoot(), "shop").getPath();
        new PackageBuilder().setupApplication(xml.getPath(), prefix, prefix, null, null, utilPath, BASEDIR + "/util", -1);
        assertTrue(run("unzip", "-l", prefix + ".exe").contains("app/index.html"));
    }

    @Test
    public void missingStubKeepsTheZip() throws Exception
    {
        // With the stub deleted, the packager is expected to leave shop.zip and write no exe.
        assertTrue(new File(utilPath, "Windows/unzipsfx.exe").delete());
        File out = build(appDir.getPath(), null);
        assertTrue(new File(out, "shop.zip").exists());
        assertFalse(new File(out, "shop.exe").exists());
    }

    @Test
    public void zipGivesPackageAndKeepsTheZip() throws Exception
    {
        File zip = new File(tmp.getRoot(), "app.zip");
        // The zip is made from the app folder's absolute path, so its entries keep that path; the
        // check below therefore looks only for index.html.
        run("zip", "-q", "-r", zip.getPath(), appDir.getPath());
        File out = build(zip.getPath(), null);
        assertTrue(run("unzip", "-l", new File(out, "shop-package.exe").getPath()).contains("index.html"));
        // A zip given as the application input must still exist after packaging.
        assertTrue(zip.exists());
    }

    @Test
    public void packageIsFinishedWhenPackagingReturns() throws Exception
    {
        File zip = new File(tmp.getRoot(), "app.zip");
        run("zip", "-q", "-r", zip.getPath(), appDir.getPath());
        File exe = new File(build(zip.getPath(), null), "shop-package.exe");
        byte[] returned = Files.readAllBytes(exe.toPath());
        // Reads again after a pause: if writing went on after setupApplication returned, the two
        // reads would differ.
        Thread.sleep(500);
        assertArrayEquals(Files.readAllBytes(exe.toPath()), returned);
    }

    @Test
    public void siteNamePicksThatSite() throws Exception
    {
        File out = build(appDir.getPath(), "Admin");
        String stop = Files.readString(new File(out, "shop-stopsite.vbs").toPath());
        // The stop-site script is expected to hold the chosen site name inside an LCase
        // comparison.
        assertTrue(stop, stop.contains("LCase(\"Admin\")"));
    }

    @Test
    public void siteNameMissingFromTheXmlFails() throws Exception
    {
        try
        {
            build(appDir.getPath(), "Nowhere");
            fail("a site the XML lacks was accepted");
        }
        catch (IllegalArgumentException expected)
        {
            // The error must name the site that the XML lacks.
            assertTrue(expected.getMessage().contains("Nowhere"));
        }
    }
}

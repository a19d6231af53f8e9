/*
 * Tests the generator of IIS setup, unsetup and stop-site VBScript files by running it on the
 * shared sample XML and checking fragments of the written text. Each generate call returns
 * properties whose OUTPUT_FILEPATH entry names the written script, and script() reads that file
 * back. Outputs go to a temporary folder that is made new for each test.
 */
package com.quasavio.kanaha.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IisScriptGeneratorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Templates are read from util/Windows under BASEDIR. The first two tests share this
     * generator, and the third builds its own on a template it writes.
     */
    private final IisScriptGenerator generator = new IisScriptGenerator(PackageBuilderCommandLineTest.BASEDIR + "/util/Windows", "C:\\utils");

    private String output(String name)
    {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static String script(Properties generated) throws Exception
    {
        return Files.readString(new File(generated.getProperty(IisScriptGenerator.OUTPUT_FILEPATH)).toPath());
    }

    @Test
    public void setupScriptHoldsSiteDsnAndCertificateCode() throws Exception
    {
        String script = script(generator.generateSetupVbs(PackageBuilderCommandLineTest.SAMPLE_XML, null, output("setup.vbs")));
        assertTrue(script, script.contains("newSite.ServerBindings = Array(\":8080:shop.example.com\")"));
        // The expected fragments include CRLF line ends, so a change to the line endings of
        // templates or output breaks these checks.
        assertTrue(script, script.contains("    newSite.MaxConnections = 1000\r\n"));
        assertTrue(script, script.contains("    newSite.Put \"ServerAutoStart\", True\r\n"));
        assertTrue(script, script.contains("WshShell.RegWrite \"HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\ShopDB\\Server\", \"dbhost\", \"REG_SZ\""));
        assertTrue(script, script.contains("WshShell.RegWrite \"HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\ShopDB\\Options\\QueryTimeout\", 30, \"REG_DWORD\""));
        assertTrue(script, script.contains("ConnectTo\\dbhost\", \"DBMSSOCN,dbhost,1433\", \"REG_SZ\""));
        assertTrue(script, script.contains("WshShell.Exec(\"AddCert -cer=C:\\cygwin\\tmp\\shop.cer -storesys=hklm -silent=yes -addsite=Shop\")"));
        assertTrue(script, script.contains("newRoot.Create(\"IIsWebVirtualDir\", \"images\")"));
        // Checked after generating: the test expects the generator to hold the sample site's
        // installation path once the setup script is written.
        assertEquals("C:\\Inetpub\\shop", generator.getInstallationPath());
    }

    @Test
    public void unsetupScriptRemovesDsnCertificateAndFolders() throws Exception
    {
        String script = script(generator.generateUnsetupVbs(PackageBuilderCommandLineTest.SAMPLE_XML, null, output("unsetup.vbs")));
        assertTrue(script, script.contains("WshShell.RegDelete \"HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\ShopDB\\Options\\\""));
        assertTrue(script, script.contains("WshShell.RegDelete \"HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\ODBC Data Sources\\ShopDB\""));
        assertTrue(script, script.contains("DelCert -storesys=hklm -silent=yes -sitename=Shop"));
        assertTrue(script, script.contains("fso.DeleteFolder \"C:\\Inetpub\\shop\""));
        assertTrue(script, script.contains("fso.DeleteFolder \"C:\\Inetpub\\shop-images\""));
    }

    @Test
    public void keywordAcrossTheReadBufferIsReplaced() throws Exception
    {
        // 250 filler characters push the keywords away from the file's start so that, as the test
        // name states, a keyword falls across the read buffer. The expected text has ~sitename~
        // replaced by the site name argument and ~compname~ by localhost.
        String before = "x".repeat(250);
        Files.writeString(new File(tmp.getRoot(), "iisstopsite.srp").toPath(), before + "[~sitename~]~compname~.");
        // The template folder is the temporary root, so the stop-site template read is the
        // iisstopsite.srp written just above.
        IisScriptGenerator own = new IisScriptGenerator(tmp.getRoot().getPath(), "C:\\utils");
        assertEquals(before + "[Admin]localhost.", script(own.generateStopsiteVbs(PackageBuilderCommandLineTest.SAMPLE_XML, "Admin", output("stop.vbs"))));
    }
}

/*
 * Turns an XML machine description into a VBScript file by copying a template and replacing each
 * ~keyword~ in it with generated script text. generateVbs parses the XML, finds the machine, the
 * web cluster, the chosen site and its virtual directories, and stores them in instance fields.
 * generateScript then streams the template and passes each keyword to a replacer held in
 * keyword_hash. Each replacer reads those fields and writes VBScript for IIS objects, ODBC
 * registry keys, certificates or folder removal. The fields must therefore be filled before
 * generateScript runs, and one instance keeps them from call to call.
 */
package com.quasavio.kanaha.packager;

import com.quasavio.kanaha.util.PathHelper;
import com.quasavio.kanaha.util.XmlSetting;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class IisScriptGenerator {
    public static final String IBM_COPYRIGHT = 
        "Licensed Materials - Property of IBM\n" 
        + "5724-F75\n" 
        + "(C) Copyright IBM Corp.  2003\n" 
        + "All Rights Reserved\n" 
        + "US Government Users Restricted Rights -" 
        + "Use, duplication or \n" 
        + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
        
    private static Logger log = Logger.getLogger(IisScriptGenerator.class.getName());

	/**
	 * Keywords are not bounded by this size; one that crosses the end of a read is carried into
	 * the next read by generateScript.
	 */
	private static final int BUFFER_SIZE = 256;
	/**
	 * The generated VBScript always uses CRLF line endings, whatever the platform the generator
	 * runs on.
	 */
	private static final String crlf = "\r\n";
    
    /**
     * Set by generateVbs before the template is processed, and read by the keyword replacers while
     * generateScript runs.
     */
    String macname = null;
    /**
     * Holds the name of the last site findSiteElement examined, so after a failed search it is the
     * last site in the cluster.
     */
    public String macsitename = null;
    String vdir_name = null;
    String site_binding = null;
    
    /**
     * The nested virtual_dir inside the site's root virtual_dir, or null when there is none; the
     * vdirops and removedirs replacers both accept null.
     */
    Element vdir_element = null;
    Element dsns_element = null;
    Element site_element = null;
    Element site_root = null;
    /**
     * Value of the first attribute named Path on the root virtual directory; it is only assigned
     * when such an attribute is found.
     */
    String installation_path = null;
    
    String template_directory = null;
    /**
     * Maps a keyword name, without its tildes, to the KeywordReplacerBase that writes its text.
     */
    HashMap keyword_hash = null;
    
    /**
     * Certificate file name from the web cluster's certificate attribute; findSiteElement assigns
     * it only when it finds that attribute, so an earlier value otherwise stays.
     */
    String cerFile = null;
    String pfxPassword = "kanaha";
    
    String thinkUtilsPath = null;
    public static final String OUTPUT_FILEPATH = "OutputFilePath";
    public static final String CERTIFICATE_NAME = "CertificateName";
    
    /**
     * setupReplacements must run here so that keyword_hash is filled before any generate call
     * reaches generateScript.
     */
    public IisScriptGenerator(String newTemplateDirectory, String thinkUtilsPath) {
        template_directory = newTemplateDirectory;
        this.thinkUtilsPath = PathHelper.addEndSlash(thinkUtilsPath);
        keyword_hash = new HashMap();
        
        setupReplacements();
    }
    
    /**
     * Returns four spaces per level, for example 2 gives eight spaces; zero or a negative count
     * gives an empty string.
     */
    private String getIndent(int tabSize) {
        String strindent = "";
        while (tabSize-- > 0) {
            strindent += "    ";
        }
        return strindent;
    }
    
    /**
     * Joins the prefix, the indent and the text, then appends crNumber CRLFs; for example ("    ",
     * 1, "X", 2) gives eight spaces, X and two line breaks.
     */
    private String composeLine(String preText, int tabSize, String lineText, int crNumber) {
        String output = preText + getIndent(tabSize) + lineText;
        
        for (int iReturns=0; iReturns < crNumber; iReturns++) {
            output += crlf;
        }
        return output;
    }
    
    /**
     * Writes a VBScript assignment followed by an error check. For example objVirtualDir, Path,
     * c:\x, type string and indent 4 give 16 spaces and objVirtualDir.Path = "c:\x". Only the type
     * "string" adds quotes; any other type writes the value raw.
     */
    private void setVdirAttribute(FileWriter fwriter, String objname, String entryname, String entryvalue, String type, int indent, boolean bFatal) throws IOException {
        String strValueDelimitor = "";
        String strindent = getIndent(indent);
        
        if (type.equalsIgnoreCase("string")) {
            strValueDelimitor = "\"";
        }
        
        String writeln = strindent + "'** Setting " + objname + "." + entryname + crlf;
        
        writeln += strindent + objname + "." + entryname + " = " + strValueDelimitor + entryvalue + strValueDelimitor + crlf;
        
        writeln += strindent + "If (Err <> 0) Then" + crlf;
        writeln += strindent + "\tDisplayErr \"Object " + objname + " cannot set property " + entryname + "\"" + crlf;
        // A fatal attribute makes the script stop with exit code -1 when the assignment fails;
        // otherwise it only shows the error and goes on.
        if (bFatal) {
            writeln += strindent +  "\t" + "WScript.Quit (-1)" + crlf;
        }
        writeln += strindent + "End if " + crlf + crlf;

        fwriter.write(writeln);
    }
    
    /**
     * Writes "obj.method p1, p2" followed by a blank line. Parameters are copied verbatim with no
     * quoting, so each XML value must already be a valid VBScript expression. An empty collection
     * leaves "obj.method " with a trailing space.
     */
    private void callVdirFunction(FileWriter fwriter, String objname, String methodname, Collection params, int indent) throws IOException {
        String strindent = "";
        while (indent -- > 0) {
            strindent += "    ";
        }
        boolean bFirst = true;
        String writeln = strindent+ objname + "." + methodname + " ";
        
        Iterator iter = params.iterator();
        while (iter.hasNext()) {
            String param = (String)iter.next();
            if (!bFirst) {
                writeln += ", ";
            }
            bFirst = false;
            writeln += param;
        }
        fwriter.write(writeln + crlf + crlf);
    }
    
    // Copies the template to the writer, replacing each ~keyword~ with its generated text
    private void generateScript(FileWriter fwriter, String inputfile) throws IOException {
    	char[] buffer = new char[BUFFER_SIZE];
        String brokenKeyword = null;
        
    	FileReader freader = new FileReader(inputfile);
        int readlen = 0;
    
        // Text outside keywords is copied in runs marked by iLastWriteTo, which is the last buffer
        // index already written or replaced in this read.
        while ((readlen = freader.read(buffer)) != -1) {
        	int ibufidx = 0;
        	int iFirstTilda = -1;
            int iLastWriteTo = -1;
    
            // Example: "ab~x~c" is read as one buffer. The opening tilde at 2 writes "ab" and sets
            // iLastWriteTo to 1. The closing tilde at 4 gives the keyword "x" and sets
            // iLastWriteTo to 4. After the loop "c" is written from index 5.
            for (ibufidx = 0; ibufidx < readlen; ibufidx++) {
            	if (buffer[ibufidx] == '~') {
                	// A tilde closes a keyword if one was opened in this buffer or left open at
                	// the end of the last one, so a keyword's name may not contain a tilde.
                	if (iFirstTilda != -1 || brokenKeyword != null) {
                		// This is the closing ~
                        String keyword;
                        
                        if (brokenKeyword == null) {
                        	keyword = new String(buffer, iFirstTilda + 1, ibufidx - 1 - iFirstTilda);
                        } else {
                            // Reassemble the keyword name before trying to replace it.
                            keyword = brokenKeyword + new String(buffer, 0, ibufidx);
                            brokenKeyword = null;
                        }
                        
                		replaceKeyword(fwriter, keyword);
                        // The keyword name and both tildes count as written, so they never reach
                        // the output themselves; only the replacer's text does.
                        iLastWriteTo = ibufidx;
                		iFirstTilda = -1;
                	} else {
                		// This is an opening ~
                		iFirstTilda = ibufidx;
                        // When the tilde directly follows the last written index there is nothing
                        // pending to copy.
                        if (iLastWriteTo + 1 != iFirstTilda) {
                            // Write buffer before the ~ out
                            fwriter.write(buffer, iLastWriteTo + 1, iFirstTilda-1 - iLastWriteTo);
                            iLastWriteTo = ibufidx - 1;  // iLastWriteTo will be incremented after this
                        }
                	}
                }
            }

            // A keyword still open at the end of the buffer continues in the next read
            if (iFirstTilda != -1) {
                brokenKeyword = new String(buffer, iFirstTilda + 1, readlen - iFirstTilda - 1);
            } else {
                fwriter.write(buffer, iLastWriteTo + 1, readlen - iLastWriteTo - 1);
            }
        }
        
        freader.close();
    }
    
    /**
     * Returns the value attribute of the first child named searchKey whose name attribute,
     * trimmed, matches searchName ignoring case, or null when none match.
     */
    private String searchSubkeyValue(Element parent_element, String searchKey, String searchName) {
        // check for the registry entries
        List regentrylist = parent_element.getChildren(searchKey);
        Iterator regiter = regentrylist.iterator();
        while (regiter.hasNext()) {
            Element regentry_element = (Element)regiter.next();
            
            String currentName = XmlSetting.getAttrStringValue(regentry_element, "name");
            if (currentName.trim().equalsIgnoreCase(searchName)) {
                return XmlSetting.getAttrStringValue(regentry_element, "value");
            }
        }
        
        return null;
    }
    
    /**
     * Writes all regentry values of this element first, then recurses into each subkey. A subkey's
     * path ends with a backslash, so RegWrite writes a key rather than a value, and its own
     * entries are written beneath it. A regentry with no type is written as REG_SZ.
     */
    private void handleSubkeys(FileWriter fwriter, Element parent_element, String pathToEntry) throws IOException {
        // check for the registry entries
        List regentrylist = parent_element.getChildren("regentry");
        Iterator regiter = regentrylist.iterator();
        while (regiter.hasNext()) {
            Element regentry_element = (Element)regiter.next();
            String regtype = XmlSetting.getAttrStringValue(regentry_element, "type");
            if (regtype.length() == 0)
                regtype = "REG_SZ";
                
            writeToRegistry(fwriter, pathToEntry + XmlSetting.getAttrStringValue(regentry_element, "name"),
                XmlSetting.getAttrStringValue(regentry_element, "value"), regtype);
        }

        List subkeyList = parent_element.getChildren("subkey");
        Iterator subkeyiter = subkeyList.iterator();
        while (subkeyiter.hasNext()) {
            Element subkey_element = (Element)subkeyiter.next();
            String subpath = pathToEntry + XmlSetting.getAttrStringValue(subkey_element, "name") + "\\";
            writeToRegistry(fwriter, subpath, XmlSetting.getAttrStringValue(subkey_element, "value"), "REG_SZ");
            
            handleSubkeys(fwriter, subkey_element, subpath);
        }
	}

    /**
     * Removes keys depth first, deleting each child before its parent, so every key's subkeys are
     * gone before its own RegDelete runs. Regentry values are not deleted on their own; they go
     * when their key is deleted.
     */
    private void removeSubkeys(FileWriter fwriter, Element parent_element, String pathToEntry) throws IOException {
		List subkeyList = parent_element.getChildren("subkey");
		Iterator subkeyiter = subkeyList.iterator();
		while (subkeyiter.hasNext()) {
			Element subkey_element = (Element)subkeyiter.next();
			String subpath = pathToEntry + XmlSetting.getAttrStringValue(subkey_element, "name") + "\\";

			removeSubkeys(fwriter, subkey_element, subpath);
			removeFromRegistry(fwriter, subpath);
		}
	}

    /**
     * Writes every function child as a method call, then every attribute child as a property
     * assignment, both on the VBScript object objectName. A null element writes nothing.
     */
    private void generateFunctionAndAttribute(FileWriter fwriter, String objectName, Element objElement, int indent) throws IOException {
        
        if (objElement == null) 
            return;			

        List functionList = objElement.getChildren("function");
        if (functionList != null) {
            Iterator funciter = functionList.iterator();
            Element vdirfunc = null;
            while (funciter.hasNext()) {
                vdirfunc = (Element) funciter.next();
                // Now we are grabbing the parameters and put the in a List
                List paramList = vdirfunc.getChildren("parameter");
                Iterator paramiter = paramList.iterator();
                Element paramelm = null;
                List function_params = new ArrayList();
                    
                // Now the parameter list has been gotten, then loop through it.
                while (paramiter.hasNext()) {
                    paramelm = (Element)paramiter.next();
                    function_params.add(XmlSetting.getAttrStringValue(paramelm, "value"));
                }
                callVdirFunction(fwriter, objectName,
                    XmlSetting.getAttrStringValue(vdirfunc, "name"), function_params, indent);
            }
        }

        // look for the properties which are children of vdir element.
        List attrlist = objElement.getChildren("attribute");
        if (attrlist != null) {
            Iterator attriter = attrlist.iterator();
            Element vdirattr = null;
            while (attriter.hasNext()) {
                vdirattr = (Element)attriter.next();
                
                String strname = XmlSetting.getAttrStringValue(vdirattr, "name");
                String strattrib = XmlSetting.getAttrStringValue(vdirattr, "value");
                String strfatal = XmlSetting.getAttrStringValue(vdirattr, "fatal");
                String strtype = XmlSetting.getAttrStringValue(vdirattr, "type");
                // Any fatal value other than "true" in any case makes the attribute non-fatal.
                boolean bFatal = strfatal.equalsIgnoreCase("true");

                setVdirAttribute(fwriter, objectName, strname, strattrib, strtype, indent, bFatal);
            }
        }
    }

    /**
     * Writes a DeleteFolder line for every attribute named Path, not only the first; a null
     * element writes nothing.
     */
    private void replaceRemovalDirectory(FileWriter fwriter, Element check_element) throws IOException {
        if (check_element == null)
            return;
        
        List attrlist = check_element.getChildren("attribute");
        if (attrlist != null) {
            Iterator attriter = attrlist.iterator();
            Element vdirattr = null;
            while (attriter.hasNext()) {
                vdirattr = (Element)attriter.next();
                
                String strname = XmlSetting.getAttrStringValue(vdirattr, "name");
                String strattrib = XmlSetting.getAttrStringValue(vdirattr, "value");
                if (strname.equalsIgnoreCase("Path")) {
                    fwriter.write("    fso.DeleteFolder \"" + strattrib + "\"" + crlf);
                }
            }
        }
    }
    
    /**
     * Stops at the first Path attribute found; installation_path keeps its earlier value when none
     * is found.
     */
    private void findInstallationPath(Element check_element) {
        if (check_element == null)
            return;
        
        List attrlist = check_element.getChildren("attribute");
        if (attrlist != null) {
            Iterator attriter = attrlist.iterator();
            Element vdirattr = null;
            while (attriter.hasNext()) {
                vdirattr = (Element)attriter.next();
                
                String strname = XmlSetting.getAttrStringValue(vdirattr, "name");
                String strattrib = XmlSetting.getAttrStringValue(vdirattr, "value");
                if (strname.equalsIgnoreCase("Path")) {
                    installation_path = strattrib;
                    return;
                }
            }
        }
    }
    
    /**
     * Gives null until a generate call has found a Path attribute on a site's root virtual
     * directory.
     */
    public String getInstallationPath() {
        return installation_path;
    }
    
    /**
     * A keyword with no entry in keyword_hash writes nothing, so ~unknown~ vanishes from the
     * output.
     */
    private void replaceKeyword(FileWriter fwriter, String keywordName) throws IOException {
        KeywordReplacerBase keyReplacer = (KeywordReplacerBase) keyword_hash.get(keywordName);
        if (keyReplacer != null) {
            keyReplacer.replaceKeyword(fwriter);
        }
    }

    /**
     * The error check ends the script through DisplayErrorQuit with the error number and the code
     * 2.
     */
    private String appendErrorCheck(String errMessage) {
        String message = "if (Err <> 0) then" + crlf;
        message += "    DisplayErrorQuit Err.number, \"" + errMessage + "\", 2" + crlf;
        message += "End If" + crlf;

        return message;
    }
    
    /**
     * A REG_SZ value is quoted; for any other type the value is written raw, for example REG_DWORD
     * with 1 gives WshShell.RegWrite "path", 1, "REG_DWORD". The type is compared ignoring case.
     */
    private void writeToRegistry(FileWriter fwriter, String keypath, String keyvalue, String keytype) throws IOException { 
        String writeln;
        
        if (keytype.equalsIgnoreCase("REG_SZ")) {
            writeln = "WshShell.RegWrite \"" + keypath + "\", \"" + keyvalue + "\", \"" + keytype + "\"" + crlf;
        } else {
            writeln = "WshShell.RegWrite \"" + keypath + "\", " + keyvalue + ", \"" + keytype + "\"" + crlf;
        }
            
        writeln += appendErrorCheck("Cannot write registry: " + keypath +"\\" + keyvalue);
        fwriter.write(writeln);
    }

    private void removeFromRegistry(FileWriter fwriter, String keypath) throws IOException { 
        String writeln = "WshShell.RegDelete \"" + keypath + "\"" + crlf;
            
        writeln += appendErrorCheck("RegDelete failed for: " + keypath);
        fwriter.write(writeln);
    }
    
    /**
     * Each public generate method differs only in the template file it takes from
     * template_directory.
     */
    public Properties generateSetupVbs(String xmlfile, String sitename, String outfile) throws IOException, IllegalArgumentException {
        return generateVbs(xmlfile, sitename, outfile, "iissetup.srp");
    }

    public Properties generateUnsetupVbs(String xmlfile, String sitename, String outfile) throws IOException, IllegalArgumentException {
        return generateVbs(xmlfile, sitename, outfile, "iisunsetup.srp");
    }

    public Properties generateStopsiteVbs(String xmlfile, String sitename, String outfile) throws IOException, IllegalArgumentException {
        return generateVbs(xmlfile, sitename, outfile, "iisstopsite.srp");
    }
                                                                                                                                                             
    /**
     * Takes the first cluster whose type is web and, when none matches, the last cluster in the
     * list. With a null sitename the first site is chosen; otherwise the names are compared
     * ignoring case. It returns null when no site matches.
     */
    private Element findSiteElement(Element machine_element, String sitename) {
        // Get into the cluster, then into the sites
        Element cluster_element = null;
        Element search_site = null;
        
        List clusterList = machine_element.getChildren("cluster");
        Iterator clusterIter = clusterList.iterator();
        while (clusterIter.hasNext()) {
            cluster_element = (Element)clusterIter.next();
            if (cluster_element.getAttributeValue("type").equalsIgnoreCase("web"))
                break;
        }

        List sitelist = cluster_element.getChildren("site");
        Iterator siteiter = sitelist.iterator();
        while (siteiter.hasNext()) {
            search_site = (Element)siteiter.next();
            // Assigned before the match test, so macsitename ends on the matched site or on the
            // last site examined.
            macsitename = XmlSetting.getAttrStringValue(search_site, "name");
            if (sitename == null) {
                sitename = macsitename;
                break;
            }
            if (sitename.compareToIgnoreCase(macsitename) == 0) {
                break;
            }
            search_site = null;
        }

        //Looking for certificate files
        List attrlist = cluster_element.getChildren("attribute");
        Iterator attriter = attrlist.iterator();
        while (attriter.hasNext()) {
            Element cert_element = (Element)attriter.next();
            String attrname = XmlSetting.getAttrStringValue(cert_element, "name");
            if (attrname.equalsIgnoreCase("certificate")) {
                cerFile = XmlSetting.getAttrStringValue(cert_element, "value");
                break;
            }
        }

        return search_site;
    }
    
    /**
     * Parses the XML, opens the output, fills the instance fields that the replacers read and only
     * then runs generateScript. The Properties it returns always hold the output path, and hold
     * the certificate name only when one is set.
     */
    private Properties generateVbs(String xmlfile, String sitename, String outfile, String templateName) throws IOException, IllegalArgumentException {
        Properties outputDesc = new Properties();
        
    	log.debug("generateVbs called");
        String srcdir = null;
        
        // from xmlfile, get to the tag
        Element root_element;
        try {
            root_element = getRootElement(xmlfile);
        }
		catch (Exception e) {
            // Any failure to parse is reported as IllegalArgumentException, and the cause is not
            // kept.
            throw new IllegalArgumentException("Cannot retrieve root element from XML file");
		}
		
        FileWriter fwriter;
        if (outfile == null || outfile.trim().length() == 0) {
            // With no output name, a temporary iisgen*.vbs file is created in the process's
            // working directory, and its path is what gets returned.
            File outputfile = File.createTempFile("iisgen",".vbs", new File(System.getProperty("user.dir")));
            outfile = outputfile.getPath();
            fwriter = new FileWriter(outputfile);
        } else {
            fwriter = new FileWriter(outfile, false);
    	}
        
        srcdir = template_directory + "/";
        
        String srpfile = srcdir + templateName;
        
        Element machine_element = root_element.getChild("machine");
        this.macname = XmlSetting.getAttrStringValue(machine_element, "name");
        
        this.site_element = findSiteElement(machine_element, sitename);
        if (this.site_element == null) {
            throw new IllegalArgumentException("Unable to find sitename in XML: " + sitename);
        }
        
		// Example: an empty bind_address, no bind_port and bind_hostname www give the binding
		// ":80:www", since a missing port defaults to 80.
		String bindport = XmlSetting.getAttrStringValue(this.site_element, "bind_port");
		if (bindport.length() == 0)
			bindport = "80";
		
        this.site_binding = XmlSetting.getAttrStringValue(this.site_element, "bind_address") + ":" +
            bindport + ":" +
            XmlSetting.getAttrStringValue(this.site_element, "bind_hostname");
        
        // The site must have a root virtual_dir; its Path attribute sets installation_path, and
        // its own nested virtual_dir, if present, becomes vdir_element.
        this.site_root = this.site_element.getChild("virtual_dir");
        if (this.site_root == null) {
            throw new IllegalArgumentException("Root virtual directory has to be defined.");
        }
        
        findInstallationPath(this.site_root);
        
		this.vdir_element = this.site_root.getChild("virtual_dir");
        if (this.vdir_element != null) {
            this.vdir_name = XmlSetting.getAttrStringValue(this.vdir_element, "name");
        }
        
        this.dsns_element = machine_element.getChild("dsns");
        
        
        // Generate vbs from srp file
        generateScript(fwriter, srpfile);
        
        // The writer is closed here, so the script is complete on disk before its path is
        // returned.
        fwriter.close();
        
        outputDesc.put(OUTPUT_FILEPATH, outfile);
        
        if (cerFile != null && cerFile.length() != 0) {
        	outputDesc.put(CERTIFICATE_NAME, cerFile);
        }
        
        return outputDesc;
    }
    
    private static Element getRootElement(String xmlFileName) throws KanahaApplicationException {
        Element root = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            xmlFileName = new File(xmlFileName).getAbsolutePath();
    
            String localSlash = "";
            if (xmlFileName.length() != 0 && xmlFileName.charAt(0) != '/')
                localSlash = "/";
                
            root = builder.build("file://" + localSlash + xmlFileName).getRootElement();
            
        } catch(JDOMException jde) {
			throw new KanahaApplicationException(ErrorCode.unexpectedKanahaException, jde);
        }
        
        return root;
    }
    
    /**
     * Registers one replacer per template keyword. Each one reads the instance fields when the
     * template is processed, not when it is registered.
     */
    private void setupReplacements() {
        keyword_hash.put("compname", new KeywordReplacerBase() {
            protected void replaceKeyword(FileWriter writer) throws IOException {
                if (macname != null) {
                    writer.write(macname);
                }
            }
        });

        keyword_hash.put("sitename", new KeywordReplacerBase() {
            protected void replaceKeyword(FileWriter writer) throws IOException {
                if (macsitename != null) {
                    writer.write(macsitename);
                }
            }
        });

        keyword_hash.put("site_port", new KeywordReplacerBase() {
                protected void replaceKeyword(FileWriter writer) throws IOException{
                if (site_binding != null) {
                    writer.write(site_binding);
                }
            }
        });
            
        keyword_hash.put("vdirname", new KeywordReplacerBase() {
                protected void replaceKeyword(FileWriter writer) throws IOException{
                if (vdir_name != null) {
                    writer.write(vdir_name);
                }
            }
        });
            
        keyword_hash.put("vdirops", new KeywordReplacerBase() {
                protected void replaceKeyword(FileWriter writer) throws IOException{
                generateFunctionAndAttribute(writer, "objVirtualDir", vdir_element, 4);
            }
        });
            
        keyword_hash.put("dbops", new KeywordReplacerBase() {
                protected void replaceKeyword(FileWriter writer) throws IOException {
                // For each DSN: lists the data source name under ODBC Data Sources, creates its
                // key, reads the driver path from ODBCINST.INI at script run time, writes that
                // path as Driver, and then writes the DSN's regentries and subkeys.
                List dsnlist = dsns_element.getChildren("dsn");
                Iterator dsniter = dsnlist.iterator();
                while (dsniter.hasNext()) {
                    Element dsn_element = (Element)dsniter.next();
                    String dsnname = XmlSetting.getAttrStringValue(dsn_element, "name");
                    String driverdesc = XmlSetting.getAttrStringValue(dsn_element, "drivername");
                    
                    writeToRegistry(writer, 
                        "HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\ODBC Data Sources\\" + dsnname,
                        driverdesc, "REG_SZ");
                    String dsnnamereg = "HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\" + dsnname + "\\";
                    // An empty value on a path ending in a backslash creates the DSN key itself
                    // before its values are written beneath it.
                    writeToRegistry(writer, dsnnamereg, "", "REG_SZ");
                
                    writer.write("drivername = WshShell.RegRead(\"HKLM\\SOFTWARE\\ODBC\\ODBCINST.INI\\" + 
                        driverdesc + "\\Driver\")" + crlf);
                    writer.write(appendErrorCheck("Cannot read from registry for: " + driverdesc));
                    
                    // add the driver name
                    String writeln = "WshShell.RegWrite \"" + dsnnamereg + "Driver\", drivername, \"REG_SZ\"" + crlf;
                    writeln += appendErrorCheck("Cannot write to registry: " + dsnnamereg);
                    writer.write(writeln);
                
                    handleSubkeys(writer, dsn_element, dsnnamereg);
                    
                    // For SQL Server, also register the server under the client ConnectTo key
                    if (driverdesc.trim().equalsIgnoreCase("SQL Server")) {
                        // The server comes from the DSN's regentry named Server, found ignoring
                        // case; without one no ConnectTo entry is written.
                        String dsnServer = searchSubkeyValue(dsn_element, "regentry", "Server");
                        if (dsnServer != null) {
         				    writeToRegistry(writer, 
                               "HKLM\\SOFTWARE\\Microsoft\\MSSQLServer\\Client\\ConnectTo\\" + dsnServer,
                               "DBMSSOCN," + dsnServer + ",1433", "REG_SZ");
                        }
                    }
                }
            }
        });
        
        keyword_hash.put("setupsite_op", new KeywordReplacerBase() {
            protected void replaceKeyword(FileWriter fwriter) throws IOException {
                generateFunctionAndAttribute(fwriter, "newSite", site_element, 1);
            }
        });

        keyword_hash.put("newroot_op", new KeywordReplacerBase() {
            protected void replaceKeyword(FileWriter fwriter) throws IOException {
                // Sets AppFriendlyName from the root virtual_dir's name, then writes that
                // element's functions and attributes on newRoot.
                String varname = "newRoot";
                // Set the name
                fwriter.write("    " + varname + ".AppFriendlyName = \"" +
                    XmlSetting.getAttrStringValue(site_root, "name") + "\"" + crlf);

                generateFunctionAndAttribute(fwriter, varname, site_root, 1);
            }
        });

	keyword_hash.put("setup_certificate", new KeywordReplacerBase() {
            protected void replaceKeyword(FileWriter fwriter) throws IOException {
		// Writes nothing when the cluster has no certificate, so the same template works for sites
		// with and without one.
		if (cerFile == null || cerFile.length() == 0) {
			return;
		}

		// Get the certificate information
		String crtOption = "", cerOption = "";
		String tmpPath = "C:\\cygwin\\tmp\\";		
		
		// A .pfx file is passed with its password option; any other name is treated as a .cer
		// file. Both are read from the fixed temporary directory.
		if (cerFile.endsWith(".pfx") && pfxPassword != null) {
			cerOption = "-pfxpwd=" + pfxPassword + " -pfx=";
		} else {
			cerOption = "-cer=";
		}
		
		cerOption += tmpPath + cerFile;
		
		String cmd = "AddCert " + cerOption + crtOption + " -storesys=hklm -silent=yes -addsite=" + macsitename;
				
		// wrap the command with additional error checking code
		String strIndent = getIndent(1);
		// Runs AddCert through WshShell.Exec, stops the script through DisplayErrorQuit if it
		// cannot start, and reads its output with getOutput.
		String execCode = composeLine(strIndent, 0, "' Check for failure", 1);
		execCode += composeLine(strIndent, 0, "Set oExec = WshShell.Exec(\"" + cmd + "\")", 1);
		execCode += composeLine(strIndent, 0, "If (Err <> 0) Then", 1);
		execCode += composeLine(strIndent, 1, "DisplayErrorQuit Err.number, \"AddCert command cannot be executed\", 2", 1);
		execCode += composeLine(strIndent, 0, "End If", 1);
		execCode += composeLine(strIndent, 0, "getOutput oExec", 2);
		
		// Remove the file after the AddCert command has been executed.
		execCode += composeLine(strIndent, 0, "' Remove file after execution", 1);
		execCode += composeLine(strIndent, 0, "Dim fso, fdest", 1);
		execCode += composeLine(strIndent, 0, "Set fso = CreateObject(\"Scripting.FileSystemObject\")", 1);
		execCode += composeLine(strIndent, 0, "Set fdest = fso.GetFile(\"" + tmpPath + cerFile + "\")", 1);
		execCode += composeLine(strIndent, 0, "fdest.Delete", 2);
		
		fwriter.write(execCode);
            }
        });

        keyword_hash.put("remove_certificate", new KeywordReplacerBase() {
                protected void replaceKeyword(FileWriter fwriter) throws IOException {
		// Like setup_certificate, this writes nothing without a certificate. DelCert removes by
		// site name, so it needs no file name.
		if (cerFile == null || cerFile.length() == 0) {
			return;
		}
		
		String cmd = "DelCert -storesys=hklm -silent=yes -sitename=" + macsitename;
				
		// wrap the command with additional error checking code
		String strIndent = getIndent(1);
		String execCode = composeLine(strIndent, 0, "' Check for failure", 1);
		execCode += composeLine(strIndent, 0, "Set oExec = WshShell.Exec(\"" + cmd + "\")", 1);
		execCode += composeLine(strIndent, 0, "If (Err <> 0) Then", 1);
		execCode += composeLine(strIndent, 1, "DisplayErrorQuit Err.number, \"DelCert command cannot be executed\", 2", 1);
		execCode += composeLine(strIndent, 0, "End If", 1);
		execCode += composeLine(strIndent, 0, "getOutput oExec", 2);
		
		fwriter.write(execCode);
            }
        });

        keyword_hash.put("dbops-remove", new KeywordReplacerBase() {
            protected void replaceKeyword(FileWriter fwriter) throws IOException {
                // Undoes dbops for each DSN: removes its ODBC Data Sources entry, then its subkeys
                // depth first, then the DSN key itself.
                List dsnlist = dsns_element.getChildren("dsn");
                Iterator dsniter = dsnlist.iterator();
                while (dsniter.hasNext()) {
                    Element dsn_element = (Element)dsniter.next();
                    String dsnname = XmlSetting.getAttrStringValue(dsn_element, "name");
                
                    // remove the DSN name
                    removeFromRegistry(fwriter, 
                        "HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\ODBC Data Sources\\" + dsnname);
                    dsnname = "HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\" + dsnname + "\\";
                    
                    removeSubkeys(fwriter, dsn_element, dsnname);
                    removeFromRegistry(fwriter, dsnname);
                }
            }
        });
        
        keyword_hash.put("removedirs", new KeywordReplacerBase() {
            // Deletes the root virtual directory's Path folder and then that of the nested virtual
            // directory, if there is one.
            protected void replaceKeyword(FileWriter fwriter) throws IOException {
                replaceRemovalDirectory(fwriter, site_root);
                replaceRemovalDirectory(fwriter, vdir_element);
            }
        });
    }
}

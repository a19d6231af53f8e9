/*
 * Abstract base with a single hook, replaceKeyword, which writes to a FileWriter supplied by the
 * caller and may fail with IOException.
 */
package com.quasavio.kanaha.packager;

import java.io.FileWriter;
import java.io.IOException;

public abstract class KeywordReplacerBase
{
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

    /* --- Method(s) --- */

    protected abstract void replaceKeyword(FileWriter resultFile)
    throws IOException;

}

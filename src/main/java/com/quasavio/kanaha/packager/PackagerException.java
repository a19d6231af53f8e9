/*
 * Packager exception built on KanahaApplicationException. Every constructor takes an error code,
 * either directly or from a wrapped KanahaException, plus optional message parameters and an
 * optional cause.
 */
package com.quasavio.kanaha.packager;

import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;
import com.quasavio.kanaha.util.exception.KanahaException;

public class PackagerException extends KanahaApplicationException
{
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

	public PackagerException(ErrorCode     errorCode)
    {
        super(errorCode);
    }

    public PackagerException(ErrorCode     errorCode,
                                String     messageParam)
    {
        super(errorCode, messageParam);
    }
    
    /**
     * The cause is attached after construction through setNestedException, because the superclass
     * call here takes only the code and the parameter.
     */
    public PackagerException(ErrorCode     errorCode,
        String      messageParam,
        Throwable   nestedException)
    {
        super(errorCode, messageParam);
        setNestedException(nestedException);
    }

	public PackagerException(ErrorCode		errorCode,
                                String[]	messageParam)
    {
    	super(errorCode, messageParam);
    }

    /**
     * This is the array-parameter form of the constructor above, with the cause again set
     * afterwards.
     */
    public PackagerException(ErrorCode		errorCode,
                                String[]	messageParam,
                                Throwable	nestedException)
    {
        super(errorCode, messageParam);
        setNestedException(nestedException);
    }

	/**
	 * Here the superclass receives the cause directly instead of through setNestedException.
	 */
	public PackagerException(ErrorCode     	errorCode,
                                Throwable	nestedException)
    {
        super(errorCode, nestedException);
    }

	/**
	 * Reuses the wrapped exception's error code and message text, and keeps the wrapped exception
	 * itself as the nested cause.
	 */
	public PackagerException(KanahaException nestedException)
	{
		super(nestedException.getErrorCode());
		setNestedException((Throwable) nestedException);
		//Make sure to have this to the underlying message text.
		setMessage(nestedException.getMessage());
	}

}

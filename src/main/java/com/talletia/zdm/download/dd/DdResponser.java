package com.talletia.zdm.download.dd;

import com.talletia.zdm.c.proxy.HttpException;

/**
 * Supplies the DD document text for a download, either fetched or built locally.
 */
public interface DdResponser 
{
    /**
     * @throws HttpException if any error occurred.
     */

	String buildResponse() throws HttpException;
}

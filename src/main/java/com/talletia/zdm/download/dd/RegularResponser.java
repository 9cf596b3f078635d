/*
 * Produces the descriptor by asking the stored ProxyTransport for it, so the document comes from
 * the network rather than being built locally. DdConnector creates it through Builder, calling
 * setFetcher before build.
 */
package com.talletia.zdm.download.dd;

import com.talletia.zdm.c.proxy.HttpException;
import com.talletia.zdm.c.proxy.ProxyTransport;
import com.talletia.zdm.util.log.Logger;

/** 
 * Responser for most download.
 */
public class RegularResponser implements DdResponser {
    private final ProxyTransport fetcher;
    
    private RegularResponser(Builder builder) 
    {
        this.fetcher = builder.fetcher;
    }
    
    /** 
     * Responser for regular download.
     * 
     * @throws HttpException if any error occurred.
     */    
    @Override
    public String buildResponse() throws HttpException {
    	Logger.debug(this, "RegularResponser requireReponse");
        // Returns whatever the fetcher's request yields and lets its HttpException reach the
        // caller.
        return fetcher.request("");
    }

    public static class Builder
    {
        /**
         * Stays null unless setFetcher runs before build; the built responser keeps whichever
         * value was set at that moment.
         */
        private ProxyTransport fetcher = null;

        public Builder setFetcher(ProxyTransport fetcher)
        {
            this.fetcher = fetcher;
            return this;
        }

        public RegularResponser build()
        {
            return new RegularResponser(this);
        }
    }
}

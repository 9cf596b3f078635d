/*
 * Builds a minimal download descriptor XML in memory so that an octet-stream response can take the
 * same descriptor path as a real one. DdConnector creates it with the request URL and the
 * Content-Length header, and buildResponse makes no network call.
 */
package com.talletia.zdm.download.dd;

import com.talletia.zdm.util.log.Logger;

public class FakeResponser implements DdResponser {
	private final String objectUri;
	private final String size;
	
	public FakeResponser(String objectUri, String size) 
	{
		this.objectUri = objectUri;
		this.size = size;
	}

	/**
     * in case of the file is octet-stream(actually bin file),we can just directly fetch it with adpation.
     */        
	@Override
	public String buildResponse() {
		Logger.debug(this, "FakeResponser requireReponse");
		StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><name>fake.up</name>"
                + "<type>Update Package</type><vendor>ExampleVendor</vendor><DDVersion>1.0</DDVersion>");
        // The size is inserted verbatim, so a missing Content-Length header appears as the text
        // null.
        sb.append("<size>" + this.size +"</size>");
        // CDATA keeps characters such as & in the URL from needing XML escaping.
        sb.append("<objectURI><![CDATA["+this.objectUri+"]]></objectURI></media>");
		return sb.toString();
	}

}

package com.zentarix.client.utility;

/**
 * The embedded HTTP server the app uses (QrcodeHttpService), on the NanoHTTPD 2.1 library: a
 * subclass answers requests in serve(uri, method, headers, parms, files) with
 * new Response(Response.Status, mimeType, text).
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD
{
	/**
	 * @param port TCP port to listen on (all interfaces) once start() is called
	 */
	public NanoHTTPD(int port)
	{
		super(port);
	}
}

/*
 * Gives request handlers the body length, input stream and multipart boundary, and lets them set
 * the response body.
 */
package server;

import java.io.InputStream;

public interface HttpServerInterface {
	public int    getContentLength();
	public InputStream  getInputStream();
	public void setSendBodyData( byte[] sndData);
	public String getBoundary();
}

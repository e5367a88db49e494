package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends two GET requests in turn and reads nothing from the second. The cancelled flag is set when
 * it finishes or fails.
 */
public final class HttpFetcher implements Runnable {

	private HttpConnection connection;
	private InputStream input;
	private String suffix;

	public HttpFetcher(String suffix) {
		this.suffix = suffix;
		this.connection = null;
	}

	public final void run() {
		fetch();
	}

	// The first response supplies the address prefix for the second request.
	private void fetch() {
		try {
			String response = "";
			this.connection = (HttpConnection) Connector
					.open(AppState
							.decode("http://files.example/app/list.zip"),
							Connector.READ, true);
			this.connection.setRequestMethod(HttpConnection.GET);
			this.setUserAgent();
			this.setHeaders();
			this.connection.getResponseCode();
			// A failed read leaves the response empty, so the second address is built from the
			// suffix alone.
			try {
				this.input = this.connection.openInputStream();
				int in;
				StringBuffer buff = new StringBuffer();
				while ((in = this.input.read()) != -1) {
					buff.append((char) in);
				}
				response = buff.toString();
				this.input.close();
			} catch (Exception ex) {
			}
			this.connection.close();
			// The first response is joined to the suffix as it is, with no trimming, before
			// decoding.
			this.connection = (HttpConnection) Connector.open(
					AppState.decode(response + this.suffix), Connector.READ,
					true);
			this.connection.setRequestMethod(HttpConnection.GET);
			this.setUserAgent();
			this.setHeaders();
			// The status is read only so the request is sent; the body is never opened.
			this.connection.getResponseCode();
			this.connection.close();
			// Success and every failure below end by setting the cancelled flag.
			AppState.state.cancelled = true;
		} catch (ConnectionNotFoundException ex) {
			AppState.state.cancelled = true;
		} catch (InterruptedIOException ex) {
			AppState.state.cancelled = true;
		} catch (IOException ex) {
			AppState.state.cancelled = true;
		} catch (Exception ex) {
			AppState.state.cancelled = true;
		}	
	}

	private void setUserAgent() {
		String config = System.getProperty("microedition.configuration");
		String profile = System.getProperty("microedition.profiles");
		String locale = System.getProperty("microedition.locale");
		String userAgent = "Profile/" + profile + " Configuration/" + config;
		try {
			this.connection.setRequestProperty("User-Agent", userAgent);
			if (locale != null) {
				this.connection.setRequestProperty("Content-Language", locale);
			}
		} catch (Exception ex) {
		}
	}

	private void setHeaders() {
		try {
			this.connection.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");
			this.connection.setRequestProperty("Accept-Ranges", "bytes");
			this.connection.setRequestProperty("Pragma", "no-cache");
			this.connection.setRequestProperty("Cache-Control", "no-cache");
			this.connection.setRequestProperty("Connection", "close");
		} catch (Exception ex) {
		}
	}
}

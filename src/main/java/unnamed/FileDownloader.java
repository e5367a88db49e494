package unnamed;

import aED_Dloader.DataEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

/**
 * Runs one download on its own thread. With resume set, it writes the response to a file and
 * reconnects while auto-resume is on and the file is still short. Without resume, it collects the
 * body into AppState.output. Progress and errors are reported through AppState fields and alerts.
 */
public final class FileDownloader implements Runnable {

	private FileConnection fileConnection;
	private OutputStream fileOutput;
	private HttpConnection httpConnection = null;
	private InputStream httpInput = null;
	private String url;
	private String path;
	private String fileName;
	public long bytesDownloaded = 0;
	private boolean firstAttempt;
	private long maxBytes;
	public boolean resume;
	private String method;
	private String postBody;
	private String errorMessage;

	public FileDownloader(String address, String path, boolean resume,
			String method, String postBody, long maxBytes) {
		this.httpConnection = null;
		this.httpInput = null;
		this.fileOutput = null;
		this.url = address;
		this.path = path;
		this.firstAttempt = true;
		this.resume = resume;
		// A non-empty post box overrides the given method and body with a POST of the box text.
		if (DataEntry.postbox.getString().length() == 0) {
			this.method = method;
			this.postBody = postBody;
		} else {
			this.method = "POST";
			this.postBody = DataEntry.postbox.getString();
		}
		this.maxBytes = maxBytes;
	}

	public final void run() {
		try {
			System.gc();
		} catch (Exception ex) {
		}
		// Streams and connections are closed first so a reused instance starts with nothing open.
		if (this.resume) {
			this.closeStreams();
			this.closeConnections();

			if (!AppState.stopped) {
				AppState.status = "Opening File...";
				if (this.prepareFile()) {
					try {
						// Each pass continues from the current file size. The loop ends when the
						// file reaches the content length, on stop, when auto-resume is off, or in
						// mode 24.
						do {
							this.errorMessage = null;
							if (!this.firstAttempt) {
								AppState.status = "Gathering resources...";
							} else {
								AppState.status = "Starting Download...";
							}

							if (this.connect(url)) {
								this.writeToFile();
								// After the first pass, later passes show the resume status
								// instead of the start status.
								this.firstAttempt = false;
							} else {
								AppState.stopped = true;
								AppState.status = AppState.errorStatus;
								DataEntry.display
										.setCurrent(Alerts
												.create(
														null,
														"Connection Error :"
																+ this.errorMessage,
														AlertType.ERROR));
							}
						} while (this.fileConnection.fileSize() < AppState.contentLength
								&& !AppState.stopped && DataEntry.AutoResume
								&& AppState.mode != 24);
					} catch (Exception ex) {
						if (!AppState.stopped) {
							AppState.stopped = true;
							AppState.status = AppState.errorStatus;
							DataEntry.display.setCurrent(Alerts.create(null,
									"HTTP Main Error : " + ex.toString(),
									AlertType.ERROR));
						}
					}
				} else {
					AppState.stopped = true;
					AppState.status = AppState.errorStatus;
					DataEntry.display.setCurrent(Alerts.create(null,
							"File Error : " + this.errorMessage,
							AlertType.ERROR));
				}
			}
			// The rename and the cancelled flag run whatever way the download ended, including
			// after an error alert.
			this.renameTempFile();
			markDone();
			this.closeStreams();
			this.closeConnections();
		} else {
			// This mode reads a single response into memory and never opens a file.
			this.closeConnections();
			if (!AppState.stopped) {
				try {
					AppState.status = "Verifying request...";
					if (this.connect(url)) {
						this.readIntoBuffer();
					} else {
						AppState.stopped = true;
						AppState.status = AppState.errorStatus;
						DataEntry.display.setCurrent(Alerts.create(null,
								"Connection Error :" + this.errorMessage,
								AlertType.ERROR));
					}
				} catch (Exception ex) {
					AppState.stopped = true;
					AppState.status = AppState.errorStatus;
					DataEntry.display.setCurrent(Alerts.create(null,
							"Http Source Error : " + ex.toString(),
							AlertType.ERROR));
				}
			}
			markDone();
			this.closeConnections();
		}
	}

	/**
	 * Setting the cancelled flag is how completion is signalled, on success as well as on failure.
	 */
	private static void markDone() {
		AppState.state.cancelled = true;
	}

	/**
	 * Opens a fresh connection, sends the headers and any POST body, and on 200 or 206 leaves
	 * httpInput open and returns true. Any other status or exception stores the reason in
	 * errorMessage and returns false.
	 */
	private boolean connect(String address) {
		try {
			int responseCode;
			this.closeConnections();
			this.httpConnection = (HttpConnection) Connector.open(address,
					Connector.READ_WRITE, true);
			if (this.httpConnection != null) {
				this.setMethod(this.method);
				this.setUserAgent();
				this.setCookies();
				this.setContentHeaders();
				String byteRange = "";
				if (this.resume) {
					// Mode 8 without an account restarts the file from zero. Otherwise the request
					// asks for bytes from the current file size, so a 1500-byte file sends
					// "bytes=1500-".
					if (AppState.mode == 8 && DataEntry.AccountID == null) {
						this.fileConnection.truncate(0);
					} else {
						byteRange = Long.toString(this.fileConnection
								.fileSize());
						this.httpConnection.setRequestProperty("range",
								"bytes=" + byteRange + "-");
					}
				}
				// The body is written before any header or status is read, because reading the
				// response ends the request phase. The content length counts encoded bytes, not
				// characters.
				if (this.method.equals("POST") && !this.postBody.equals("")) {
					byte[] postBytes = this.postBody.getBytes();
					this.httpConnection.setRequestProperty("content-length",
							String.valueOf(postBytes.length));
					OutputStream postOutputStream = this.httpConnection
							.openOutputStream();
					postOutputStream.write(postBytes);
					postOutputStream.flush();
					postOutputStream.close();
				}
				
				// Modes 24 and 20 keep only the first cookie pair with its semicolon, so "a=1;
				// path=/" gives "a=1;". A cookie without a semicolon gives an empty string. Other
				// modes keep every header as a "key : value" line. Failures here are ignored.
				try {
					if (AppState.mode == 24 || AppState.mode == 20) {
						String cookie = this.httpConnection
								.getHeaderField("Set-Cookie");
						if (cookie != null) {
							AppState.responseHeaders = cookie.substring(0, cookie
									.indexOf(";") + 1);
						} else {
							AppState.responseHeaders = "";
						}
					} else {
						AppState.responseHeaders = "";
						for (int i = 0; this.httpConnection.getHeaderFieldKey(i) != null; i++) {
							String key = this.httpConnection
									.getHeaderFieldKey(i);
							String value = this.httpConnection
									.getHeaderField(i);
							AppState.responseHeaders = AppState.responseHeaders + key + " : "
									+ value + "\r\n";
						}
					}
				} catch (Exception ex) {
				}
				
				responseCode = this.httpConnection.getResponseCode();
				String contentLengthString = this.httpConnection
						.getHeaderField("content-length");
				// A missing length becomes -1, which the loop and the rename check treat as
				// unknown.
				if (contentLengthString != null) {
					AppState.contentLength = Long.parseLong(contentLengthString);
				} else {
					AppState.contentLength = -1;
				}
				if (responseCode == HttpConnection.HTTP_PARTIAL
						|| responseCode == HttpConnection.HTTP_OK) {
					if (this.resume) {
						String acceptRanges = this.httpConnection
								.getHeaderField("Accept-Ranges");
						// A 200 reply or a missing Accept-Ranges header means the whole file is
						// coming, so the file is emptied and counting restarts.
						if (acceptRanges == null
								|| responseCode == HttpConnection.HTTP_OK) {
							this.fileConnection.truncate(0);
							this.bytesDownloaded = 0;
						} else {
							if (!acceptRanges.toLowerCase().equals("bytes")) {
								this.fileConnection.truncate(0);
								this.bytesDownloaded = 0;
							} else {
								// A ranged reply reports only the remaining length, so the size on
								// disk is added to it: 1500 on disk plus 3000 sent gives 4500. If
								// the file is larger than that total, it is emptied.
								this.bytesDownloaded = this.fileConnection
										.fileSize();
								if (AppState.contentLength != -1) {
									AppState.contentLength = AppState.contentLength
											+ this.bytesDownloaded;
									if (this.fileConnection.fileSize() > AppState.contentLength) {
										this.fileConnection.truncate(0);
										this.bytesDownloaded = 0;
									}
								}
							}
						}
					}
					this.httpInput = this.httpConnection.openInputStream();
					return true;
				} else {
					// The message ends with the requested range start, which is empty when no
					// range was sent.
					this.errorMessage = responseCode + " "
							+ this.httpConnection.getResponseMessage() + " "
							+ byteRange;
					return false;
				}
			} else {
				this.errorMessage = "Cannot Connect to Server!";
				return false;
			}
		} catch (SecurityException ex) {
			AppState.openError = "Please check your security settings.";
			this.errorMessage = AppState.openError;
			return false;
		} catch (ConnectionNotFoundException ex) {
			AppState.openError = ex.toString() + " Phone maybe not supported!";
			this.errorMessage = AppState.openError;
			return false;
		} catch (InterruptedIOException ex) {
			AppState.openError = "Conn Interrupted: " + ex.toString();
			this.errorMessage = AppState.openError;
			return false;
		} catch (IOException ex) {
			AppState.openError = "IO Error: " + ex.toString();
			this.errorMessage = AppState.openError;
			return false;
		} catch (Exception ex) {
			AppState.openError = "Open : " + ex.toString();
			// The checks are ordered because text holding "-17210" also contains "-1", so it must
			// be tested before the "-1" case.
			if (AppState.openError.indexOf("-17210") != -1) {
				AppState.openError = "Connection was disconnected";
			} else if (AppState.openError.indexOf("-3") != -1) {
				AppState.openError = "Acces Point Error";
			} else if (AppState.openError.indexOf("-1") != -1) {
				AppState.openError = "Cannot locate server!";
			} else if (AppState.openError.indexOf("-4161") != -1) {
				AppState.openError = "Cannot connect to server! Please check your connection settings.";
			}
			this.errorMessage = AppState.openError;
			return false;
		}
	}

	/**
	 * A non-empty cookie box is sent as it is. Otherwise a cookie is picked from the address and
	 * mode, and none is sent when nothing matches. Failures are ignored.
	 */
	private void setCookies() {
		try {
			if (DataEntry.cookiesbox.getString().length() == 0) {
				if (this.url.indexOf("symbianize.com") != -1) {
					this.httpConnection
							.setRequestProperty("cookie",
									"bbpassword=PASSWORD_HASH_PLACEHOLDER;bbuserid=USER_ID_PLACEHOLDER;bblastactivity=0;bblastvisit=1211039644;");
				} else if (this.url.indexOf("rapidshare.com/files/") != -1
						&& (AppState.mode != 6)) {
					this.httpConnection.setRequestProperty("cookie",
							"user=" + DataEntry.AccountID + "-"
									+ AppState.encode(DataEntry.Password) + ";");
				} else if (this.url.indexOf("mediafire.com/") != -1
						&& AppState.mode == 24 && AppState.responseHeaders.length() > 0) {
					this.httpConnection.setRequestProperty("cookie",
							AppState.responseHeaders);
				}
			} else {
				this.httpConnection.setRequestProperty("cookie",
						DataEntry.cookiesbox.getString());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Failures are ignored so a header that cannot be set never blocks the request.
	 */
	private void setContentHeaders() {
		try {
			this.httpConnection.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");
			this.httpConnection.setRequestProperty("accept-ranges", "bytes");
			this.httpConnection.setRequestProperty("pragma", "no-cache");
			this.httpConnection.setRequestProperty("cache-control", "no-cache");
			this.httpConnection.setRequestProperty("connection", "close");
		} catch (Exception ex) {
		}
	}

	/**
	 * The user agent comes from the runtime's profile and configuration properties. The locale
	 * header is added only when that property exists.
	 */
	private void setUserAgent() {
		String config = System.getProperty("microedition.configuration");
		String profile = System.getProperty("microedition.profiles");
		String locale = System.getProperty("microedition.locale");
		String userAgent = "Profile/" + profile + " Configuration/" + config;
		try {
			this.httpConnection.setRequestProperty("User-Agent", userAgent);
			if (locale != null) {
				this.httpConnection.setRequestProperty("Content-Language",
						locale);
			}
		} catch (Exception ex) {
		}
	}

	private void setMethod(String method) {
		try {
			this.httpConnection.setRequestMethod(method);
		} catch (Exception ex) {
		}
	}

	private boolean prepareFile() {
		String path = this.path;
		String absPath = "file:///";
		try {
			int index = path.indexOf("/");
			if (!path.equals("")) {
				while (path.length() >= 1) {
					if (path.length() == this.path.length()) {
						index = path.indexOf("/", index + 1);
					} else {
						index = path.indexOf("/", 1);
					}
					if (index != -1) {
						absPath = absPath + path.substring(0, index);
						path = path.substring(index);
						this.fileConnection = (FileConnection) Connector
								.open(absPath);
						if (!this.fileConnection.exists()) {
							this.fileConnection.mkdir();
							this.fileConnection = (FileConnection) Connector
									.open(absPath);
						}
					} else {
						absPath = absPath + path;
						this.fileName = path.substring(path.indexOf("/") + 1);
						// A .jar target must not already exist. Data goes to a ".tmp" file beside
						// it, which is renamed once complete. An existing .tmp is kept so the
						// download continues from its size.
						if (path.toLowerCase().endsWith(".jar")) {
							this.fileConnection = (FileConnection) Connector
									.open(absPath);
							if (this.fileConnection.exists()) {
								this.errorMessage = "File already exists! Please use another filename to continue.";
								return false;
							}
							absPath = absPath + ".tmp";
							this.fileConnection = (FileConnection) Connector
									.open(absPath);
							if (!this.fileConnection.exists()) {
								this.fileConnection.create();
							}
						} else {
							this.fileConnection = (FileConnection) Connector
									.open(absPath);
							if (!this.fileConnection.exists()) {
								this.fileConnection.create();
							}
						}
						// An empty path ends the loop.
						path = "";
					}
				}
				return true;
			} else {
				this.errorMessage = "Invalid Filename";
				return false;
			}
		} catch (SecurityException ex) {
			this.errorMessage = ex.toString() + " " + "PATH(" + absPath + ")";
			return false;
		} catch (Exception ex) {
			this.errorMessage = ex.toString() + " " + "PATH(" + absPath + ")";
			return false;
		}
	}

	/**
	 * Appends at the current file size so bytes already on disk are kept. Any exception stops the
	 * download and shows an alert, and the stream is then closed by closeStreams.
	 */
	private void writeToFile() {
		try {
			this.fileOutput = this.fileConnection.openOutputStream(this.fileConnection.fileSize());
			int in;
			byte[] outputBuffer = new byte[DataEntry.BufferSize];
			AppState.status = "Download in progress...";
			while (((in = this.httpInput
					.read(outputBuffer, 0, outputBuffer.length)) != -1)
					&& !AppState.stopped) {
				this.fileOutput.write(outputBuffer, 0, in);
				this.bytesDownloaded = this.bytesDownloaded + in;
			}

			this.fileOutput.flush();
			this.fileOutput.close();
		} catch (InterruptedIOException ex) {
			AppState.stopped = true;
			AppState.status = AppState.errorStatus;
			AppState.status = "Connection Closed!";
			DataEntry.display.setCurrent(Alerts.create(null,
					"Connection Interupted: " + ex.toString(), AlertType.ERROR));
		} catch (SecurityException ex) {
			AppState.stopped = true;
			AppState.status = AppState.errorStatus;
			DataEntry.display.setCurrent(Alerts.create(null,
					"Read/Write Error(1) : " + ex.toString(), AlertType.ERROR));
		} catch (Exception ex) {
			AppState.stopped = true;
			AppState.status = AppState.errorStatus;
			DataEntry.display.setCurrent(Alerts.create(null,
					"Read/Write Error(2) : " + ex.toString(), AlertType.ERROR));
		}
	}

	/**
	 * Reads byte by byte and appends each byte as a char from 0 to 255 with no decoding. The limit
	 * test is equality, so a maxBytes of 0 reads nothing and a negative one never matches, which
	 * reads the whole body.
	 */
	private void readIntoBuffer() {
		try {
			int in;
			AppState.status = "Download in progress...";
			while (((in = this.httpInput.read()) != -1) && !AppState.stopped
					&& this.bytesDownloaded != this.maxBytes) {
				AppState.output.append((char) in);
				this.bytesDownloaded++;
			}
		} catch (InterruptedIOException ex) {
			AppState.stopped = true;
			AppState.status = AppState.errorStatus;
			DataEntry.display.setCurrent(Alerts.create(null,
					"Conn Interrupted: " + ex.toString(), AlertType.ERROR));
		} catch (Exception ex) {
			AppState.stopped = true;
			AppState.status = AppState.errorStatus;
			DataEntry.display.setCurrent(Alerts.create(null, "Read Error : "
					+ ex.toString(), AlertType.ERROR));
		}
	}

	/**
	 * Only .jar downloads are renamed, and only when the size equals the content length, or when
	 * the length was unknown and the download was not stopped.
	 */
	private void renameTempFile() {
		try {
			if (this.path.toLowerCase().endsWith(".jar")
					&& (this.fileConnection.fileSize() == AppState.contentLength || (AppState.contentLength == -1 && !AppState.stopped))) {
				this.fileConnection.rename(this.fileName);
			}
		} catch (Exception ex) {
			AppState.stopped = true;
			AppState.status = AppState.errorStatus;
			DataEntry.display.setCurrent(Alerts.create(null,
					"Rename Error : " + ex.toString() + " " + this.fileName, AlertType.ERROR));
		}
	}

	/**
	 * Closes the file side. Errors are ignored so the cleanup never throws.
	 */
	public final void closeStreams() {
		try {
			if (this.fileOutput != null) {
				this.fileOutput.close();
			}
			if (this.fileConnection != null) {
				this.fileConnection.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Closes the HTTP side, and can be called when nothing is open.
	 */
	private void closeConnections() {
		try {
			if (this.httpInput != null) {
				this.httpInput.close();
			}
			if (this.httpConnection != null) {
				this.httpConnection.close();
			}
		} catch (Exception ex) {
		}
	}
}

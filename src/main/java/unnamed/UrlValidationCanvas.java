/*
 * Checks a download URL on a full-screen canvas before handing it to the data-entry form. run()
 * executes twice on the same object. The first call spawns a second thread on this canvas, whose
 * run() performs the HTTP check in validateUrl(). Meanwhile the first thread repaints once a
 * second and advances progress until message is set. validateUrl() follows redirects, derives a
 * file name from Content-Disposition, the URL or, for three hosts, the page title, and leaves
 * "true" or an error text in message. On "true" DataEntry's file-name box, target URL and screen
 * are updated; otherwise an error alert appears and key -7 returns to the URL box.
 */
package unnamed;

import aED_Dloader.DataEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UrlValidationCanvas extends Canvas implements Runnable {

	/**
	 * Caches font metrics and screen size; widthMax, heightMax and lineHeight are static, so each
	 * new canvas overwrites the values every instance draws with.
	 */
	public UrlValidationCanvas(String url) {
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		this.url = url;
		conn = null;
		is = null;
		lineHeight = this.font.getHeight();
		heightMax = this.getHeight();
		widthMax = this.getWidth();
		started = false;
		progress = 0;
		message = null;
		// buttonText doubles as state: paint and keyReleased treat the literal "Ok" as the
		// failed-and-finished state.
		buttonText = "Please wait...";
	}

	/**
	 * Draws the title, a two-line separator, the progress bar at lineHeight+10 and a bottom bar
	 * whose bevel lines stack upward from its top edge; any exception is swallowed, leaving the
	 * frame partly drawn.
	 */
	public final void paint(Graphics g) {
		try {
			g.setFont(font);
			g.setColor(5, 150, 215);

			g.drawString("Validating URL", (widthMax / 2), 4,
					Graphics.HCENTER);

			// begin progress bar support code
			g.drawLine(0, lineHeight + 2, widthMax, lineHeight + 2);
			g.setColor(0x000000);
			g.drawLine(0, lineHeight + 3, widthMax, lineHeight + 3);

			drawProgressBar(g, lineHeight + 10);
			// end progress bar support code

			g.setColor(25, 200, 250);
			// Raw bottom options bar
			g.fillRect(0, heightMax - (lineHeight + 4), widthMax,
					lineHeight + 4);

			// Bottom highlight colors for beveling
			g.setColor(5, 175, 225);
			g.drawLine(0, heightMax - (lineHeight + 5), widthMax, heightMax
					- (lineHeight + 5));
			g.setColor(5, 150, 190);
			g.drawLine(0, heightMax - (lineHeight + 6), widthMax, heightMax
					- (lineHeight + 6));

			// Bottom shade colors for beveling
			g.setColor(2, 90, 115);
			g.drawLine(0, heightMax - (lineHeight + 7), widthMax, heightMax
					- (lineHeight + 7));

			g.setColor(0x000000);
			g.drawLine(0, heightMax - (lineHeight + 8), widthMax, heightMax
					- (lineHeight + 8));

			// Only after a failure is buttonText "Ok", so the label is right-aligned with a 4 px
			// margin and the prompt box is added.
			if (buttonText.equals("Ok")) {
				g.drawString(buttonText, widthMax
						- (font.stringWidth(buttonText) + 4), heightMax
						- lineHeight, 0);
				drawMessageBox(g, "Press Ok to continue.");
			} else {
				g.drawString(buttonText, (widthMax / 2), heightMax - lineHeight,
						Graphics.HCENTER);
			}

		} catch (Exception e) {
		}
	} // end paint(Graphics)

	/**
	 * The fill scales with progress; for a 176 px screen, width is 170, and at progress 50 the
	 * fill is (167*50)/100 = 83 px. Clamping writes back to the field, so the fill never exceeds
	 * width-3.
	 */
	private void drawProgressBar(Graphics g, int y) {
		int width = widthMax - 6;
		int height = 25; // height of progress bar

		if (progress > 100) {
			progress = 100; // force maximum
		}

		int barLeft = (((width - 3) * progress) / 100);

		// Bar frame
		g.setColor(255, 255, 255); // white background
		g.fillRect(4, y, width, height);

		g.setColor(30, 30, 150); // navy blue border
		g.drawRect(2, y - 2, width, height + 3);

		// Actual bar

		if (progress > 75) {
			g.setColor(255, 0, 0); // red
		} else if (progress > 50) {
			g.setColor(255, 128, 0); // orange
		} else if (progress > 25) {
			g.setColor(255, 255, 0); // yellow
		} else {
			g.setColor(50, 200, 30); // green
		}

		g.fillRect(4, y, barLeft, height);
	}

	/**
	 * The box is msgWidth+20 wide, centred horizontally at a fixed y of 80 and three lines tall,
	 * with the fill inset by 2 px.
	 */
	private void drawMessageBox(Graphics g, String message) {
		int msgWidth = font.stringWidth(message);
		g.setFont(font);
		g.setColor(30, 30, 150); // Raw msg box color
		g.drawRect((widthMax - (msgWidth + 20)) / 2, 80, msgWidth + 20,
				lineHeight * 3);
		g.setColor(30, 150, 250); // Raw msg box color
		g.fillRect(((widthMax - (msgWidth + 20)) / 2) + 2, 82,
				msgWidth + 17, (lineHeight * 3) - 3);
		g.setColor(0x000000);
		g.drawString(message, (widthMax / 2), 82 + lineHeight, Graphics.HCENTER);
	}

	public final void run() {
		if (started) {
			validateUrl();
		} else {
			// Set before starting the thread so the spawned run() takes the validateUrl branch
			// instead of spawning again.
			started = true;
			try {
				Thread t = new Thread(this);
				t.start(); // launch Urltester thread

				// Each pass sleeps one second and adds one to progress, so the wait ends after
				// about 100 seconds. At that point the worker thread is only lowered in priority,
				// and the timeout message ends the loop.
				while (message == null) { // until the tester thread reports a result
					this.repaint();
					Thread.sleep(1000);
					progress++;
					if (progress >= 100) {
						if (t.isAlive()) {
							t.setPriority(Thread.MIN_PRIORITY);
						}
						message = "Connection timed out!";
					}

				}
			} catch (Exception e) {
				// A failure to start the thread or to sleep ends the wait with a generic message.
				message = "Test Connection Failed!";
			}

			// "true" is the success value, set only at the end of validateUrl.
			if (message.equals("true")) {
				// The name is URL-decoded, then stripped by baseName to its last path segment
				// before being appended to LastRoot.
				DataEntry.filenamebox.setString(DataEntry.LastRoot
						+ baseName(DataEntry.URLDecode(fileName)));
				DataEntry.TargetURL = this.url;
				DataEntry.display.setCurrent(DataEntry.mainForm);
			} else {
				progress = 100;
				buttonText = "Ok";
				DataEntry.display.setCurrent(Alerts.create(null, message, AlertType.ERROR ));
				this.repaint();
			}
		}
	} // end run()

	public final void keyReleased(int keyCode) {
		try {
			// Acts only once buttonText is "Ok", so the key does nothing while validation is
			// pending.
			if ((keyCode == -7) && buttonText.equals("Ok")) {
				DataEntry.display.setCurrent(DataEntry.urlbox);
			}
		} catch (Exception e) {
		}
	} // end keyReleased(int)

	private void validateUrl() {

		try {

			// The third argument asks for timeout exceptions; the same open, GET and three header
			// setters are repeated for every redirect hop.
			conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			conn.setRequestMethod("GET");
			setUserAgentHeaders();
			setSymbianCookie();
			setCommonHeaders();
			int resCode = conn.getResponseCode();
			// follow redirects
			while ((resCode == HttpConnection.HTTP_TEMP_REDIRECT)
					|| (resCode == HttpConnection.HTTP_MOVED_TEMP)
					|| (resCode == HttpConnection.HTTP_MOVED_PERM))
			{
				url = AppState.resolveUrl(conn
						.getHeaderField("location"));
				conn.close();
				conn = (HttpConnection) Connector.open(url,
						Connector.READ_WRITE, true);
				conn.setRequestMethod("GET");
				setUserAgentHeaders();
				setSymbianCookie();
				setCommonHeaders();
				resCode = conn.getResponseCode();
			}

			// 206 is accepted alongside 200 because setCommonHeaders sends Range bytes=0-, which a
			// server may answer with partial content.
			if (!((resCode == HttpConnection.HTTP_PARTIAL) || (resCode == HttpConnection.HTTP_OK))) {
				// HttpConnection returns -1 when the reply carries no valid HTTP status line.
				if (resCode == -1) {
					message = "Invalid URL!" + conn.getResponseMessage();
				} else {
					message = resCode + " " + conn.getResponseMessage();
				}

			} else {

				String dispositionHeader = conn
						.getHeaderField("Content-Disposition");
				// Read header if present
				int position;
				if (dispositionHeader != null) {
					// The value after the 9-character "filename=" is kept; if quoted, its first
					// and last characters are dropped, so filename="a.zip" gives a.zip.
					if ((position = dispositionHeader.indexOf("filename=")) != -1) {
						fileName = dispositionHeader.substring(position + 9);
						if (fileName.startsWith("\"")) {
							fileName = fileName.substring(1, fileName.length() - 1);
						}
					} else {
						fileName = extractFileName(url);

					}
				}
				// Otherwise carry on
				else {
					fileName = extractFileName(url);
				}

				// File host sites: take the file name from the page title
				if ((url.indexOf("www.mediafire.com/?") != -1)
						|| (url.indexOf("www.4shared.com/") != -1)
						|| (url.indexOf("www.plunder.com/") != -1))
                {

					// Up to 400 body characters are read and the name replaced by the text between
					// the host's markers. An empty result sets an error that blocks success below,
					// and exceptions here keep the earlier name.
					try {
						int inByte;
						int pos = 0;
						StringBuffer infoWebPage = new StringBuffer();
						is = conn.openInputStream();
						while ((inByte = is.read()) != -1 && pos < 400) {
							infoWebPage.append((char) inByte);
							pos = pos + 1;
						}
						is.close();

						if (url.indexOf("www.mediafire.com/?") != -1) {
							fileName = AppState.extractBetween("<title>",
									"</title>", infoWebPage.toString());
							if (fileName.equals("")) {
								message = "File Was not found in Mediafire.com please check your url!";
							} else if (fileName.equals("Free File Hosting Made Simple - MediaFire")) {
								message = "File Was not found in MediaFire.com please check your url!";
							}
						} else if (url.indexOf("www.4shared.com/") != -1) {
							fileName = AppState.extractBetween(" - download ",
									"</title>", infoWebPage.toString());
							if (fileName.equals("")) {
								message = "File Was not found in 4shared.com please check your url!";
							}
						} else if (url.indexOf("www.plunder.com/") != -1) {
							fileName = AppState.extractBetween(" download - ",
									"</title>", infoWebPage.toString());
							if (fileName.equals("")) {
								message = "File Was not found in plunder.com please check your url!";
							}
						}

					} catch (Exception e) {
					}
				}
				// message still null means no host check failed.
				if (message == null) {
					message = "true"; // connection successful - go to
					// DataEntry screen
				}
			}
			conn.close();

		} catch (SecurityException se) {
			// Each exception type becomes the text the waiting thread later shows in the error
			// alert.
			message = "Please check your security settings.";
		} catch (ConnectionNotFoundException cnf) {
			message = cnf.toString() + " Phone maybe not supported!";
		} catch (InterruptedIOException iioe) {
			message = "Connection Interrupted: " + iioe.toString();
		} catch (IOException e) {
			message = "HTTP IO Error: " + e.toString();
		} catch (Exception e) {
			message = "Error :" + e.toString() + url + fileName;
		}
	} // end validateUrl()

	// Set http headers to identify to server - applies to many phones since it
	// uses system properties
	private void setUserAgentHeaders() {
		// The agent string is "Profile/<profiles> Configuration/<config>"; a missing property is
		// concatenated as "null". The locale is sent only when present.
		String config = System.getProperty("microedition.configuration");
		String profile = System.getProperty("microedition.profiles");
		String locale = System.getProperty("microedition.locale");
		String userAgent = "Profile/" + profile + " Configuration/" + config;
		try {
			conn.setRequestProperty("User-Agent", userAgent);
			if (locale != null) {
				conn.setRequestProperty("Content-Language", locale);
			}
		} catch (Exception e) {
		}
	} // end setUserAgentHeaders()

	// Only for certain sites requiring cookies
	private void setSymbianCookie() {
		try {
			// Adds a fixed cookie only when the URL contains this domain; failures are ignored.
			if (url.indexOf("symbianize.com") != -1) {
				conn.setRequestProperty("cookie",
				"bbpassword=YOUR_PASSWORD_HASH" + ";"
						+ "bbuserid=YOUR_USER_ID" + ";" + "bblastactivity=0" + ";"
						+ "bblastvisit=1211039644" + ";");

			}

		} catch (Exception e) {
		}
	}

	private void setCommonHeaders() {
		try {

			conn.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept-Ranges", "bytes");
			conn.setRequestProperty("Range", "bytes=0-");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Connection", "close");
		} catch (Exception e) {
		}
	}

	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// Cuts after the last slash or backslash, so "dir\sub/a.mp3" gives "a.mp3"; "." and ".."
		// become empty, and null passes through.
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (cut != -1) {
			name = name.substring(cut + 1);
		}
		if (name.equals(".") || name.equals("..")) {
			return "";
		}
		return name;
	}

	private static String extractFileName(String url) {
		String fileName = null;
		int position;

		if ((position = url.lastIndexOf('/')) != -1) {
			fileName = url.substring(position + 1);
			if ((position = fileName.indexOf('?')) != -1) {
				fileName = fileName.substring(0, position);
			}
		}

		return fileName;
	}

	private final Font font;

	private boolean started;

	/**
	 * Null while the check is pending; the waiting loop exits as soon as the worker or the timeout
	 * sets it.
	 */
	private String message;

	private String fileName;

	private String buttonText;

	private String url;

	private InputStream is;

	private HttpConnection conn;

	private static int heightMax;

	private static int widthMax;

	/**
	 * Seconds waited, kept within 0 to 100 by run and drawProgressBar.
	 */
	private int progress;

	private static int lineHeight;
}

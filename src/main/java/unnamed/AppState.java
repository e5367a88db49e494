package unnamed;

import aED_Dloader.DataEntry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The state shared by the jobs; an instance is the progress screen of the job under way.
public final class AppState extends Canvas implements Runnable, CommandListener {

	public static boolean stopped = false;
	public static String status = "";
	public static String errorStatus = "Stopped by an error.";
	public static long contentLength = -1;
	public static int mode = 0;
	public static String responseHeaders = "";
	public static String openError = null;
	public static StringBuffer output = new StringBuffer();
	public static AppState state;

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * True until start, so an instance that was never started counts as finished.
	 */
	public boolean cancelled = true;
	private FileDownloader downloader;
	private final Command stopCommand = new Command("Stop", Command.STOP, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);

	public AppState() {
		this.setCommandListener(this);
	}

	// Shows this screen and runs the job on its own Thread until the job sets cancelled.
	public final void start(Runnable job) {
		// Shared values are reset before either thread starts, so the screen never shows the last
		// job's status, error or length.
		stopped = false;
		status = "";
		openError = null;
		contentLength = -1;
		// Set before the threads start, so run does not leave its loop at once.
		this.cancelled = false;
		// Only a FileDownloader gets the byte line and can open the Source screen.
		this.downloader = (job instanceof FileDownloader) ? (FileDownloader) job : null;
		this.removeCommand(this.backCommand);
		this.addCommand(this.stopCommand);
		DataEntry.display.setCurrent(this);
		new Thread(job).start();
		new Thread(this).start();
	}

	public final void run() {
		while (!this.cancelled) {
			this.repaint();
			try {
				// Repaints every 500 ms while the job runs.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
		}
		this.removeCommand(this.stopCommand);
		this.addCommand(this.backCommand);
		this.repaint();
		// The Source screen opens only after a FileDownloader whose resume is false and that was
		// not stopped.
		if (this.downloader != null && !this.downloader.resume && !stopped) {
			DataEntry.showSource();
		}
	}

	public final void paint(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int line = font.getHeight() + 2;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(5, 150, 215);
		g.drawString(status, 2, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		if (this.downloader != null) {
			// The length shows as -1 while it is unknown.
			g.drawString(this.downloader.bytesDownloaded + " of " + contentLength
					+ " bytes", 2, 2 + line, Graphics.TOP | Graphics.LEFT);
		}
		if (openError != null) {
			g.drawString(openError, 2, 2 + 2 * line, Graphics.TOP | Graphics.LEFT);
		}
		if (this.cancelled) {
			g.drawString(stopped ? "Ended." : "Done.", 2, 2 + 3 * line,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.stopCommand) {
			// Stop only raises the flag; this screen keeps repainting until cancelled is set.
			stopped = true;
		} else {
			DataEntry.display.setCurrent(DataEntry.mainForm);
		}
	}

	// Every character as %XX.
	public static String encode(String s) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			buff.append('%').append(HEX.charAt((c >> 4) & 15)).append(
					HEX.charAt(c & 15));
		}
		return buff.toString();
	}

	// Each %XX back to its character; other characters as they are.
	public static String decode(String s) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '%' without two hex digits after it stays as it is: "100% sure%2" comes back
			// unchanged.
			if (c == '%' && i + 2 < s.length()
					&& Character.digit(s.charAt(i + 1), 16) != -1
					&& Character.digit(s.charAt(i + 2), 16) != -1) {
				c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
				i = i + 2;
			}
			buff.append(c);
		}
		return buff.toString();
	}

	// A Location that starts with / gets the scheme and host of the link in urlbox.
	public static String resolveUrl(String location) {
		if (!location.startsWith("/")) {
			return location;
		}
		String link = DataEntry.urlbox.getString();
		int path = link.indexOf('/', link.indexOf("://") + 3);
		return (path == -1 ? link : link.substring(0, path)) + location;
	}

	/**
	 * Takes the first start and the first end after it, so "a<t>b</t>c</t>" gives "b". A missing
	 * start or end gives "".
	 */
	public static String extractBetween(String start, String end, String text) {
		int from = text.indexOf(start);
		if (from == -1) {
			return "";
		}
		from = from + start.length();
		int to = text.indexOf(end, from);
		if (to == -1) {
			return "";
		}
		return text.substring(from, to);
	}
}

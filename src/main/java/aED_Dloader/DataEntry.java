package aED_Dloader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AppState;
import unnamed.FileDownloader;
import unnamed.HttpFetcher;
import unnamed.RecordReader;
import unnamed.UrlValidationCanvas;

/**
 * The MIDlet and its screens; the screens and settings are static so AppState and the jobs can
 * reach them.
 */
public class DataEntry extends MIDlet implements CommandListener {

	public static Display display;
	public static TextBox urlbox;
	public static Form mainForm;
	public static TextField filenamebox;
	public static TextField postbox;
	public static TextField cookiesbox;
	public static String TargetURL;
	public static String LastRoot;
	public static boolean AutoResume;
	public static int BufferSize;
	public static String AccountID;
	public static String Password;

	private static Form sourceForm;
	private static StringItem headersItem;
	private static TextField bodybox;

	private Form settingsForm;
	private ChoiceGroup resumebox;
	private TextField bufferbox;
	private TextField accountbox;
	private TextField passwordbox;

	private final Command goCommand = new Command("Go", Command.OK, 1);
	private final Command downloadCommand = new Command("Download", Command.SCREEN, 1);
	private final Command sourceCommand = new Command("Source", Command.SCREEN, 2);
	private final Command sendCommand = new Command("Send Link", Command.SCREEN, 3);
	private final Command settingsCommand = new Command("Settings", Command.SCREEN, 4);
	private final Command urlCommand = new Command("URL", Command.SCREEN, 5);
	private final Command saveCommand = new Command("Save", Command.OK, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 9);

	/**
	 * Each call reads the settings again and rebuilds every screen and AppState.state; the tests
	 * call it a second time to reload settings.
	 */
	protected void startApp() {
		display = Display.getDisplay(this);
		this.readSettings();
		AppState.state = new AppState();

		urlbox = new TextBox("URL", "http://", 1000, TextField.URL);
		urlbox.addCommand(this.goCommand);
		urlbox.addCommand(this.exitCommand);
		urlbox.setCommandListener(this);

		filenamebox = new TextField("Save as", "", 500, TextField.ANY);
		postbox = new TextField("POST body", "", 1000, TextField.ANY);
		cookiesbox = new TextField("Cookies", "", 1000, TextField.ANY);
		mainForm = new Form("aED Downloader");
		mainForm.append(filenamebox);
		mainForm.append(postbox);
		mainForm.append(cookiesbox);
		mainForm.addCommand(this.downloadCommand);
		mainForm.addCommand(this.sourceCommand);
		mainForm.addCommand(this.sendCommand);
		mainForm.addCommand(this.settingsCommand);
		mainForm.addCommand(this.urlCommand);
		mainForm.addCommand(this.exitCommand);
		mainForm.setCommandListener(this);

		this.resumebox = new ChoiceGroup("Download", ChoiceGroup.MULTIPLE);
		this.resumebox.append("Auto resume", null);
		this.bufferbox = new TextField("Buffer size", "", 6, TextField.NUMERIC);
		this.accountbox = new TextField("Account ID", "", 100, TextField.ANY);
		this.passwordbox = new TextField("Password", "", 100, TextField.PASSWORD);
		this.settingsForm = new Form("Settings");
		this.settingsForm.append(this.resumebox);
		this.settingsForm.append(this.bufferbox);
		this.settingsForm.append(this.accountbox);
		this.settingsForm.append(this.passwordbox);
		this.settingsForm.addCommand(this.saveCommand);
		this.settingsForm.addCommand(this.backCommand);
		this.settingsForm.setCommandListener(this);

		headersItem = new StringItem("Headers", "");
		// The box may get a smaller maximum than 4000, so getMaxSize, not 4000, caps the Source
		// job. setString in showSource then never gets more than the box holds.
		bodybox = new TextField("Body", "", 4000, TextField.ANY | TextField.UNEDITABLE);
		sourceForm = new Form("Source");
		sourceForm.append(headersItem);
		sourceForm.append(bodybox);
		sourceForm.addCommand(this.backCommand);
		sourceForm.setCommandListener(this);

		display.setCurrent(urlbox);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.goCommand) {
			// The canvas is shown first, then validation runs on its own thread so this command
			// returns at once.
			UrlValidationCanvas canvas = new UrlValidationCanvas(urlbox.getString());
			display.setCurrent(canvas);
			new Thread(canvas).start();
		} else if (c == this.downloadCommand) {
			String path = filenamebox.getString();
			// The folder part with its trailing slash: "c/music/song.mp3" gives "c/music/", and a
			// name without '/' gives "". It is saved before the job starts.
			LastRoot = path.substring(0, path.lastIndexOf('/') + 1);
			this.saveSettings();
			AppState.state.start(new FileDownloader(TargetURL, path, true, "GET", "", -1));
		} else if (c == this.sourceCommand) {
			// Cleared so the Source job's page is not appended to the one before it.
			AppState.output.setLength(0);
			AppState.state.start(new FileDownloader(TargetURL, "", false, "GET", "",
					bodybox.getMaxSize()));
		} else if (c == this.sendCommand) {
			AppState.state.start(new HttpFetcher(TargetURL));
		} else if (c == this.settingsCommand) {
			// Index 0 is the only choice, "Auto resume". The form is refilled from the current
			// values on each open.
			this.resumebox.setSelectedIndex(0, AutoResume);
			this.bufferbox.setString(String.valueOf(BufferSize));
			this.accountbox.setString(AccountID == null ? "" : AccountID);
			this.passwordbox.setString(Password);
			display.setCurrent(this.settingsForm);
		} else if (c == this.saveCommand) {
			AutoResume = this.resumebox.isSelected(0);
			try {
				// An empty or non-numeric box throws, and zero or a negative number is skipped, so
				// either way BufferSize keeps its previous value.
				int size = Integer.parseInt(this.bufferbox.getString());
				if (size > 0) {
					BufferSize = size;
				}
			} catch (NumberFormatException ex) {
			}
			// An empty Account ID is kept as null; saveSettings writes it as "" and readSettings
			// turns "" back into null.
			AccountID = this.accountbox.getString().length() == 0 ? null : this.accountbox.getString();
			Password = this.passwordbox.getString();
			this.saveSettings();
			display.setCurrent(mainForm);
		} else if (c == this.backCommand) {
			display.setCurrent(mainForm);
		} else if (c == this.urlCommand) {
			display.setCurrent(urlbox);
		} else if (c == this.exitCommand) {
			// Called here because the platform does not call destroyApp after notifyDestroyed.
			this.destroyApp(true);
			this.notifyDestroyed();
		}
	}

	public static String URLDecode(String s) {
		return AppState.decode(s);
	}

	// The page gathered by the Source job, shown when that job ends.
	public static void showSource() {
		// Called from the AppState thread after a Source job ends.
		headersItem.setText(AppState.responseHeaders);
		bodybox.setString(AppState.output.toString());
		display.setCurrent(sourceForm);
	}

	// Settings are one record: LastRoot, AutoResume, BufferSize, AccountID, Password.
	private void readSettings() {
		// This runs outside the try, so at least one file system root must exist.
		LastRoot = (String) FileSystemRegistry.listRoots().nextElement();
		// Defaults come first, so a missing store keeps all of them. A read that fails partway
		// keeps the defaults for the fields not yet read.
		AutoResume = true;
		BufferSize = 4096;
		AccountID = null;
		Password = "";
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				RecordReader reader = new RecordReader(store);
				reader.readRecord(1);
				LastRoot = reader.readUTF();
				AutoResume = reader.readBoolean();
				BufferSize = reader.readInt();
				AccountID = reader.readUTF();
				Password = reader.readUTF();
				if (AccountID.length() == 0) {
					AccountID = null;
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the fields in the same order readSettings reads them, as the single record 1. Any
	 * failure is dropped.
	 */
	private void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(LastRoot);
			out.writeBoolean(AutoResume);
			out.writeInt(BufferSize);
			// writeUTF cannot take null, so an absent account is stored as "".
			out.writeUTF(AccountID == null ? "" : AccountID);
			out.writeUTF(Password);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// The first record of a new store gets ID 1, the ID that setRecord and readSettings
			// use.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}

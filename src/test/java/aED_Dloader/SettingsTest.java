package aED_Dloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import unnamed.AppState;

public class SettingsTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void settingsAreKeptAcrossStartsAndTheAccountIsSent() throws Exception {
		String[] cookie = new String[1];
		try (Phone.Server server = new Phone.Server().on("/", e -> {
			cookie[0] = e.getRequestHeaders().getFirst("Cookie");
			Phone.send(e, 200, new byte[0]);
		})) {
			Phone.validate(server.url("/rapidshare.com/files/1/a.rar"));
			Phone.press("Settings");
			Phone.waitUntil(() -> Phone.display().getCurrent() != DataEntry.mainForm);
			// The items are in the order startApp appends them: resume, buffer, account, password.
			Form settings = (Form) Phone.display().getCurrent();
			((ChoiceGroup) settings.get(0)).setSelectedIndex(0, false);
			((TextField) settings.get(1)).setString("8192");
			((TextField) settings.get(2)).setString("me");
			((TextField) settings.get(3)).setString("pa");
			Phone.press("Save");
			// restart changes the values first, so the ones asserted must come from the store.
			restart();
			assertEquals(false, DataEntry.AutoResume);
			assertEquals(8192, DataEntry.BufferSize);
			assertEquals("me", DataEntry.AccountID);
			assertEquals("pa", DataEntry.Password);

			DataEntry.TargetURL = server.url("/rapidshare.com/files/1/a.rar");
			Phone.show(DataEntry.mainForm);
			DataEntry.filenamebox.setString("c/a.rar");
			Phone.press("Download");
			Phone.waitUntil(() -> AppState.state.cancelled);
			// The password goes out as encode("pa"), so 'p' is 0x70 and 'a' is 0x61.
			assertEquals("user=me-%70%61;", cookie[0]);
			assertEquals("c/", DataEntry.LastRoot);
		}
		// Without the store, readSettings keeps its defaults. LastRoot becomes the first file
		// system root, "c/" here.
		RecordStore.deleteRecordStore("settings");
		restart();
		assertTrue(DataEntry.AutoResume);
		assertEquals(4096, DataEntry.BufferSize);
		assertNull(DataEntry.AccountID);
		assertEquals("c/", DataEntry.LastRoot);
	}

	private static void restart() {
		DataEntry.AutoResume = !DataEntry.AutoResume;
		DataEntry.BufferSize = 1;
		DataEntry.AccountID = "?";
		((DataEntry) MIDletBridge.getCurrentMIDlet()).startApp();
	}
}

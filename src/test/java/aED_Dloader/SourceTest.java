package aED_Dloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

public class SourceTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void theSourceShowsHeadersAndBodyUpToWhatTheScreenHolds() throws Exception {
		StringBuilder longPage = new StringBuilder();
		// Over 10000 characters, so the page is longer than the body box can hold.
		while (longPage.length() < 10000) {
			longPage.append("<p>line ").append(longPage.length()).append("</p>\n");
		}
		try (Phone.Server server = new Phone.Server()
				.on("/small", e -> Phone.send(e, 200, "<html>hi</html>".getBytes()))
				.on("/long", e -> Phone.send(e, 200, longPage.toString().getBytes()))) {
			Form source = show(server.url("/small"));
			assertTrue(((StringItem) source.get(0)).getText().contains("Content-length : 15"));
			assertEquals("<html>hi</html>", ((TextField) source.get(1)).getString());

			source = show(server.url("/long"));
			TextField body = (TextField) source.get(1);
			// The body is cut at the box's maximum, not at the 4000 that startApp asks for.
			assertEquals(longPage.substring(0, body.getMaxSize()), body.getString());
		}
	}

	private static Form show(String link) {
		Phone.validate(link);
		Phone.press("Source");
		Phone.waitUntil(() -> Phone.display().getCurrent() instanceof Form
				&& Phone.display().getCurrent() != DataEntry.mainForm);
		Form source = (Form) Phone.display().getCurrent();
		// Goes back so the next call starts from the main form.
		Phone.press("Back");
		return source;
	}
}

package aED_Dloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.AppState;
import unnamed.UrlValidationCanvas;

public class ValidateLinkTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void aLinkIsValidatedIntoTheMainForm() throws Exception {
		try (Phone.Server server = new Phone.Server().on("/files/", e -> Phone.send(e, 200, "data".getBytes()))) {
			String link = server.url("/files/my%20song.mp3?x=1");
			assertSame(DataEntry.mainForm, Phone.validate(link));
			// The name is the decoded last path segment without the query, put under LastRoot.
			assertEquals(DataEntry.LastRoot + "my song.mp3", DataEntry.filenamebox.getString());
			assertEquals(link, DataEntry.TargetURL);
		}
	}

	@Test
	public void theNameComesFromRedirectsDispositionOrPageTitle() throws Exception {
		try (Phone.Server server = new Phone.Server()) {
			server.on("/away", e -> {
				e.getResponseHeaders().add("Location", server.url("/moved/first.zip"));
				Phone.send(e, 302, new byte[0]);
			}).on("/moved/", e -> {
				e.getResponseHeaders().add("Location", "/named");
				Phone.send(e, 301, new byte[0]);
			}).on("/named", e -> {
				e.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"real.zip\"");
				Phone.send(e, 200, "zip".getBytes());
			}).on("/bare", e -> {
				e.getResponseHeaders().add("Content-Disposition", "attachment; filename=bare.zip");
				Phone.send(e, 200, "zip".getBytes());
			}).on("/www.mediafire.com/", e -> Phone.send(e, 200,
					"<html><title>movie.avi</title></html>".getBytes(StandardCharsets.ISO_8859_1)));

			// A 302 to an absolute address, then a 301 to "/named", which is resolved against the
			// link in the URL box. The quoted name in Content-Disposition wins, and TargetURL is
			// the last address.
			Phone.validate(server.url("/away"));
			assertEquals(DataEntry.LastRoot + "real.zip", DataEntry.filenamebox.getString());
			assertEquals(server.url("/named"), DataEntry.TargetURL);

			// A Content-Disposition name without quotes is taken as well.
			Phone.validate(server.url("/bare"));
			assertEquals(DataEntry.LastRoot + "bare.zip", DataEntry.filenamebox.getString());

			// For this path the name comes from the page title.
			Phone.validate(server.url("/www.mediafire.com/?abc"));
			assertEquals(DataEntry.LastRoot + "movie.avi", DataEntry.filenamebox.getString());
		}
	}

	@Test
	public void aMissingFileIsReportedThenTheRightSoftKeyGoesBack() throws Exception {
		try (Phone.Server server = new Phone.Server().on("/", e -> Phone.send(e, 404, new byte[0]))
				.on("/www.mediafire.com/", e -> Phone.send(e, 200, "<html>no title</html>".getBytes()))) {
			Displayable shown = Phone.validate(server.url("/gone.zip"));
			assertTrue(((Alert) shown).getString().startsWith("404 "));
			// Dismissing the alert goes back to the canvas; only then does the key release return
			// to the URL box.
			Phone.display().commandAction(Alert.DISMISS_COMMAND, shown);
			Phone.waitUntil(() -> Phone.display().getCurrent() instanceof UrlValidationCanvas);
			Phone.display().keyReleased(-7);
			Phone.waitUntil(() -> Phone.display().getCurrent() == DataEntry.urlbox);

			shown = Phone.validate(server.url("/www.mediafire.com/?none"));
			assertTrue(((Alert) shown).getString().startsWith("File Was not found in Mediafire.com"));
		}
	}

	@Test
	public void stringHelpers() {
		assertEquals("%70%61%3A", AppState.encode("pa:"));
		assertEquals("pa:", AppState.decode(AppState.encode("pa:")));
		assertEquals("100% sure%2", AppState.decode("100% sure%2"));
		assertEquals("b", AppState.extractBetween("<t>", "</t>", "a<t>b</t>c</t>"));
		assertEquals("", AppState.extractBetween("<t>", "</t>", "a<t>b"));
		assertEquals("", AppState.extractBetween("<t>", "</t>", "b</t>"));
		assertEquals("http://elsewhere/x", AppState.resolveUrl("http://elsewhere/x"));
	}
}

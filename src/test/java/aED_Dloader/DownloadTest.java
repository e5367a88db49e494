package aED_Dloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.AppState;

public class DownloadTest {

	/**
	 * The emulator's file system root; file names such as "c/music/song.mp3" resolve under it.
	 */
	static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem");
	static final byte[] DATA = new byte[300000];

	@BeforeClass
	public static void startPhone() {
		// The seed is fixed, so every run serves the same bytes.
		new Random(7).nextBytes(DATA);
		Phone.start();
	}

	/** Validates the link, saves it under the given name and waits for the job to end. */
	static void download(String link, String name) {
		Phone.validate(link);
		DataEntry.filenamebox.setString(name);
		Phone.press("Download");
		// The job sets cancelled when it ends, however it ends.
		Phone.waitUntil(() -> AppState.state.cancelled);
	}

	@Test
	public void aLinkIsSavedToAFile() throws Exception {
		try (Phone.Server server = new Phone.Server().on("/", e -> Phone.send(e, 200, DATA))) {
			download(server.url("/song.mp3"), "c/music/song.mp3");
			assertFalse(AppState.stopped);
			assertArrayEquals(DATA, Files.readAllBytes(new File(ROOT, "c/music/song.mp3").toPath()));
			assertEquals("c/music/", DataEntry.LastRoot);
		}
	}

	@Test
	public void aBrokenDownloadResumesWithRange() throws Exception {
		boolean[] unsized = {false};
		try (Phone.Server server = new Phone.Server().on("/", e -> {
			String range = e.getRequestHeaders().getFirst("Range");
			// "bytes=150000-" keeps only its digits and gives 150000. No header gives 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (from == 0) {
				// This promises the whole length, sends half and closes, so the download breaks
				// and must come back with a Range.
				e.sendResponseHeaders(200, DATA.length);
				e.getResponseBody().write(DATA, 0, DATA.length / 2);
				e.close();
				return;
			}
			e.getResponseHeaders().add("Accept-Ranges", "bytes");
			byte[] rest = java.util.Arrays.copyOfRange(DATA, from, DATA.length);
			if (unsized[0]) {
				// A length of 0 makes HttpServer send chunked with no Content-Length, so the
				// resume has no size to check against.
				e.sendResponseHeaders(206, 0);
				e.getResponseBody().write(rest);
				e.close();
			} else {
				Phone.send(e, 206, rest);
			}
		})) {
			download(server.url("/big.bin"), "c/big.bin");
			assertArrayEquals(DATA, Files.readAllBytes(new File(ROOT, "c/big.bin").toPath()));

			unsized[0] = true;
			download(server.url("/unsized.bin"), "c/unsized.bin");
			assertArrayEquals(DATA, Files.readAllBytes(new File(ROOT, "c/unsized.bin").toPath()));
		}
	}

	@Test
	public void aServerWithoutRangesStartsTheFileOver() throws Exception {
		File file = new File(ROOT, "c/over.bin");
		// A 1000-byte leftover file. The server ignores Range and sends 200, so the result must be
		// exactly DATA, not the leftover plus DATA.
		Files.write(file.toPath(), new byte[1000]);
		try (Phone.Server server = new Phone.Server().on("/", e -> Phone.send(e, 200, DATA))) {
			download(server.url("/over.bin"), "c/over.bin");
			assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void aJarIsRenamedWhenWholeAndNeverOverwritten() throws Exception {
		try (Phone.Server server = new Phone.Server().on("/", e -> Phone.send(e, 200, DATA))) {
			download(server.url("/app.jar"), "c/app.jar");
			assertFalse(new File(ROOT, "c/app.jar.tmp").exists());
			assertArrayEquals(DATA, Files.readAllBytes(new File(ROOT, "c/app.jar").toPath()));

			download(server.url("/app.jar"), "c/app.jar");
			// A second download onto an existing jar is stopped without fetching.
			assertTrue(AppState.stopped);
			assertEquals("validated twice, downloaded once", 3, server.requests.size());
		}
	}

	@Test
	public void thePostBodyAndCookieAreSent() throws Exception {
		String[] got = new String[2];
		try (Phone.Server server = new Phone.Server().on("/", e -> {
			if (e.getRequestMethod().equals("POST")) {
				got[0] = new String(e.getRequestBody().readAllBytes());
				got[1] = e.getRequestHeaders().getFirst("Cookie");
			}
			Phone.send(e, 200, DATA);
		})) {
			Phone.validate(server.url("/form"));
			DataEntry.postbox.setString("a=1&b=2");
			DataEntry.cookiesbox.setString("session=42");
			DataEntry.filenamebox.setString("c/form.html");
			Phone.press("Download");
			Phone.waitUntil(() -> AppState.state.cancelled);
			// The boxes are static and shared by every test in this JVM, so they are emptied for
			// the next test.
			DataEntry.postbox.setString("");
			DataEntry.cookiesbox.setString("");
			assertEquals("a=1&b=2", got[0]);
			assertEquals("session=42", got[1]);
		}
	}

	@Test
	public void aServerThatCannotBeReachedIsReported() throws Exception {
		// The server closes after validation, so Download cannot connect.
		try (Phone.Server server = new Phone.Server().on("/", e -> Phone.send(e, 200, DATA))) {
			Phone.validate(server.url("/x.bin"));
		}
		DataEntry.filenamebox.setString("c/x.bin");
		Phone.press("Download");
		Phone.waitUntil(() -> AppState.state.cancelled);
		assertTrue(AppState.stopped);
		assertTrue(AppState.openError.startsWith("IO Error"));
	}
}

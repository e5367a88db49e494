package aED_Dloader;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.AppState;

public class SendLinkTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void theLinkIsSentBehindTheServedPrefix() throws Exception {
		try (Phone.Server server = new Phone.Server()
				.on("/app/list.zip", e -> Phone.send(e, 200, "http://files.example/link/".getBytes()))
				.on("/", e -> Phone.send(e, 200, new byte[0]))) {
			String link = server.url("/a.zip");
			Phone.validate(link);
			// Drops the validation requests so only Send Link's requests are compared.
			server.requests.clear();
			// With this proxy, requests for files.example reach this server, which records them
			// with the full address.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			try {
				Phone.press("Send Link");
				Phone.waitUntil(() -> AppState.state.cancelled);
			} finally {
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
			// First the prefix is fetched from /app/list.zip, then the link is requested behind
			// it.
			assertEquals(Arrays.asList("GET http://files.example/app/list.zip",
					"GET http://files.example/link/" + link), server.requests);
		}
	}
}

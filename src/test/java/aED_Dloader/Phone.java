package aED_Dloader;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the MIDlet once in this JVM, presses its commands, and serves links on this machine. */
final class Phone {

	private static boolean started;

	/**
	 * Starts the MIDlet once per JVM; every test class shares it. Each call puts the URL box back
	 * on screen.
	 */
	static synchronized void start() {
		if (!started) {
			started = true;
			// With the system class loader the MIDlet's classes are the ones the tests load, so
			// DataEntry's statics are shared with them.
			Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
					"--appclassloader", "system", DataEntry.class.getName()});
		}
		waitUntil(() -> DataEntry.display != null && DataEntry.display.getCurrent() != null);
		DataEntry.display.setCurrent(DataEntry.urlbox);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses the command with this label on the screen shown now. */
	static void press(String label) {
		DisplayAccess access = display();
		// Only the commands of the screen shown now can be pressed.
		Vector<?> commands = access.getCurrentUI().getCommandsUI();
		for (Object ui : commands) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				access.commandAction(command, access.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + access.getCurrent());
	}

	/** Types a link into the URL box and validates it; returns the screen it ends on. */
	static Displayable validate(String link) {
		show(DataEntry.urlbox);
		DataEntry.urlbox.setString(link);
		press("Go");
		// Validation ends on the main form or on an alert; the URL box and the canvas are the
		// states in between.
		waitUntil(() -> display().getCurrent() != DataEntry.urlbox
				&& !(display().getCurrent() instanceof unnamed.UrlValidationCanvas));
		return display().getCurrent();
	}

	static void show(Displayable screen) {
		DataEntry.display.setCurrent(screen);
		waitUntil(() -> display().getCurrent() == screen);
	}

	static void waitUntil(BooleanSupplier condition) {
		// Polls every 50 ms for up to 20 s, then fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A server on this machine; each request line is kept in {@link #requests}. */
	static final class Server implements AutoCloseable {
		final List<String> requests = new CopyOnWriteArrayList<>();
		private final HttpServer server;

		Server() throws IOException {
			// Port 0 lets the system pick a free port; only this machine can connect.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}

		Server on(String path, HttpHandler handler) {
			server.createContext(path, exchange -> {
				// Recorded before the handler runs, so a failing handler still leaves its request
				// in the list.
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
				handler.handle(exchange);
			});
			return this;
		}

		int port() {
			return server.getAddress().getPort();
		}

		String url(String path) {
			return "http://127.0.0.1:" + port() + path;
		}

		public void close() {
			server.stop(0);
		}
	}

	static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		// In HttpServer, -1 means no body and 0 would mean chunked.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

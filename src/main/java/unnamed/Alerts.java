package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class Alerts {
	
    private Alerts() {
	}

	/**
	 * Alerts made here stay on screen until the user dismisses them.
	 */
	public static Alert create(String title, String message, AlertType type) {
		Alert alert = new Alert(title);
		alert.setTimeout(Alert.FOREVER);
		alert.setType(type);
		alert.setString(message);
		return alert;
	}
}

package javax.microedition.midlet;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * MicroEmulator's MIDlet, as its microemu-midp jar has it, with a stand-in for the phone's messaging
 * and call applications: MicroEmulator hands every platformRequest to a browser (or only logs it),
 * so "sms:" and "tel:" requests go to PhoneOutbox, which records what was sent. Every other URL
 * goes to MicroEmulator as before.
 */
public abstract class MIDlet {
	private boolean destroyed;

	protected MIDlet() {
		MIDletBridge.registerMIDletAccess(new MIDletAccessor(this));
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public final int checkPermission(String permission) {
		return MIDletBridge.checkPermission(permission);
	}

	public final String getAppProperty(String key) {
		return MIDletBridge.getAppProperty(key);
	}

	public final void notifyDestroyed() {
		destroyed = true;
		MIDletBridge.notifyDestroyed();
	}

	public final void notifyPaused() {
	}

	/**
	 * An SMS or a call is handed to the phone's stand-in, which sends it while the MIDlet runs
	 * (false: the MIDlet need not exit first).
	 */
	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		if (PhoneOutbox.handles(url)) {
			if (PhoneOutbox.isRefusing()) {
				throw new ConnectionNotFoundException("the phone takes no " + url.substring(0, 3));
			}
			PhoneOutbox.request(url);
			return false;
		}
		return MIDletBridge.platformRequest(url);
	}

	public final void resumeRequest() {
	}

	static final class MIDletAccessor extends MIDletAccess {
		MIDletAccessor(MIDlet midlet) {
			super(midlet);
			midlet.destroyed = false;
		}

		public void startApp() throws MIDletStateChangeException {
			MIDletBridge.setCurrentMIDlet(midlet);
			midlet.startApp();
		}

		public void pauseApp() {
			midlet.pauseApp();
		}

		public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
			if (!midlet.destroyed) {
				midlet.destroyApp(unconditional);
			}
			DisplayAccess displayAccess = getDisplayAccess();
			if (displayAccess != null) {
				displayAccess.clean();
				setDisplayAccess(null);
			}
			MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
		}
	}
}

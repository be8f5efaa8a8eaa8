import java.lang.reflect.Field;

/** Test support: logs an account of the stand-in in through the login tab of the welcome screen. */
final class HomeLogin {
	static final String PHONE = "79001234567";
	static final String PASSWORD = "4321";

	private HomeLogin() {
	}

	/** Starts the app against the server, types the phone and password on the login tab and submits. */
	static long start(final StandInServer server) throws Exception {
		return start(server, null);
	}

	/** As start(server), for an account whose full profile (birth date: year, month, day) is known. */
	static long start(final StandInServer server, final int[] birth) throws Exception {
		final long id = server.addAccount(PHONE, PASSWORD, "Tester", true, 25);
		server.getAccount(id).birth = birth;
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		// startApp shows the welcome screen from the launcher thread; let it finish first.
		Thread.sleep(1500);
		EmulatedPhone.onUiThread(() -> {
			((WelcomeScreen) EmulatedPhone.screen()).switchTo(1);
			return null;
		});
		final LoginScreen login = EmulatedPhone.onUiThread(() -> (LoginScreen) ((WelcomeScreen) EmulatedPhone.screen()).getChild(1));
		EmulatedPhone.onUiThread(() -> {
			login.listener.setInitialItem(region("7", RegionCatalog.rootRegion));
			login.phoneInput.setText(PHONE.substring(1));
			((TextArea) field(login, "passwordField")).setText(PASSWORD);
			return null;
		});
		for (int i = 0; i < 12 && !EmulatedPhone.onUiThread(() -> field(login, "submitButton") == ((Panel) login.getContainer()).getFocusedItem()); i++) {
			EmulatedPhone.key(-2);
		}
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the home page", 20000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		return id;
	}

	/** Waits for the activation notice that follows login and taps its last button ("no"). */
	static void dismissOverlays() throws Exception {
		EmulatedPhone.waitFor("the activation notice", 10000, () -> EmulatedPhone.overlayText().startsWith("key#432"));
		tapLastButton();
		EmulatedPhone.waitFor("the notice closed", 5000, () -> EmulatedPhone.overlay() == null);
	}

	/** Taps the last button of the topmost overlay, as a finger would. */
	static void tapLastButton() throws Exception {
		final int[] at = EmulatedPhone.onUiThread(() -> {
			Component last = null;
			final java.util.Vector<Component> todo = new java.util.Vector<Component>();
			todo.add(EmulatedPhone.overlay());
			while (!todo.isEmpty()) {
				final Component c = todo.remove(0);
				if (c instanceof Button) {
					last = c;
				}
				if (c instanceof Panel) {
					for (int i = 0; i < ((Panel) c).getChildCount(); i++) {
						todo.add(((Panel) c).getChild(i));
					}
				}
			}
			return new int[] { last.getAbsoluteX() + last.getWidth() / 2, last.getAbsoluteY() + last.getHeight() / 2 };
		});
		EmulatedPhone.tap(at[0], at[1]);
	}

	/** The region with the phone prefix, searched as the picker's levels nest. */
	static PhoneField region(final String prefix, final PhoneField parent) {
		for (int i = 0; parent.items != null && i < parent.items.size(); i++) {
			final PhoneField child = (PhoneField) parent.items.elementAt(i);
			final PhoneField found = prefix.equals(child.pattern) ? child : region(prefix, child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Object field(final Object owner, final String name) throws Exception {
		Class<?> type = owner.getClass();
		while (type != null) {
			try {
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help when exit is off: the menu's help entry opens the support page; the text typed goes to the
 * support account (command 8) and the page closes. About shows the version. The right soft key
 * then edits the own status.
 */
public class SupportTest {
	@Test
	public void helpSendsTheTypedTextToSupport() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.putSetting("exit.enable", "false");
		// The stand-in offers no rating boost, as a server newer than the app would.
		((StandInState) HomeLogin.field(server, "state")).offers.removeIf(o -> "4".equals(o[0]));
		server.start();
		final long me = HomeLogin.start(server);
		HomeLogin.dismissOverlays();
		final DefaultPage home = (DefaultPage) EmulatedPhone.screen();
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		for (int i = 0; i < 12 && !Integer.valueOf(4).equals(HomeLogin.field(EmulatedPhone.overlay(), "selected")); i++) {
			EmulatedPhone.key(-2);
		}
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the support page", 5000, () -> EmulatedPhone.screen() instanceof SupportScreen);
		// A blank text sends nothing and the page stays.
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		EmulatedPhone.accept("   ");
		assertTrue(EmulatedPhone.screen() instanceof SupportScreen);
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		EmulatedPhone.accept("The app is fine");
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == home);
		EmulatedPhone.waitFor("the message at the stand-in", 5000, () -> {
			for (final StandInState.Msg m : server.getMessages()) {
				if (m.from == me && m.to == Profile.getServiceId().longValue() && "The app is fine".equals(m.payload)) {
					return true;
				}
			}
			return false;
		});
		assertEquals(1, server.getMessages().stream().filter(m -> m.from == me).count());
		// About: a paid action whose offer the app does not know shows the app's version.
		EmulatedPhone.key(-4);
		EmulatedPhone.key(-4);
		EmulatedPhone.key(-5);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the rating page", 5000, () -> EmulatedPhone.screen() instanceof RatingScreen);
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the about notice", 5000, () -> EmulatedPhone.overlayText().replaceAll("\\s+", " ").trim().equals("key#471 1.0.0"));
		HomeLogin.tapLastButton();
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == home);
		// Without exit, the right soft key of the home page opens the own status editor.
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the status editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
	}
}

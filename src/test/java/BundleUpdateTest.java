import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Text bundle update: at the start the app asks the server on pipe 1 for a newer version of each
 * text bundle; a newer one is downloaded in chunks, cached in RMS and used at the next start.
 */
public class BundleUpdateTest {
	@Test
	public void aNewerBundleIsDownloadedCachedAndUsedAtTheNextStart() throws Exception {
		final StandInServer server = new StandInServer(0);
		final StringBuilder texts = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			texts.append("text number ").append(i).append('\n');
		}
		server.putBundle("l10nbase_ru", 5, texts.toString().getBytes("UTF-8"));
		server.putBundle("l10nregions_ru", 3, "US=United States\n".getBytes("UTF-8"));
		// not newer than the packaged one: nothing is downloaded
		server.putBundle("l10ngifts_ru", 1, "7=Rose\n".getBytes("UTF-8"));
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		assertEquals(5, ((TextBundle) ObjectStore.load("l10nbase_ru")).getVersion());
		assertEquals(null, ObjectStore.load("l10ngifts_ru"));
		// The next start: a fresh file store and loader take the bundles from RMS.
		new DefaultFileStore();
		final LocaleBundleLoader next = new LocaleBundleLoader("ru");
		next.loadBundles();
		assertEquals("text number 2999", next.getSegment(2999));
		assertEquals("United States", next.lookupRegion("US"));
		assertEquals("7", next.lookupGift("7"));
	}
}

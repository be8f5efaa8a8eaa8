import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The events page keeps at most five pages: going down past them drops the newest rows (23 asks
 * for older ones), going back up brings the dropped rows back (23 with the kept cursor), in order.
 */
public class EventsPagingTest {
	@Test
	public void pagingDownAndBackUpKeepsTheEventsInOrder() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long bob = server.addAccount("79002222222", "222222", "Bob", true, 30);
		final long alice = HomeLogin.start(server);
		Contacts.closeActivationNotice();
		final SecondUser her = new SecondUser(server.getPort(), HomeLogin.PHONE, HomeLogin.PASSWORD);
		final SecondUser other = new SecondUser(server.getPort(), "79002222222", "222222");
		her.send(15, Long.valueOf(bob));
		other.send(15, Long.valueOf(alice));
		for (int i = 1; i <= 65; i++) {
			other.request(32, new Long[] { 0L, 0L, 0L, 0L }, new String[] { "Bob", "", "", "status " + i, "", "", "", "" }, Boolean.TRUE);
		}
		final List<StandInState.Event> events = server.getEvents();
		final long newest = events.get(events.size() - 1).stamp;
		final long oldest = events.get(events.size() - 65).stamp;
		Contacts.openHomePage(2);
		EmulatedPhone.waitFor("the first pages", 5000, () -> rowsNow()[0] == 20);
		for (int i = 0; i < 90 && stamp(rows()[2]) != oldest; i++) {
			EmulatedPhone.key(-2);
		}
		assertEquals(oldest, stamp(rows()[2]));
		assertEquals(50, rows()[0]);
		for (int i = 0; i < 90 && stamp(rows()[1]) != newest; i++) {
			EmulatedPhone.key(-1);
		}
		assertEquals(newest, stamp(rows()[1]));
		// The window is the newest events, one after the other, none left out.
		final int[] r = rows();
		for (int i = r[1]; i <= r[2]; i++) {
			assertEquals(events.get(events.size() - 1 - (i - r[1])).stamp, stamp(i));
		}
	}

	/** {event rows, index of the first, index of the last}. */
	private static int[] rows() throws Exception {
		return EmulatedPhone.onUiThread(() -> rowsNow());
	}

	private static int[] rowsNow() {
		{
			final MixedList m = Contacts.list().selectionModel;
			int n = 0;
			int first = -1;
			int last = -1;
			for (int i = 0; i < m.size(); i++) {
				if (m.get(i) instanceof ChatItem) {
					n++;
					first = first < 0 ? i : first;
					last = i;
				}
			}
			return new int[] { n, first, last };
		}
	}

	private static long stamp(final int index) throws Exception {
		return EmulatedPhone.onUiThread(() -> ((ChatItem) Contacts.list().selectionModel.get(index)).itemId);
	}
}

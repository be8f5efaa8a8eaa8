import java.io.IOException;
import java.util.Vector;

public final class FileBrowser {

	private static final String[] rootDrives = { "C:/", "E:/", "F:/" };
	private static final String[] imageExtensions = { ".jpeg", ".jpg", ".gif", ".png" };
	/**
	 * Separators used to recognise folder names: the system separator when the property is set,
	 * plus "/" and "\".
	 */
	public static final String[] fileSeparators;
	
	static {
		final String filesep = System.getProperty("file.separator");
		fileSeparators = filesep != null ? new String[]{ filesep, "/", "\\" } : new String[] { "/", "\\" };
	}
	
	private final Vector pathSegments;
	private Vector entries;
	private final Vector parentEntries;
	private final Vector scrollPositions;
	
	private static FileBrowser instance;
	
	public static FileBrowser getInstance() {
		if (instance == null) {
			instance = new FileBrowser();
		}
		return instance;
	}
	
	public FileBrowser() {
		pathSegments = new Vector();
		parentEntries = new Vector();
		scrollPositions = new Vector();
	}
	
	public final String getUrl() {
		final StringBuffer path = new StringBuffer();
		for (int i=0; i < pathSegments.size(); i++) {
			path.append(pathSegments.elementAt(i));
		}
		return "file:///".concat(path.toString());
	}
	
	public final void enter(final String folder, int lastScrollPosition) throws IOException {
		pathSegments.addElement(folder);
		// The current list is saved before it is replaced, so that goBack can restore it.
		parentEntries.addElement(entries);
		
		try {
			entries = toVector(LocaleStrings.namesFor(getUrl()));
		} catch (Throwable thr) {
			// On failure both pushes are undone, so the stacks keep equal depth. entries still
			// holds the old list because the assignment never happened.
			final int index = pathSegments.size() - 1;
			pathSegments.removeElementAt(index);
			parentEntries.removeElementAt(index);
			throw new IOException("io:fail");
		}		
		// The scroll position is pushed only after the listing succeeds, which keeps it aligned
		// with the other two stacks.
		scrollPositions.addElement(new Integer(lastScrollPosition));		
		entries = filterEntries(entries);
		sortEntries(entries);
	}
	
	public final void goBack() {
		// At the root there is nothing to pop, so the call does nothing.
		if (isAtRoot()) return;
		
		final int index = pathSegments.size() - 1;
		pathSegments.removeElementAt(index);
		entries = (Vector) parentEntries.elementAt(index);
		parentEntries.removeElementAt(index);
		scrollPositions.removeElementAt(index);		
	}

	public final Vector getEntries() {
		return entries;
	}
	
	public final int getLastPosition() {
		// Needs at least one successful enter. At the root the index is -1 and elementAt throws.
		return ((Integer) scrollPositions.elementAt(scrollPositions.size() - 1)).intValue();
	}
	
	public final boolean isAtRoot() {
		return pathSegments.size() == 0;
	}
	
	public final boolean loadRoots() {		
		// Any non-null list counts as already loaded, so roots are fetched only once.
		if (entries != null) return true;
		
		try {
			entries = toVector(LocaleStrings.names());
			
			final int startIndex = "file:///".length();
			for (int i=0; i < entries.size(); i++) {
				final String path = (String) entries.elementAt(i);
				entries.setElementAt(path.substring(startIndex), i);
			}
			
			Vector items = entries;			
			if (ConfigValues.isRootListRestricted()) {
				// Walks backwards so that removing an item does not shift the items still to be
				// checked.
				for (int i = items.size() - 1; i >= 0; i--) {
					final String item = (String) items.elementAt(i);
					boolean lookup = false;
					for (int qq = 0; qq < rootDrives.length; qq++) {
						if (item.equalsIgnoreCase(rootDrives[qq])) {
							lookup = true;
							break;
						}
					}
					if (!lookup) {
						items.removeElement(item);
					}
				}				
			}
			entries = items;
			sortEntries(entries);
			
		} catch (Throwable thr) {
			// Any failure while listing or filtering roots shows message 472 and reports false.
			ActionHandler.showMessage(
					AppCore.getInstance().getString(472));
			return false;
		}
		return true;
	}
	
	//--- STATIC UTILITY -------------------------------------------------------
	
	private static Vector filterEntries(Vector entries) {
		Vector filteredEntries = new Vector();
		for (int i=0; i < entries.size(); i++) {
			final String entry = (String) entries.elementAt(i);
			if (isFolder(entry) || isImage(entry)) {
				filteredEntries.addElement(entry);
			}
		}
		return filteredEntries;
	}
	
	/**
	 * Selection sort that puts folders first, then orders names case-insensitively.
	 */
	private static void sortEntries(Vector entries) {
		for (int i = 0; i < entries.size() - 1; i++) {
			int m = i;
			for (int j = i + 1; j < entries.size(); j++) {
				if (compareEntries(entries, m, j) > 0) {
			    	m = j;
			    }
			}
			if (i != m) {
				Object o = entries.elementAt(i);
				entries.setElementAt(entries.elementAt(m), i);
				entries.setElementAt(o, m);
			}
		}
	}
	
	private static int compareEntries(Vector entries, int index1, int index2) {
		final String t1 = (String)entries.elementAt(index1);
		final String t2 = (String)entries.elementAt(index2);
		final boolean folder1 = isFolder(t1);
		final boolean folder2 = isFolder(t2);
		// A folder always comes before a file, whatever the names.
		if (folder1 != folder2) return folder1 ? -1 : 1;
		
		return t1.toLowerCase().compareTo(t2.toLowerCase());
	}
	
	/**
	 * A name counts as a folder when it ends with any known separator.
	 */
	public static boolean isFolder(final String pathEntry) {
		for (int i = 0; i < fileSeparators.length; i++) {
			if (pathEntry.endsWith(fileSeparators[i])) {
				return true;
			}
		}		
		return false;		
	}

	private static boolean isImage(final String fileName) {
		for (int i = 0; i < imageExtensions.length; i++) {
			// Lowercased first, so ".JPG" matches as well.
			if (fileName.toLowerCase().endsWith(imageExtensions[i])) {
				return true;
			}
		}		
		return false;		
	}
	
	private static Vector toVector(String[] string) {
		final Vector vec = new Vector();
		for (int i = 0; i < string.length; i++) {
			vec.addElement(string[i]);
		}
		return vec;
	}
		
}

/*
 * Static text helpers. They cover null and blank checks, "{n}" placeholder substitution, and
 * localized date, time and plural formatting through AppCore strings and ConfigValues calendar
 * fields. They also provide splitting and replacing without regular expressions, prefix fitting to
 * a pixel width, and a check for right-to-left scripts.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class TextUtils {
	
	private static final String[] PARENS = new String[]{ "(", ")" };
	
	
	private TextUtils() {
	}
	
	public static boolean isEmpty(String aString) {
		return aString == null || aString.length() == 0;
	}
	
	public static boolean isBlank(String aString) {
		return aString == null || aString.trim().length() == 0;
	}
	
	/**
	 * Replaces each "{n}" with args[n]. For example, "{0} of {1}" with {"3","5"} gives "3 of 5".
	 * Text from an unclosed "{" onward is copied unchanged. Non-numeric content between the braces
	 * throws NumberFormatException.
	 */
	public static String formatMessage(final String pattern, final String[] args) {
		int offset = 0;
		int index = 0;
		final StringBuffer buffer = new StringBuffer();
		while (offset < pattern.length()) {
			int paramEnd;
			int colon = pattern.indexOf('{', offset);
			if (colon < 0 || (paramEnd = pattern.indexOf('}', colon)) < 0) {
				buffer.append(pattern.substring(offset));
				break;
			}
			index = Integer.parseInt(pattern.substring(colon + 1, paramEnd));
			buffer.append(pattern.substring(offset, colon));
			buffer.append(args[index]);
			offset = paramEnd + 1;
		}
		return buffer.toString();
	}
	
	public static String getPropertyOr(String key, String def) {
		final String prop = System.getProperty(key);
		return (prop != null) ? prop : def;
	}
	
	public static String describeUser(Profile profile) {
		// Anonymous profiles get an empty description.
		if (profile.isAnonymous()) return "";
		final AppCore RES = AppCore.getInstance();
		final String gender = RES.getString(profile.isMale() ? 43 : 44);
		// Age is shown only between 14 and 100 inclusive. Outside that range only the gender word
		// is returned.
		if (profile.getAge() >= 14 && profile.getAge() <= 100) {
			return RES.getFormattedString(53, new String[]{ gender, String.valueOf(profile.getAge()) });
		} else {
			return gender;
		}
	}

	public static String wrapInParens(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		// "abc" becomes "(abc)". Null and empty input give "".
		return PARENS[0].concat(s).concat(PARENS[1]);
	}
	
	public static String formatDate(final long unsignedSecs) {
		// The argument goes to Date unchanged, and Date reads it as milliseconds.
		final Date date = new Date(unsignedSecs);
		final int year = ConfigValues.getCalendarField(date, Calendar.YEAR);
		final int month = ConfigValues.getCalendarField(date, Calendar.MONTH);
		final int day = ConfigValues.getCalendarField(date, Calendar.DAY_OF_MONTH);
		final int hour = ConfigValues.getCalendarField(date, Calendar.HOUR_OF_DAY);
		final int min = ConfigValues.getCalendarField(date, Calendar.MINUTE);

		final String time = AppCore.getInstance().getFormattedString(48, new String[]{
			padTwoDigits(hour), padTwoDigits(min) });

		// date in the current month
		if (year == ConfigValues.currentYear && month == ConfigValues.currentMonth) {
			if (day == ConfigValues.currentDay) {
				return AppCore.getInstance().getFormattedString(46, new String[]{ time });
			}
			if (day == ConfigValues.currentDay - 1) {
				return AppCore.getInstance().getFormattedString(47, new String[]{ time });
			}
			return AppCore.getInstance().getFormattedString(45, new String[]{ formatDayMonth(date), time });
		}
		
		return AppCore.getInstance().getFormattedString(45, new String[]{ formatDayMonth(date), time });
	}
	
	public static String formatShortDate(final long unsignedSecs) {
		return formatDayMonth(new Date(unsignedSecs));
	}

	private static String formatDayMonth(Date date) {
		final int day = ConfigValues.getCalendarField(date, Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so March gives 2 + 1 = 3, shown as "03".
		final int month = ConfigValues.getCalendarField(date, Calendar.MONTH) + 1;
		return AppCore.getInstance().getFormattedString(49, new String[]{
			padTwoDigits(day), padTwoDigits(month) });
	}
	
	public static String formatDateWithYear(final long dateSecs) {
		final Date date = new Date(dateSecs);
		final int year = ConfigValues.getCalendarField(date, Calendar.YEAR);
		return formatShortDate(dateSecs).concat(
				AppCore.getInstance().getFormattedString(50, new String[]{ String.valueOf(year) }));
	}

	public static String formatRangeInfo(final int[] value) {
		// value[1] selects the unit string 169 + value[1] and value[2] is the count. value[0] is
		// not read.
		final int unitMsg = value[1];
		final AppCore RES = AppCore.getInstance();
		return RES.getFormattedString(167,
				new String[]{ String.valueOf(value[2]), RES.getString(unitMsg + 169) });
	}
	
	public static String formatFullDateTime(long value) {
		final Date date = new Date(value);
		final StringBuffer buffer = new StringBuffer();
		final AppCore RES = AppCore.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. (d + 5) % 7 maps Monday (2) to 0 and Sunday (1)
		// to 6, so strings 160 to 166 run Monday to Sunday.
		buffer.append(RES.getString(160 + (ConfigValues.getCalendarField(date, Calendar.DAY_OF_WEEK) + 5) % 7)).append(" ");
		buffer.append(ConfigValues.getCalendarField(date, Calendar.DAY_OF_MONTH)).append(" ");
		// Months 0 to 11 map to strings 148 to 159.
		buffer.append(RES.getString(148 + ConfigValues.getCalendarField(date, Calendar.MONTH))).append(" ");
		buffer.append(padTwoDigits(ConfigValues.getCalendarField(date, Calendar.HOUR_OF_DAY))).append(":");
		buffer.append(padTwoDigits(ConfigValues.getCalendarField(date, Calendar.MINUTE)));
		return buffer.toString();
	}

	//--- UTILITY --------------------------------------------------------------

	private static String padTwoDigits(int field) {
		final String aString = String.valueOf(field);
		// Values below 10 get a leading zero: 7 becomes "07".
		return field < 10 ? "0".concat(aString) : aString;
	}
	
	/**
	 * Splits on a literal separator and keeps empty pieces. "a,,b" on "," gives {"a","","b"}, "a,"
	 * gives {"a",""}, and "" gives {""}.
	 */
	public static String[] splitString(String string, String re) {
		final Vector outputVec = new Vector();
		final int strLen = string.length();
		final int reLen = re.length();
		int index = 0;
		int towardPos = 0;
		// Stops when no separator remains, or when the last separator ended exactly at the end of
		// the string.
		while (!(index == -1 || towardPos == strLen)) {
			index = string.indexOf(re, towardPos);
			if (index != -1) {
				final String outputElement = string.substring(towardPos, index);
				outputVec.addElement(outputElement);
				towardPos = index + reLen;
			}
		}
		outputVec.addElement(string.substring(towardPos));
		final String[] temp = new String[outputVec.size()];
		outputVec.copyInto(temp);
		return temp;
	}
	
	public static String digitsOnly(final String phone) {
		if (phone == null) return phone;
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < phone.length(); i++) {
			final char c = phone.charAt(i);
			// Keeps digits and a leading "+" only: "+7 (12) 3-4" becomes "+71234". Null is
			// returned as null.
			if (Character.isDigit(c) || i == 0 && c == '+') {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	public static String unescapeNewlines(final String aString) {
		// Turns each two-character sequence backslash plus "n" into a real newline.
		return replaceAll(aString, "\\n", "\n");
	}

	/**
	 *  Replaces all occurences of the given characters with a new string. Not the fastest
	 *  implementation, but we don't have regexps.
	 *  
	 *  @param from     the input string
	 *  @param find		string to be replaced
	 *  @param replace  string to replace by
	 *  @return         replaced string, the same string if nothing matches, or null if from or find is null
	 */
    public static String replaceAll(final String from, final String find, final String replace) {
	    if (from == null || find == null) return null;
    	if (from.indexOf(find) == -1) {
    		return from;
    	}
    	final String[] parts = splitString(from, find);
    	final StringBuffer b = new StringBuffer();
    	final int numElements = parts.length - 1;
    	for (int i=0; i < parts.length; i++) {
    		b.append(parts[i]);
			// A null or empty replacement drops the matches: replaceAll("a-b", "-", null) gives
			// "ab".
			if (i < numElements && replace != null && replace.length() > 0) {
				b.append(replace);
			}
    	}
		return b.toString();
    }
    
    public static String selectByFlag(Profile p, int ifMatching, int otherwise) {
    	final AppCore RES = AppCore.getInstance();
    	// The first key is used for male profiles, the second otherwise.
    	return RES.getString(p.isMale() ? ifMatching : otherwise);
    }
    
	/**
	 * Null gives null, and an empty vector gives "". Items are joined by single spaces with none
	 * at the end.
	 */
	public static String joinWithSpaces(Vector labels) {
		if (labels == null) {
			return null;
		}
		StringBuffer tags = new StringBuffer();
		for (int i=0; i < labels.size(); i++) {
			tags.append(labels.elementAt(i));
			if (i < labels.size()-1) {
				tags.append(" ");
			}
		}
		return tags.toString();	
	}
	
	public static String formatYears(int value) {
		return pluralize(value, new int[]{ 184, 185, 186 });
	}
	
	public static String formatMonths(int value)
	{
		return pluralize(value, new int[]{ 181, 182, 183 });
	}
	
	public static String formatDays(int d) {
		return pluralize(d, new int[]{ 501, 502, 503 });
	}
	
	/**
	 * Picks one of three forms from value % 100. 1, 21 and 101 give form 0. 2 to 4 give form 1. 0,
	 * 5 to 20, and 23 give form 2. The chosen string gets the number through "{0}".
	 */
	private static String pluralize(int value, int[] keys) {
		final AppCore RES = AppCore.getInstance();
		final int mod = value % 100;
		final int dec;
		if (mod <= 10) {
			dec = mod == 1 ? 0 : (mod > 1 && mod < 5 ? 1 : 2);
		} else {
			dec = mod > 20 && mod % 10 == 1 ? 0 : 2;
		}
		// dec is always 0 to 2, so the fallback applies only when fewer than three keys are
		// passed.
		if (dec < keys.length)
			return formatMessage(RES.getString(keys[dec]), new String[] {String.valueOf(value)});
		else
			return formatMessage(RES.getString(keys[keys.length - 1]), new String[] {String.valueOf(value)});
	}
	
    /**
     *  Calculates length of the prefix that fits given width.
     *  
     *  @param str      input string
     *  @param metrics  text metrics
     *  @param defLen   width of the whole string, used for the first guess
     *  @param maxWidth maximum width
     *  @return length of the prefix
     */
    public static int fitPrefixLength(String str, TextMetrics metrics, int defLen, int maxWidth) {
		// First guesses length × maxWidth / defLen, capped at the full length, then drops one
		// character at a time until the prefix fits. With 20 characters, defLen 200 and maxWidth
		// 90, the first guess is 9. The result never exceeds that guess.
		if (maxWidth <= 0 || str.length() == 0) return 0;
		int len = Math.min(maxWidth * str.length() / defLen, str.length());
		while (len > 0 && metrics.stringWidth(str.substring(0, len)) > maxWidth) {
			len--;
		}
		return len;
    }
   
    // Unicode blocks of right-to-left scripts
	private static final int[][] RTL_RANGES = {
		{ 0x0590, 0x05FF },
		{ 0x0600, 0x06FF },
		{ 0x0700, 0x074F },
		{ 0x0750, 0x077F },
		{ 0x0780, 0x07BF },
		{ 0x07C0, 0x07FF },
		{ 0x0800, 0x083F },
		{ 0x0840, 0x085F },
		{ 0x08A0, 0x08FF },
	};
	
    /**
     * Tests only the first non-blank character against the blocks above. A string starting with
     * U+05D0 returns true, and a whitespace-only string returns false.
     */
    public static boolean isRtlText(final String s) {
    	if (s.trim().length() == 0) return false;
    	final char c = s.trim().charAt(0);
    	for (int i = 0; i < RTL_RANGES.length; i++) {
    		if (c >= RTL_RANGES[i][0] && c <= RTL_RANGES[i][1]) return true;
    	}
   		return false;
    }
	
}

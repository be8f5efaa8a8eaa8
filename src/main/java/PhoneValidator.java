import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Input rules by number: 0 phone number (digits), 1 password (digits), 2 nickname, 3 status,
 * 4 interests, 5 first name, 6 last name, 7 long text, 11 date of birth. Each text rule has a
 * length range; a date must be set and not lie in the future.
 */
public final class PhoneValidator {
	/** {rule, min length, max length, digits only (1/0)} */
	private static final int[][] RULES = {
		{ 0, 5, 15, 1 },
		{ 1, 4, 16, 1 },
		{ 2, 1, 32, 0 },
		{ 3, 0, 128, 0 },
		{ 4, 0, 256, 0 },
		{ 5, 0, 32, 0 },
		{ 6, 0, 32, 0 },
		{ 7, 0, 1000, 0 },
		{ 11, 0, 0, 0 } };

	private PhoneValidator() {
	}

	private static int[] rule(final int rule) {
		for (int i = 0; i < RULES.length; i++) {
			if (RULES[i][0] == rule) {
				return RULES[i];
			}
		}
		throw new IllegalArgumentException("rule " + rule);
	}

	public static int maxLength(final int rule) {
		return rule(rule)[2];
	}

	public static int minLength(final int rule) {
		return rule(rule)[1];
	}

	/**
	 * Checks the field against the rule; on failure the user is told through show() and false is
	 * returned.
	 */
	public static boolean validate(final int rule, final Component field) {
		final boolean valid;
		if (field instanceof DateFieldForm) {
			final int[] date = ((DateFieldForm) field).getDateValue();
			valid = date != null && ConfigValues.computeAge(date) >= 0;
		} else {
			valid = matches(rule(rule), ((TextArea) field).getText());
		}
		if (!valid) {
			warn(field);
		}
		return valid;
	}

	/**
	 * A number passes the phone rule (0); the leading '+' that TextUtils.digitsOnly keeps (an
	 * international number) is not counted.
	 */
	public static boolean isValidPhone(final String number) {
		return matches(rule(0), number != null && number.startsWith("+") ? number.substring(1) : number);
	}

	/**
	 * The hint for a password field (rule 1): when its text breaks the rule, the field takes the
	 * focus and the warning sound plays.
	 */
	public static void show(final TextArea field) {
		if (!matches(rule(1), field.getText())) {
			warn(field);
		}
	}

	/**
	 * What to do with a photo of the given size, judged by free memory after a collection:
	 * 1 preview it (room to decode it), 2 send it without a preview, 0 too large to handle.
	 */
	public static int previewMode(final long size) {
		final long free = Runtime.getRuntime().freeMemory();
		if (size <= 0L || size > free) {
			return 0;
		}
		return free >= 4L * size ? 1 : 2;
	}

	private static boolean matches(final int[] rule, final String text) {
		if (text == null) {
			return rule[1] == 0;
		}
		final int length = text.length();
		if (length < rule[1] || length > rule[2]) {
			return false;
		}
		if (rule[3] == 1) {
			for (int i = 0; i < length; i++) {
				if (!Character.isDigit(text.charAt(i))) {
					return false;
				}
			}
		}
		return rule[1] == 0 || text.trim().length() > 0;
	}

	private static void warn(final Component field) {
		field.requestFocus();
		AlertType.WARNING.playSound(Display.getDisplay(AppCore.getInstance().midlet));
	}
}

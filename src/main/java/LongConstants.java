public final class LongConstants {
	public static final Long ONE = new Long(1L);
}

public final class LongConstants {
	/**
	 * Reply value of an upload chunk (request 62) that the server refused.
	 */
	public static final Long ERROR_CODE = new Long(1L);
}

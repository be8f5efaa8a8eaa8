/**
 * Interface for asynchronous data listeners that process the returned data in partial
 * chunks.
 */
public interface ChunkListener
extends Completable {

	/**
	 * A callback invoked when a new data chunk has arrived.
	 * 
	 * @param total
	 *            the total chunk count that should be received.
	 * @param current
	 *            the current chunk number.
	 * @param payload
	 *            the retrieved data.
	 */
	public void onChunk( long total, long current, Object payload );

	/**
	 * Called when the server answered the request with an error status.
	 * 
	 * @param code
	 *            the status.
	 */
	public void update( long code );


}

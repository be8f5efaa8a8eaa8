/*
 * Receives the chunks of one image download, collects them in a byte buffer, and after the last
 * chunk decodes a LazyImage. The image goes into the image cache for its priority under requestId,
 * the key is marked as loaded in the Dispatcher, and a notification is sent whose code depends on
 * the priority. Each chunk also records a timing value for the key. Error statuses and onComplete
 * mark the key as aborted. Every end path calls releaseSlot, which removes requestId from the
 * loader's pending list and, when asked, from the slot's queue.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

final class ResourceLoadCallback implements ChunkListener {

    private final Poller    loader;
    private final TrackingKey cache;

    private final String    key;
    private final long    startTime;
    private final byte    priority;

    private final Long    requestId;

    private final Dispatcher queue;
    private final byte    slot;
    private ByteArrayOutputStream buffer;

    ResourceLoadCallback( Poller loader, TrackingKey cache, String key, long startTime, byte priority, Long requestId,
	    Dispatcher queue, byte slot )
    {
	this.loader = loader;
	this.cache = cache;
	this.key = key;
	this.startTime = startTime;
	this.priority = priority;
	this.requestId = requestId;
	this.queue = queue;
	this.slot = slot;
    }


    public final void onChunk( long total, long packetIndex, Object chunkPayload ) {
	long nowTime = cache.getElapsed();
	// Stores the mean of the timeout in effect and the time this load took: 1000 and 3000 store
	// 2000.
	Poller.getLastTimes(loader).put( key, new Long( (startTime + nowTime) / 2 ) );
	byte loadedData[] = (byte[]) chunkPayload;
	if ( packetIndex == 1 ) {
	    // Chunks are counted from 1. The capacity assumes equal chunks: 512 bytes times 4 chunks
	    // gives 2048.
	    this.buffer = new ByteArrayOutputStream( (int) (loadedData.length * total) );
	}
	try {
	    buffer.write( loadedData );
	} catch ( Throwable rare ) {
	    // A write failure, including a chunk that arrives before chunk 1 created the buffer, frees
	    // the pending entry but leaves the slot queue as it is.
	    releaseSlot( false );
	    return;
	}
	if ( total == packetIndex ) {
	    LazyImage result = LazyImage.fromBytes( buffer.toByteArray() );
	    // Locks the shared cache map for its priority before putting the image.
	    synchronized ( DeviceRegistry.getImageCaches(Poller.getConfig(loader))[ priority ] ) {
		DeviceRegistry.getImageCaches(Poller.getConfig(loader))[ priority ].put( requestId, result );
	    }
	    releaseSlot( true );
	    queue.markLoaded( cache, key );
	    // Priorities 1 and 2 notify with code 22, priorities 0 and 7 with 23, and all others with
	    // 19.
	    if ( priority == 1 || priority == 2 ) {
		Poller.getConfig(loader).notifyItem( 22, requestId );
	    } else if ( priority == 0 || priority == 7 ) {
		Poller.getConfig(loader).notifyItem( 23, requestId );
	    } else {
		Poller.getConfig(loader).notifyItem( 19, requestId );
	    }
	}
    }


    public final void update( long code ) {
	queue.markAborted( cache, key );
	releaseSlot( true );
    }


    public final void onComplete() {
	// Raises the timeout in effect by 5000, up to the maximal timeout.
	long failureTime = Math.min( startTime + 5000, DeviceRegistry.getMaximalTimeout() );
	Poller.getLastTimes(loader).put( key, new Long( failureTime ) );
	queue.markAborted( cache, key );
	releaseSlot( false );
    }


    private void releaseSlot( boolean removeFromQueue ) {
	Vector slotLog = (Vector) ( (Object[]) DeviceRegistry.getRequestQueues(Poller.getConfig(loader))[ slot ] )[ 0 ];
	if ( removeFromQueue ) {
	    synchronized ( slotLog ) {
		slotLog.removeElement( requestId );
	    }
	}
	synchronized ( Poller.getPending(loader) ) {
	    Poller.getPending(loader).removeElement( requestId );
	}
    }

}

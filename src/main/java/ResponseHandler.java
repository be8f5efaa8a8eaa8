import java.io.IOException;

/**
 * Connector2 of kind 1 that reconnects by cycling through the endpoints given to start.
 */
final class ResponseHandler extends Connector2
{
	private final SessionTask owner;
	private DataWriter[] pendingRoutes;
	private int routeIndex;

	ResponseHandler(SessionTask sessionTask, Connection2 connection, Transform cipher, Serializer serializer)
	{
		super(sessionTask, (byte)1, connection, cipher, serializer);
		this.owner = sessionTask;

		this.routeIndex = 0;
	}

	final boolean isReady()
	{
		return false;
	}

	protected final int getHelloNumber()
	{
		return this.owner.sessionNumber;
	}

	final int getPrimaryTimeout()
	{
		return this.owner.getTimeout("resource.timeout");
	}

	/**
	 * Unknown sequence numbers are ignored. Target exceptions are swallowed so the entry is still
	 * removed. Without a status, args needs two elements: equal values report success, otherwise the
	 * number is re-registered with a new tracker and the primary timeout.
	 */
	final void handleResponse(Long id, Long sequenceNo, Long status, Object[] args)
	{
		LatencyTracker record;
		if ((record = (LatencyTracker)this.pending.get(sequenceNo)) != null)
		{
			if (record.target != null) {
				try {
					if (status != null)
						record.target.update(status.longValue());
					else
						record.target.onResponse(id, args);
				}
				catch (Throwable localThrowable)
				{
				}
			}

			synchronized (this.pending)
			{
				this.pending.remove(sequenceNo);
			}

			if (status != null)
			{
				this.owner.session.reportFailure(record.latencyStat, "response");
			}
			else if (args[0].equals(args[1])) {
				this.owner.session.reportSuccess(record.latencyStat, "response");
			}
			else
			{
				synchronized (this.pending)
				{
					this.pending.put(sequenceNo, new LatencyTracker(this.owner, this, record.target, getPrimaryTimeout()));
				}
			}
		}
	}

	/**
	 * Pending requests fail first, then errorHandler is told the code. Without a state handler and
	 * with getState(0) == 2, the calling thread sleeps one second and tries the next endpoint.
	 */
	final void setState(int newState)
	{
		this.state = createState(newState);
		failPending();

		if (this.owner.errorHandler != null) {
			this.owner.errorHandler.onPipeState(this.kind, newState);
		}
		if (this.state != null)
		{
			try
			{
				this.state.tick();
			} catch (Throwable localThrowable) {
				SessionTask.notifyError(this.owner.errorHandler, localThrowable);
			}

		}
		else if (this.owner.getState((byte)0) == 2)
		{
			try
			{
				Thread.sleep(1000L);
			} catch (InterruptedException localInterruptedException) {
			}
			connectNext();
		}
	}

	/**
	 * Restarts from the first route. Closing an open transport lets connectNext pass its isOpen
	 * check.
	 */
	final void start(DataWriter[] routes)
	{
		this.pendingRoutes = routes;
		this.routeIndex = 0;
		if (this.transport.isOpen()) try {
				this.transport.close();
			} catch (Throwable localIOException) {
			}
		connectNext();
	}

	private void connectNext() {
		// Nothing to do without routes or while connected.
		if ((this.pendingRoutes == null) || (this.pendingRoutes.length <= 0) || (this.transport.isOpen()))
			return;
		try
		{
			// Round robin: with 3 routes the attempts go 0, 1, 2, 0. A connect IOException goes
			// through setState(0), which may retry.
			super.connect(this.pendingRoutes[(this.routeIndex++ % this.pendingRoutes.length)]);
		} catch (IOException localIOException) {
			setState(0);
		} catch (Throwable localThrowable) {
			SessionTask.notifyError(this.owner.errorHandler, localThrowable);
		}
	}
}

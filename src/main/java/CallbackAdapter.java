// The callback event adapter.
final class CallbackAdapter implements Cancellable2 {
    // The active chunk listener.
    private ChunkListener target;

    CallbackAdapter(ChunkListener listener) {
        target = listener;
    }

    /**
     * The command id is ignored. data must hold at least three items, the first two being Longs.
     */
    public final void onResponse(Long command, Object[] data) {
        // Handle the command.
        target.onChunk(((Long) data[0]).longValue(), ((Long) data[1]).longValue(), data[2]);
    }

    public final void onComplete() {
        // Dispatch the command.
        target.onComplete();
    }

    public final void update(long progress) {
        // Dispatch the command.
        target.update(progress);
    }
}

/**
 * Factory for Lock instances
 */
public final class ClientFactory
{
    // an instance is created once when the class is loaded
    static
    {
        // The instance is created and discarded; nothing keeps it.
        new ClientFactory();
    }

    /**
     * protected constructor
     */
    protected ClientFactory()
    {
        
    }

    /**
     * Create a new Lock
     * @return new instance
     */
    public static Lock create()
    {
        // Each call returns a new CanvasScreen.
        return new CanvasScreen();
    }
}

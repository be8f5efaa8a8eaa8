/*
 * Maps numeric message codes to handler jobs and routes incoming commands to them. The single
 * instance is created lazily by getInstance, and its constructor fills a Hashtable with one
 * CommandHandler for each listed code, keyed by a Long of that code. dispatch looks up the code,
 * runs the job with the arguments, and prints anything the job throws instead of rethrowing it.
 */
import java.util.Hashtable;

public final class HandlerRegistry
{
    /**
     * handlers cache
     */
    private final Hashtable handlers;
    
    /**
     * class instance
     */
    private static HandlerRegistry instance;
    
    /**
     * create/get instance
     * @return class instance
     */
    public static HandlerRegistry getInstance()
    {
        if(instance == null)
            instance = new HandlerRegistry();
            
        return instance;
    }
    
    /**
     * class constructor
     */
    private HandlerRegistry()
    {
    	handlers = new Hashtable();
    	registerHandler(9);
    	registerHandler(35);
    	registerHandler(34);
    	registerHandler(18);
    	registerHandler(22);
    	registerHandler(29);
    	registerHandler(21);
    	registerHandler(43);
    	registerHandler(110);
    	registerHandler(73);
        registerHandler(72);
        registerHandler(53);
        registerHandler(86);
        registerHandler(57);
        registerHandler(56);
        registerHandler(55);
        registerHandler(54);
        registerHandler(129);
    }
    
    /**
     * dispatch incoming command to handler
     * @param code
     * @param args
     */
    public final void dispatch(Long code,Object[] args)
    {
    	// Hashtable lookup compares Long values, so any Long equal to a registered code finds its
    	// handler; unknown codes return without effect.
    	Job job = (Job)handlers.get(code);
    	if(job == null)
    		return;
    		
    	try
    	{
    		job.run(args);
    	}
    	catch(Throwable error)
    	{
    		// Throwables are printed and swallowed, so a failing handler never propagates out of
    		// dispatch.
    		error.printStackTrace();
    	}
    }

    /**
     * register new handler into cache
     * @param messageCode
     */
    private void registerHandler(int messageCode)
    {
    	// The handler receives the same Long used as its key; registering a code twice replaces
    	// the earlier handler.
    	Long code = new Long(messageCode);
    	handlers.put(code,new CommandHandler(code));
    }
}

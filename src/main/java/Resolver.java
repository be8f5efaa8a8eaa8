public interface Resolver {

	public abstract String resolve(String hostId);

}

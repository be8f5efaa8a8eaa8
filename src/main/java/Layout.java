/**
 * Base class of the layout managers that arrange the components of a panel.
 */
public abstract class Layout {

	// === Lifecycle ================================================

	public abstract void layoutContainer( final Panel container );

	public abstract Size preferredLayoutSize( final Panel container );

	public void addLayoutComponent( Object constraints, Component what, Panel enclosing ) {
		// Layouts that accept constraints have to override this; the base class takes only null.
		if ( constraints != null ) {
			throw new IllegalStateException(
					"Layout doesn't support adding with arguments: " + getClass().getName() );
		}
	}

	public void removeLayoutComponent( Component what ) {
		// nothing to do
	}

	public Object getLayoutConstraints( Component comp ) {
		return null; // doesn't support constraints
	}

	/**
	 * @return <b>false</b> for this class, <b>false</b> or <b>true</b> for extension
	 *         classes.
	 */
	public boolean isCollapsible() {
		return false;
	}

	// === Operation ---------------------------------------------

	/**
	 * Compares two layout objects for equality.
	 * 
	 * @param to
	 *            compare object.
	 * @return <strong>true</strong> when both objects are of the same class.
	 */
	public boolean equals( Object to ) {
		// Equal only for the same runtime class, which also keeps the subclass casts in equals
		// safe.
		if ( to == null || to.getClass() != getClass() ) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		// Hashes by class name, so it stays consistent with subclasses that compare extra fields.
		return getClass().getName().hashCode();
	}

}

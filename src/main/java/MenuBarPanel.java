/**
 * Displays the variable-size bar of actions.
 * 
 * @see ActionItem
 */
public class MenuBarPanel
extends MenuPanel {

	/**
	 * Whether the pointer is currently released.
	 */
	private boolean ready = true;

	// === Lifecycle ========================================================

	protected final void initialize( Display2 form ) {
		// The superclass is initialized first, then the menu bar styles are set, and last the
		// ProportionalLayout is built with one share per slot as getSlotCount reports it.
		super.initialize( form );
		setUIID( "MenuBar" );
		setStyle( Strings.menuBarStyle );
		setSelectedStyle( Strings.menuBarSelectedStyle );
		setPressedStyle( Strings.menuBarPressedStyle );
		setLayout( new ProportionalLayout( getSlotCount() ) );
	}

	// === UI ------------------------------------------------------------

	protected final void setPanel( MenuEntry panel, int col ) {
		// Entries that are not an ActionItem are skipped entirely, so super.setPanel is not called
		// for them either.
		if ( panel instanceof ActionItem ) {

			final Button button = slots[ col ];

			// The slot is reset before the icon or text is set, so nothing from the button's
			// previous entry is carried over.
			resetSlot( button );

			final Image2 icon = ( (ActionItem) panel ).getTarget();
			if ( icon != null ) {
				button.setIcon( icon );
			}
			else {
				// Used only when the action has no icon. The entry is cast to NamedValue here, so
				// an ActionItem without an icon has to be a NamedValue as well.
				button.setText( ( (NamedValue) panel ).getName() );
			}

			Style c, p, r;

			final ActionItem action = (ActionItem) panel;
			// Slot 0 uses the left styles and slot 1 the right ones, each with an alt variant when
			// priority is not 0. Every other slot uses the third-button styles.
			if ( col == 0 ) {
				if ( action.priority == 0 ) {
					c = Strings.leftButtonStyle;
					p = Strings.leftButtonSelectedStyle;
					r = Strings.leftButtonPressedStyle;
				}
				else {
					c = Strings.leftButtonAltStyle;
					p = Strings.leftButtonAltSelectedStyle;
					r = Strings.leftButtonAltPressedStyle;
				}
			}
			else if ( col == 1 ) {
				if ( action.priority == 0 ) {
					c = Strings.rightButtonStyle;
					p = Strings.rightButtonSelectedStyle;
					r = Strings.rightButtonPressedStyle;
				}
				else {
					c = Strings.rightButtonAltStyle;
					p = Strings.rightButtonAltSelectedStyle;
					r = Strings.rightButtonAltPressedStyle;
				}
			}
			else {
				c = Strings.thirdButtonStyle;
				p = Strings.thirdButtonSelectedStyle;
				r = Strings.thirdButtonPressedStyle;
			}

			button.setStyle( c );
			button.setSelectedStyle( p );
			button.setPressedStyle( r );

			super.setPanel( panel, col );

			int x, y, w, h;

			MenuBarPanel d = this;
			Button b = button;
			Size rect;
			// The screen category sets a minimum button size. For example, category 10 gives 50 by
			// 12, category 20 gives 50 by 28 on large screens, and unknown categories give 114 by
			// 50.
			switch ( Platform.getInstance().getScreenCategory() ) {
				case 0: {
					rect = new Size( 38, 11 );
					break;
				}
				case 10: {
					rect = new Size( 50, 12 );
					break;
				}
				case 20: {
					if ( Platform.getInstance().isLargeScreen() ) {
						rect = new Size( 50, 28 );
					}
					else {
						rect = new Size( 50, 13 );
					}
					break;
				}
				default: {
					rect = new Size( 114, 50 );
					break;
				}

			}

			final int insetX = rect.getWidth();
			final int insetY = rect.getHeight();
			Style style = b.getStyle();
			// Width is the larger of the minimum and the text width plus horizontal padding: text
			// 40 with padding 4 + 4 gives 48, so the result is 50 in category 10.
			w = Math.max( insetX, style.getFont().stringWidth( b.getText() ) + style.getPadding( 2 ) + style
					.getPadding( 3 ) );
			h = Math.max( b.getStyle().getFont().getHeight(), insetY );
			// The preferred width never shrinks below what the button already prefers, and turning
			// off auto-size keeps this fixed size.
			b.setPreferredSize( new Size( Math.max( w, b.getPreferredWidth() ), h ) );
			b.setAutoSize( false );

			// Aligns the button to the bottom of the bar: with a bar height of 16 and a button
			// height of 11, y is 5.
			y = d.getPreferredHeight() - b.getPreferredHeight();
			b.setY( y );
			x = 0;
			// Slot 0 sits at the left edge, slot 1 ends at the bar's right edge, and slot 2 starts
			// after slot 0's preferred width plus its own right margin. Any other column gets x 0.
			switch ( col ) {
				case 0: {
					x = 0;
					break;
				}
				case 1: {
					x = d.getX() + d.getWidth() - b.getPreferredWidth();
					break;
				}
				case 2: {
					x = d.slots[ 0 ].getPreferredWidth() + b.getStyle().getMargin( 3 );
					break;
				}
			}
			b.setX( x );
		}
	}


	/**
	 * Creates menu item button.
	 * 
	 * @param label
	 *            its name.
	 * @return new button.
	 */
	protected final Button createSlot( String label ) {
		final Button button = new Button();
		button.setListener( this );
		button.setFocusable( false );
		button.markAsMenuButton();
		return button;
	}

	/**
	 * Category 30 gives 50, large screens in category 20 give 32, and every other case gives 16.
	 * computePreferredSize reuses this value.
	 */
	public final int getPreferredHeight() {
		switch ( Platform.getInstance().getScreenCategory() ) {
			case 20: {
				return Platform.getInstance().isLargeScreen() ? 2 * 16 : 16;
			}
			case 30: {
				return 50;
			}
			default: {
				return 16;
			}
		}
	}

	/**
	 * Paints menu bar with logotype and bottom line.
	 * 
	 * @param graphics
	 *            graphics object.
	 */
	public final void paint( GraphicsContext graphics ) {
		final int sx = getX();
		final int sy = getY();
		final int sw = getWidth();
		final int sh = getHeight();

		final Image2 line = Icons.getIcon( Icons.MENUBAR_LINE );
		final Image2 logo = Icons.getIcon( Icons.LOGO );
		if ( panels[ 2 ] == null && logo.getHeight() < getPreferredHeight() ) {
			graphics.drawImage( logo, sx + (sw - logo.getWidth()) / 2, sy + Math.min(
					sh - line.getHeight() - logo.getHeight(), (sh - logo.getHeight()) / 2 ) );
		}
		// The bottom line is centred horizontally and drawn before super.paint, so the buttons
		// paint over both images.
		graphics.drawImage( line, sx + (sw - line.getWidth()) / 2, sy + sh
				- line.getHeight() );
		super.paint( graphics );
	}

	// === Components' state --------------------------------------------------

	protected final Size computePreferredSize() {
		// Always as wide as the screen, whatever the slots contain.
		return new Size( Platform.getInstance().getScreenWidth(), getPreferredHeight() );
	}

	/**
	 * Detects presses of control keys.
	 * 
	 * @param key
	 *            key code.
	 */
	public final void keyPressed( int key ) {
		// keyUp goes to slot 0, keyDown or keyLeft to slot 1, and any key listed in slot 2's
		// action states to slot 2. A press only marks the button; keyReleased completes it.
		if ( isControlKey( key ) ) {
			if ( key == keyUp ) {
				if ( slots[ 0 ] != null ) {
					slots[ 0 ].press();
				}
			}
			else if ( key == keyDown || key == keyLeft ) {
				if ( slots[ 1 ] != null ) {
					slots[ 1 ].press();
				}
			}
			else if ( panels[ 2 ] != null && ( (ActionItem) panels[ 2 ] ).hasState( key ) ) {
				if ( slots[ 2 ] != null ) {
					slots[ 2 ].press();
				}
			}
		}
	}

	/**
	 * Detects releases of control keys.
	 * 
	 * @param key
	 *            key code.
	 */
	public final void keyReleased( int key ) {

		// Mirrors keyPressed and clicks at (-1, -1), which is not a pointer position, so that the
		// action fires when the key is released.
		if ( isControlKey( key ) ) {
			if ( key == keyUp ) {
				if ( slots[ 0 ] != null ) {
					slots[ 0 ].click( -1, -1 );
				}
			}
			else if ( key == keyDown || key == keyLeft ) {
				if ( slots[ 1 ] != null ) {
					slots[ 1 ].click( -1, -1 );
				}
			}
			else if ( panels[ 2 ] != null && ( (ActionItem) panels[ 2 ] ).hasState( key ) ) {
				if ( slots[ 2 ] != null ) {
					slots[ 2 ].click( -1, -1 );
				}
			}
		}
	}

	public final void pointerPressed( int x, int y ) {
		// Cleared before the press is forwarded, so that only a release following a press on this
		// panel is passed on.
		ready = false;
		super.pointerPressed( x, y );
	}

	public final void pointerReleased( int x, int y ) {
		// A release without a pending press, or a repeated release, is dropped.
		if ( !ready ) {
			ready = true;
			super.pointerReleased( x, y );
		}
	}

	/**
	 * Returns whether the pointer is currently released.
	 * 
	 * @return <strong>true</strong> when no pointer press is pending.
	 */
	public final boolean isReady() {
		return ready;
	}

	public final boolean isControlKey( final int key ) {
		if ( super.isControlKey( key ) ) {
			return true;
		}
		// Beyond the superclass keys, a key also counts as a control key when slot 2 holds an
		// action whose state includes it. A missing slot 2 adds no keys.
		final ActionItem panel = (ActionItem) panels[ 2 ];
		if ( panel != null ) {
			return panel.hasState( key );
		}
		return false;
	}
}

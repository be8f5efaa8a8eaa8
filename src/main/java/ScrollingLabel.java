/**
 * A non-focusable text label with an optional icon, whose painting and preferred size come from
 * the look and feel. When the text is wider than the space left after padding and icon,
 * startScroll registers the label for the display's animation calls. animate then moves
 * scrollOffset two pixels each time the delay has passed. stopScroll, and losing focus, set the
 * offset back to zero. The same animate call also advances an animated icon.
 */
public class ScrollingLabel extends Component {
	private int mode=1;
	private Image2 icon;
	private int textPosition=3, iconPosition=2;
	private String text="";
	private int scrollOffset=0;
	private long lastScrollTime, scrollDelay;
	private boolean scrolling=false, scrollEnabled=true, scrollBackward;
        /**
         * Read from the look and feel by the one-argument constructor; the package constructor
         * keeps true.
         */
        private boolean wrapEnabled=true;

    public ScrollingLabel (String txt) { 
        setStyleClass("Label");
        text=txt; 
        setFocusable(false); 
        this.wrapEnabled = AppCore.getInstance().getLookAndFeel().isWrapEnabled();
    }

    /**
     * Unlike the public constructor, this one takes a style class and does not ask the look and
     * feel about wrapping.
     */
    ScrollingLabel(String txt, String type) {
      text=txt;
      setFocusable(false);

      setStyleClass(type);
    }

	public ScrollingLabel() { this(""); }

	public ScrollingLabel(Image2 i) { this(""); icon=i; }

  public final void setText (String txt) { 
    text=txt; 
    setSizeDirty(true);
    repaint();
  }

	void attach() {
      super.attach();
      ScrollStyle style;
      // Only a visible label under DefaultLookAndFeel gets its onAttach call.
      if(isVisible() && (style = AppCore.getInstance().getLookAndFeel()) instanceof DefaultLookAndFeel) {
        ((DefaultLookAndFeel)style).onAttach(this);
      }
      // A scroll still running when the label is attached again is re-registered so it keeps
      // moving; paint-only labels never register.
      if(scrollEnabled&&scrolling&&!isPaintOnly())
        getDisplay().registerAnimated(this);
	}

	public final String getText() { return text; }

	/**
	 * Space the look and feel leaves between the icon (or a mark) and the text.
	 */
	public final int getGap() { return 2; }

	/**
	 * Scrolling text goes back to its start when the focus leaves.
	 */
	void onFocusLost() {
		super.onFocusLost();
		if (scrolling) stopScroll();
	}

	public final void setIcon(Image2 image) {
		// The same image returns early, so no resize or repaint happens.
		if (icon==image) return; 
    icon=image; 
    setSizeDirty(true);
    updateIcon();
    repaint();
	}

  void updateIcon() {
    super.updateIcon();
    if (icon != null && icon.isAnimated()) {
      final Display2 display = getDisplay();
      if (display != null)
        display.registerAnimated(this);
    }
  }
  
	public final Image2 getIcon() { return icon; }

  public void setTextSize (int size) { 
		getSelectedStyle().setTextSize(size);
		getStyle().setTextSize(size);
	}

	public final void resetMode() { mode=0; }

	public final int getMode() { return mode; }

	public final void setTextPosition(final int pos ) {
		// Only values 0 to 3 are accepted.
		if ( ( pos != 2 && pos != 3 ) && ( pos != 1 && pos != 0 ) )
			throw new IllegalArgumentException("Text position can't be set to "+pos);
		textPosition=pos;
	}

	public final int getTextPosition() { return textPosition; }

	public final int getIconPosition() { return iconPosition; }
	
	public void paint(final GraphicsContext g) { AppCore.getInstance().getLookAndFeel().paintScrollItem(g,this); }

	protected Size computePreferredSize() { return AppCore.getInstance().getLookAndFeel().itemWidth(this); }

	public final int getScrollOffset() { return scrollOffset; }

	public final void setScrollOffset(final int offset) { scrollOffset=offset; }

	/**
	 * We need to scroll if the available width is larger than 0 and less than text
	 * width
	 */
	public final boolean needsScroll() {
		if(!scrollEnabled) return false;
		int width = getStyle().getFont().stringWidth(text);
		int available=getAvailableWidth();

		// For example, text 150 pixels wide with 120 pixels available scrolls; with 0 or less
		// available it never does.
		if(width>available&&available>0)
			return true;
		else
			return false;
	}

	int getAvailableWidth() {
		Style style=getStyle();
		// Two padding values come off the width, and the icon's width too when textPosition is 2
		// or 3. Width 100, paddings of 4 and 4 and a 16 pixel icon leave 76.
		int available = getWidth()- 
		style.getPadding(isRightToLeft(),3) - 
		style.getPadding(isRightToLeft(),2);
		Image2 icon;

		if((icon=getIcon())!=null) {
			if(this.textPosition==3 || this.textPosition==2)
			available-=icon.getWidth();
		}
		return available;
	}

	public final void startScroll(final long delay, final boolean backward) {
	  if ( !scrollEnabled ) return;
	  if(!isPaintOnly()) {
		final Display2 display = getDisplay();
		if ( display!= null )
		  display.registerAnimated(this);
	  }
	  // The delay is counted from this call, so the first step comes after one full delay.
	  lastScrollTime=System.currentTimeMillis();
	  scrollDelay=delay;
	  scrolling=true;
	  scrollBackward=backward;
	  // In left-to-right layouts a backward scroll shrinks the offset each step; right-to-left
	  // turns the direction round.
	  if ( isRightToLeft() )
		scrollBackward=!scrollBackward;
	}
	
	public final void stopScroll() {
		scrolling=false;
		scrollOffset=0;
		refresh();
	}
	
	final void reset() {
	}
	
	public final boolean isScrolling() { return scrolling; }

	public final void disableScroll() { scrollEnabled=false; }

	public final boolean isScrollEnabled() { return scrollEnabled; }
	
        public final void setWrapEnabled(final boolean enabled) { wrapEnabled=enabled; }

	public final boolean isWrapEnabled() { return wrapEnabled; }

	public boolean animate() {
		boolean invalid=false;

		// A step happens only once more than scrollDelay ms have passed since the last one. With
		// offset 10, a forward step gives 12 and a backward step gives 8. No bound is applied
		// here.
		if(scrolling && lastScrollTime + scrollDelay < System.currentTimeMillis()) {
		  lastScrollTime = System.currentTimeMillis();
		  if (scrollBackward) scrollOffset-=2;
		  else scrollOffset+=2;
		  invalid=true;
		}

		if(icon!=null && icon.isAnimated()) {
			icon.animate(); 
		}

		// Reports a change when a scroll step happened or the base animate did.
		if(super.animate() || invalid)
			return true;
		else
			return false;
	}
}

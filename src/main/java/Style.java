/**
 * Holds the look of a component: colours, font, background image, type and transparency, gradient,
 * border painter, padding, margin, preferred size, alignment and underline. Padding and margin are
 * four-entry arrays indexed top, bottom, left, right, in the order the four-value setters fill
 * them. They start as the shared default arrays, and the copy constructor takes over the source's
 * arrays as well. ensureOwned copies an array on its first change and marks it in ownedArrays, so
 * neither a new style nor a copy writes into the array it started with.
 */
public final class Style
{
	private int fgColor = 0;
	/**
	 * White (0xFFFFFF), the same value getGradientStartColor falls back to.
	 */
	private int bgColor = 16777215;
	private TextMetrics font = TextMetrics.getDefaultFont();
	private Image2 bgImage;
	private short[] padding;
	private short[] margin;
	/**
	 * As a byte, -1 is 255, the fully opaque value getBgTransparency also reports for opaque
	 * images.
	 */
	private byte bgTransparency = -1;
	private ResultListener border;
	private byte backgroundType = 1;
	private Object[] gradient;
	private Size preferredSize = null;
	private int alignment = 2;
	private boolean underline;
	// Bit flags marking which arrays were already copied from the shared defaults
	private byte ownedArrays = 0;
	Object userData;
	/**
	 * Held by each style built through the no-argument constructor until its padding is first
	 * changed; ensureOwned copies it then.
	 */
	private static final short[] DEFAULT_PADDING = {3, 3, 3, 3};
	private static final short[] DEFAULT_MARGIN = {0, 0, 0, 0};

	public Style()
	{
		padding = DEFAULT_PADDING;
		margin = DEFAULT_MARGIN;
	}

	public Style(Style other)
	{
		this(other.fgColor, other.bgColor, other.font, other.getBgTransparency(), other.bgImage);
		// The arrays are shared, not copied; resetting ownedArrays below makes this style copy
		// them on its first change.
		padding = other.padding;
		margin = other.margin;
		setPreferredSize(other.preferredSize);
		alignment = other.alignment;
		backgroundType = other.backgroundType;
		underline = other.underline;
		// The painter goes with the copy, as every other look of the style does.
		border = other.border;
		if (other.gradient != null)
		{
			gradient = other.gradient;
		}
		ownedArrays = 0;
	}

	private Style(int fgColor, int bgColor, TextMetrics font, byte bgTransparency, Image2 bgImage)
	{
		this();
		this.fgColor = fgColor;
		this.bgColor = bgColor;
		this.font = font;
		this.bgTransparency = bgTransparency;
		this.bgImage = bgImage;
	}

	public final int getBgColor()
	{
		return bgColor;
	}

	public final Image2 getBgImage()
	{
		return bgImage;
	}

	public final byte getBackgroundType()
	{
		return backgroundType;
	}

	public final int getGradientStartColor()
	{
		if (gradient != null && gradient.length > 1)
		{
			// Both colours need at least two entries; otherwise the start falls back to white and
			// the end to 0.
			return (Integer) gradient[0];
		}
		return 16777215;
	}

	public final int getGradientEndColor()
	{
		if (gradient != null && gradient.length > 1)
		{
			return (Integer) gradient[1];
		}
		return 0;
	}

	public final int getFgColor()
	{
		return fgColor;
	}

	public final TextMetrics getFont()
	{
		return font;
	}

	public final void setBgColor(int bgColor)
	{
		this.bgColor = bgColor;
	}

	public final void setAlignment(int alignment)
	{
		if (this.alignment != alignment)
		{
			this.alignment = alignment;
		}
	}

	/**
	 * 2 left, 3 right, 4 centre.
	 */
	public final int getAlignment()
	{
		return alignment;
	}

	public final void setBgImage(Image2 bgImage)
	{
		this.bgImage = bgImage;
	}

	public final void setBackgroundType(byte backgroundType)
	{
		this.backgroundType = backgroundType;
	}

	public final void setFgColor(int fgColor)
	{
		this.fgColor = fgColor;
	}

	public final void setFont(TextMetrics font)
	{
		this.font = font;
	}

	public final boolean isUnderline()
	{
		return underline;
	}

	public final void setUnderline(boolean underline)
	{
		this.underline = underline;
	}

	public final byte getBgTransparency()
	{
		// A background image of these kinds is always drawn fully opaque
		if (bgImage != null && backgroundType <= 2 && (bgImage.isOpaque() || bgImage.isAnimated()))
		{
			return -1;
		}
		return bgTransparency;
	}

	/**
	 * 0 leaves the background unpainted.
	 */
	public final void setBgTransparency(byte bgTransparency)
	{
		this.bgTransparency = bgTransparency;
	}

	private short[] ensureOwned(byte flag, short[] values)
	{
		// Flag 2 marks padding and flag 4 margin; once a flag is set, that array belongs to this
		// style and changes in place.
		if ((ownedArrays & flag) > 0)
		{
			return values;
		}
		ownedArrays |= flag;
		// Example: the default padding {3, 3, 3, 3} becomes a new array, so setting the top to 5
		// leaves the default untouched.
		short[] copy = new short[values.length];
		System.arraycopy(values, 0, copy, 0, values.length);
		return copy;
	}

	public final void setPadding(int top, int bottom, int left, int right)
	{
		if (top >= 0 && left >= 0 && right >= 0 && bottom >= 0)
		{
			// Equal values skip the copy, so an array stays shared while it is only rewritten with
			// the same numbers.
			if (padding[0] != top || padding[1] != bottom || padding[2] != left || padding[3] != right)
			{
				padding = ensureOwned((byte) 2, padding);
				padding[0] = (short) top;
				padding[1] = (short) bottom;
				padding[2] = (short) left;
				padding[3] = (short) right;
			}
			return;
		}
		throw new IllegalArgumentException("padding cannot be negative");
	}

	public final void setPadding(int orientation, int value)
	{
		// Unlike the four-value form this takes any value, cast to short; an orientation outside 0
		// to 3 throws ArrayIndexOutOfBoundsException.
		if (padding[orientation] != value)
		{
			padding = ensureOwned((byte) 2, padding);
			padding[orientation] = (short) value;
		}
	}

	public final void setMargin(int top, int bottom, int left, int right)
	{
		if (top >= 0 && left >= 0 && right >= 0 && bottom >= 0)
		{
			if (margin[0] != top || margin[1] != bottom || margin[2] != left || margin[3] != right)
			{
				margin = ensureOwned((byte) 4, margin);
				margin[0] = (short) top;
				margin[1] = (short) bottom;
				margin[2] = (short) left;
				margin[3] = (short) right;
			}
			return;
		}
		throw new IllegalArgumentException("margin cannot be negative");
	}

	public final void setMargin(int orientation, int value)
	{
		if (margin[orientation] != value)
		{
			margin = ensureOwned((byte) 4, margin);
			margin[orientation] = (short) value;
		}
	}

	public final int getPadding(boolean rtl, int orientation)
	{
		if (orientation >= 0 && orientation <= 3)
		{
			// Left and right are swapped for right-to-left layouts
			if (rtl)
			{
				switch (orientation)
				{
					case 2:
						orientation = 3;
						break;
					case 3:
						orientation = 2;
						break;
					default:
						break;
				}
			}
			return padding[orientation];
		}
		throw new IllegalArgumentException("wrong orientation " + orientation);
	}

	public final int getPadding(int orientation)
	{
		return getPadding(false, orientation);
	}

	public final int getMargin(int orientation)
	{
		return getMargin(false, orientation);
	}

	public final int getMargin(boolean rtl, int orientation)
	{
		if (orientation >= 0 && orientation <= 3)
		{
			// Left and right are swapped for right-to-left layouts
			if (rtl)
			{
				switch (orientation)
				{
					case 2:
						orientation = 3;
						break;
					case 3:
						orientation = 2;
						break;
					default:
						break;
				}
			}
			return margin[orientation];
		}
		throw new IllegalArgumentException("wrong orientation " + orientation);
	}

	public final void setGradient(Object[] gradient)
	{
		this.gradient = gradient;
	}

	public final void setPreferredSize(Size preferredSize)
	{
		// Assigns only on a change: from null to a size, or from a size to null or to an unequal
		// size; an equal size keeps the current object.
		if (this.preferredSize == null && preferredSize != null || this.preferredSize != null && !this.preferredSize.equals(preferredSize))
		{
			this.preferredSize = preferredSize;
		}
	}

	public final Size getPreferredSize()
	{
		return preferredSize;
	}

	public final ResultListener getBorder()
	{
		return border;
	}

	public final void setBorder(ResultListener border)
	{
		this.border = border;
	}

	/**
	 * A default style with the given font.
	 */
	public Style(TextMetrics font)
	{
		this();
		this.font = font;
	}

	/**
	 * A copy of the style registered under the given id (see Strings.getComponentStyle).
	 */
	public Style(String styleName)
	{
		this(Strings.getComponentStyle(styleName));
	}

	/**
	 * Width of the frame the painter draws on one side; 0 without a painter.
	 */
	public final int getBorderWidth(int orientation)
	{
		// The orientation is ignored: every side gets the painter's single frame width, and a
		// painter that is not an Icon counts as 0.
		return border instanceof Icon ? ((Icon) border).getFrameWidth() : 0;
	}

	public final int getPaddingOriented(boolean rtl, int orientation)
	{
		return getPadding(rtl, orientation);
	}

	public final int getMarginOriented(boolean rtl, int orientation)
	{
		return getMargin(rtl, orientation);
	}

	/**
	 * Sets the background colour and makes the background opaque so it shows.
	 */
	public final void setBackgroundColor(int color)
	{
		setBgColor(color);
		setBgTransparency((byte) -1);
	}

	/**
	 * Picks the font by size index: 0 small, 1 medium, 2 small bold, 3 medium bold.
	 */
	public final void setTextSize(int index)
	{
		TextMetrics f = FontRegistry.getFont(index);
		// Falls back to the system font for the same index when the registry has none.
		setFont(f != null ? f : FontRegistry.getSystemFont(index));
	}
}

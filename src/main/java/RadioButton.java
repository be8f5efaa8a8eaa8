/**
 * Selectable button kept in a SelectionGroup. setSelected with true, and a click that selects,
 * pass the button to the group's selectItem. initComponent joins the group named by the "$group"
 * client property, creating it on the form under "$radio" plus that name when the first member
 * initializes. Painting and preferred size are delegated to the look and feel, and oppositeSide
 * comes from a theme flag read in the constructor.
 */
public final class RadioButton extends Button
{
	private boolean selected = false;
	private SelectionGroup group;
	private boolean oppositeSide;

	public RadioButton(String text)
	{
		this(text, null);
	}

	public RadioButton()
	{
		this("");
	}

	public RadioButton(String text, Image2 icon)
	{
		super(text);
		setIcon(icon);
		setUIID("RadioButton");
		Boolean value;
		if ((value = Strings.getThemeBoolean("radioOppositeSideBool")) != null)
		{
			// The flag is unboxed only when the theme defines it; otherwise it stays false.
			oppositeSide = value;
		}
	}

	final int getAvailableWidth()
	{
		if (isToggle())
		{
			return super.getAvailableWidth();
		}
		ScrollStyle lookAndFeel;
		Image2[] images;
		if ((lookAndFeel = AppCore.getInstance().getLookAndFeel()) instanceof DefaultLookAndFeel && (images = ((DefaultLookAndFeel) lookAndFeel).getRadioButtonImages()) != null)
		{
			int index = selected ? 1 : 0;
			// Subtracts the width of the image for the current state, index 1 when selected.
			return super.getAvailableWidth() - images[index].getWidth();
		}
		// Without radio images the indicator takes the button's height plus the gap: height 20 and
		// gap 4 leave 24 less.
		return super.getAvailableWidth() - (getHeight() + getGap());
	}

	public final boolean isSelected()
	{
		return selected;
	}

	/**
	 * The toggle state of the button is its selection.
	 */
	public final boolean isToggleState()
	{
		return selected;
	}

	final void setSelectedImpl(boolean selected)
	{
		// Changes only the flag and repaints, without telling the group, unlike setSelected.
		this.selected = selected;
		repaint();
	}

	public final void setSelected(boolean selected)
	{
		setSelectedImpl(selected);
		if (group != null && selected)
		{
			group.selectItem(this);
		}
	}

	public final void click(int x, int y)
	{
		// A click never clears a selected radio button; it can only select.
		if (!selected)
		{
			setSelected(true);
		}
		super.click(x, y);
	}

	public final void paint(GraphicsContext g)
	{
		if (isToggle())
		{
			AppCore.getInstance().getLookAndFeel().paintThumb(g, this);
			return;
		}
		AppCore.getInstance().getLookAndFeel().paintThumbSelected(g, this);
	}

	protected final Size computePreferredSize()
	{
		return AppCore.getInstance().getLookAndFeel().trackLength(this);
	}

	final void setGroup(SelectionGroup group)
	{
		this.group = group;
	}

	final void fireActionEvent()
	{
		if (group != null)
		{
			group.selectItem(this);
		}
		// The group is informed before the button's own click handling runs, with -1 as both
		// coordinates.
		super.click(-1, -1);
	}

	final void initComponent()
	{
		super.initComponent();
		String groupName;
		// Radio buttons sharing a "$group" property are joined in one group kept on the form
		if (isInitialized() && (groupName = (String) getClientProperty("$group")) != null)
		{
			Component form;
			SelectionGroup buttonGroup;
			if ((buttonGroup = (SelectionGroup) (form = getComponentForm()).getClientProperty("$radio" + groupName)) == null)
			{
				buttonGroup = new SelectionGroup();
				form.putClientProperty("$radio" + groupName, buttonGroup);
			}
			buttonGroup.addItem(this);
		}
	}

	public final boolean isOppositeSide()
	{
		return oppositeSide;
	}
}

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

	public RadioButton(String text, Image icon)
	{
		super(text);
		setUIID("RadioButton");
		Boolean value;
		if ((value = UIManager.getInstance().getThemeBoolean("radioOppositeSideBool")) != null)
		{
			oppositeSide = value;
		}
	}

	final int getAvailableTextSpace()
	{
		// Toggle-style buttons draw like plain buttons, so no indicator space is reserved.
		if (isToggle())
		{
			return super.getAvailableTextSpace();
		}
		LookAndFeel lookAndFeel;
		Image[] images;
		if ((lookAndFeel = UIManager.getInstance().getLookAndFeel()) instanceof DefaultLookAndFeel && (images = ((DefaultLookAndFeel) lookAndFeel).getRadioButtonImages()) != null)
		{
			// Reserves the width of the image for the current state: index 1 when selected, 0
			// otherwise.
			int index = selected ? 1 : 0;
			return super.getAvailableTextSpace() - images[index].getWidth();
		}
		// Without images, reserves the button height plus gap, e.g. 20 + 4 = 24 pixels.
		return super.getAvailableTextSpace() - (getHeight() + getGap());
	}

	public final boolean isSelected()
	{
		return selected;
	}

	final void setSelectedImpl(boolean selected)
	{
		this.selected = selected;
		repaint();
	}

	public final void setSelected(boolean selected)
	{
		setSelectedImpl(selected);
		// Only a selection is passed on to the group; deselecting leaves it untouched.
		if (group != null && selected)
		{
			group.setSelected(this);
		}
	}

	public final void released(int x, int y)
	{
		// A release never clears a selected radio button; it can only select.
		if (!selected)
		{
			setSelected(true);
		}
		super.released(x, y);
	}

	public final void paint(Graphics g)
	{
		if (isToggle())
		{
			UIManager.getInstance().getLookAndFeel().drawButton(g, this);
			return;
		}
		UIManager.getInstance().getLookAndFeel().drawRadioButton(g, this);
	}

	protected final Dimension calcPreferredSize()
	{
		return UIManager.getInstance().getLookAndFeel().getRadioButtonPreferredSize(this);
	}

	final void setGroup(SelectionGroup group)
	{
		this.group = group;
	}

	final void fireActionEvent()
	{
		if (group != null)
		{
			group.setSelected(this);
		}
		super.fireActionEvent();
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
			buttonGroup.add(this);
		}
	}

	public final boolean isOppositeSide()
	{
		return oppositeSide;
	}
}

/*
 * One choice in a select list, holding its label, submitted value, position and selection state.
 * The initial selection is kept so that reset can restore it.
 */
package unnamed;

// ############################################################################
// SELECT OPTION
// ############################################################################
public final class SelectOption
{
	public String text;
	public String name;
	public String value;
	public boolean selected;
	public int index;
	public boolean defaultSelected;
	public boolean disabled;

	/** Default constructor */
	public SelectOption() {}

	public SelectOption(String text, int index, String value, boolean selected, String name, boolean disabled)
	{
		this.text = text;
		this.index = index;
		this.selected = selected;
		// Keeps the selection as constructed, which reset copies back.
		this.defaultSelected = this.selected;
		this.disabled = disabled;

		// With no explicit value, the label text becomes the value.
		if (value==null)
			this.value = text;
		else
			this.value = value;

		if (null != name)
		{
			this.name = name;
		}
	}

	public final void reset()
	{
		selected = defaultSelected;
	}

	public final String toString()
	{
		return "OPTION at " + index + " text=" + text + " value=" + value + " name=" + name +  " selected=" + selected;
	}
}

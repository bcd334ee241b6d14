/*
 * Builds a form component with two lines of label text and a two-entry choice list whose first
 * entry starts checked; isFirstOptionChosen later reads which entry is checked.
 */
package unnamed;

public final class FormOptionsMenu extends ComponentFactory
{

    // component for selecting between the choices
    private OptionList selector;
    private static byte FIRST_INDEX = 0;
    private static byte SECOND_INDEX = 1;

    public FormOptionsMenu(final BrowserCanvas browser, int id)
    {
        super(browser, id);
        this.marginBefore = 10;
        this.addText(Strings2.get(38), BrowserCanvas.labelFont);
        this.addText("\n" + Strings2.get(39), BrowserCanvas.labelFont);
        String[] choices;
        (choices = new String[2])[FIRST_INDEX] = Strings2.get(37);
        choices[SECOND_INDEX] = Strings2.get(40);
        this.selector = this.addChoice(choices, FIRST_INDEX);
    }

    public final boolean isFirstOptionChosen()
    {
        // True only when the checked item's label equals "0", the decimal text of FIRST_INDEX.
        if (this.selector.getCheckedItem().label.equals(Integer.toString(FIRST_INDEX)))
        {
            return true;
        }
        else
        {
            return false;
        }

    }
}

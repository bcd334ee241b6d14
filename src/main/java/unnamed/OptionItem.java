/*
 * Holds one choice of a selectable option list; savedSelected records the selection given at
 * construction so restoreSelected() can put it back.
 */
package unnamed;

public final class OptionItem {
    public String name;
    public int value;
    public String label;
    public boolean selected;
    public boolean savedSelected;
    public boolean visible;

    public OptionItem(){

    }
    public OptionItem(String name, int value, String label, boolean selected, String id, boolean visible) {
        this.name = name;
        this.value = value;
        this.selected = selected;
        this.savedSelected = this.selected;
        this.visible = visible;

        // A null label falls back to the name, so the item still has text to show.
        if (label == null) {
            this.label= name;
        } else {
            this.label = label;
        }

        if (id != null && id.length() > 0) {
        }
    }

    public final void restoreSelected(){
    	selected = savedSelected;
    }
}

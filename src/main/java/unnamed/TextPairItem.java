/*
 * Builds two text entries on its parent, each preceded by a small-font caption taken from
 * StringTable, and hands out their text. isValid reports false when either entry is empty.
 */
package unnamed;

public final class TextPairItem extends FormItem
{
    public TextEntry firstField;
    public TextEntry secondField;
 
 public TextPairItem(BrowserCanvas canvasObj, String fieldValueA, String fieldValueB)
 {
  super(canvasObj, 110);
  int maxChars = 0;
  LabelItem s_A_label = canvasObj.createTextItem(StringTable.getString(154), BrowserCanvas.smallFont, 2, 4, true);
  this.parent.add(s_A_label);
  this.firstField = canvasObj.createLabel(fieldValueA, 2, 4, true);
  this.parent.add(this.firstField);
  LabelItem s_B_label = canvasObj.createTextItem(StringTable.getString(4), BrowserCanvas.smallFont, 2, 4, true);
  this.parent.add(s_B_label);
  this.secondField = canvasObj.createLabel(fieldValueB, 2, 4, true);
  this.parent.add(this.secondField);
  ((Widget)this.firstField).activateSelf();
 }
 
 public final boolean isValid()
 {
  // equals is called on each getText result, so both entries must return non-null text.
  if(this.firstField.getText().equals("") || this.secondField.getText().equals(""))
   return false;
  return true;
 }

    public final String getFirst()
    {
        return firstField.getText();
    }

    public final String getSecond()
    {
        return secondField.getText();
    }
  
}

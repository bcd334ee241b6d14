/*
 * Plain holder of a text label with four integer fields, an optional ReaderView and a description,
 * where the shorter constructors set all four integers to zero. toString joins the text and
 * integers with ';' and appends the document after "doc=".
 */
package unnamed;

public final class Option {
   public String text;
   public int    value;
   public int    rank;
   public int    count;
   public int    level;
   public ReaderView doc;
   public String description;

   public Option(String optText, int optValue, int optRank, int optCount, int optLevel) {
      this.text = optText;
      this.value = optValue;
      this.rank = optRank;
      this.count = optCount;
      this.level = optLevel;
   }
   
   public Option(String optText) {
      this(optText, 0, 0, 0, 0);
   }

   public Option(String optText, String optDescription) {
      this(optText);
      this.description = optDescription;
   }

   public final String toString() {
       return new StringBuffer().append(this.text).append(";").append(this.value).append(";").append(this.rank).append(";").append(this.count).append(";").append(this.level).append("doc=").append(this.doc).toString();
   }


}

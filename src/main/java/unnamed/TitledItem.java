/*
 * Items that expose a string key and a link, as Button does.
 */
package unnamed;

public interface TitledItem {
  String getKey();

  String getLink();
}

/*
 * Turns parser callbacks into a page's element tree. The tokenizer started by parseStream calls
 * receiveText, handleTag, appendChars, handleEndTag and flushPending on the one shared builder,
 * and each call is ignored unless its id equals the screen's current load counter. Start tags push
 * style state (background, colour, alignment, vertical alignment, bold, italic, underline) and
 * often a container onto elementStack. End tags pop that state again, and addElement attaches
 * finished items to the top container, or to the page controller when the stack is empty. Form
 * controls are matched by index against the page's BitStream history, and images wait in
 * pendingItems until handleData delivers their bytes. initialize must run before setPage or
 * createPage, because setPage clears the stacks that initialize allocates.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Builds the page's element tree from parsed HTML tags, text and loaded resources
public final class HtmlPageBuilder implements Drawable
{
  /**
   * Static value set from attribute 3617 of tag 10981 and returned by getBaseUrl; being static,
   * one value is shared by every page built.
   */
  public static String baseUrl;
  
  /**
   * Form opened by tag 11440. Controls created while it is set are added to it, and it is cleared
   * by the matching end tag and by setPage.
   */
  public FormTag currentForm;
  private String title = null;
  /**
   * Target of the anchor or map area being built. When it is non-null, or linkId is 0 or more, a
   * link element is created.
   */
  public String href = null;
  /**
   * Set when attribute 12016 of tag 3137 reads 1; resetLinkState clears it.
   */
  public boolean linkActive = false;
  /**
   * Set when the anchor carries attribute 11428. While it is set, images inside the anchor are not
   * registered under the anchor's name.
   */
  public boolean hasScriptLink = false;
  public String name = null;
  public String align;
  /**
   * Copy of linkId taken in beginLink; reset to -1 with the rest of the link state.
   */
  public int savedIndex = -1;
  /**
   * Count of open tag 12872 elements. While it is above zero, new sections are wrapped and text is
   * appended with the flag set.
   */
  private int strongDepth = 0;
  /**
   * True between tag 9722 and its end while a GridLayout is on top; it lets addElement put Section
   * items into the grid.
   */
  private boolean inRow;
  /**
   * True from beginLink until resetLinkState. It makes addElement call enterElement and makes
   * getColor use textColor.
   */
  private boolean inAnchor = false;
  /**
   * First Section or Group added inside the current anchor; enterElement flags it once a second
   * one arrives.
   */
  private Item2 currentElement;
  /**
   * Number of Section or Group items added inside the current anchor so far.
   */
  private int nestingDepth;
  private LinkElement currentLink;
  public boolean preformatted = false;
  /**
   * ListBlock for the list tags. A new one replaces it whenever it is null or reports isTopLevel2.
   */
  private ListBlock currentTable = null;
  /**
   * Decimal value of attribute 3617 on anchors and options; -1 means none is set.
   */
  public int linkId = -1;
  public String tagText;
  private boolean isSelected = false;
  private boolean isMultiple = false;
  private boolean hasText = false;
  /**
   * Option list opened by tag 11729. Option text is added to it until the end tag links and
   * attaches it.
   */
  private Object currentObject = null;
  /**
   * Named group opened by tag 10688; tag 11163 passes its attributes to it until the end tag
   * clears it.
   */
  private Object currentItem = null;
  /**
   * Text field opened by tag 11844. appendChars fills it while currentTag is 11844.
   */
  private Item2 currentInput = null;
  public boolean bold = false;
  public boolean italic = false;
  public boolean underline = false;
  /**
   * Section that is collecting text. flushText hands it to addElement and sets it back to null.
   */
  public Section currentText = null;
  /**
   * Open containers; the top one receives each new element in addElement.
   */
  public Stack elementStack = null;
  public Hashtable idMap = null;
  /**
   * Background and foreground colour stacks. applyAttributes pushes onto them, restoreStyles pops
   * them, and setPage seeds one base value in each.
   */
  public IntStack backgroundStack = null;
  public IntStack colorStack = null;
  /**
   * Colour given to anchor text. It comes from attribute 11916 of tag 10982, or otherwise from a
   * contrast against the background.
   */
  private int defaultColor;
  /**
   * Colour returned by getColor inside an anchor; applyAttributes sets it when an anchor's colour
   * is pushed.
   */
  private int textColor;
  /**
   * Colour pushed for tag 11890 in place of the inherited one.
   */
  private int grayColor;
  public BrowserCanvas screen;
  public BrowserController page;
  public ElementFactory elementFactory;
  /**
   * Cache of TextStyle objects. findRun reuses a matching entry so that equal styles share one
   * instance.
   */
  public Vector renderedRuns = null;
  /**
   * Groups still waiting for image data; handleData matches them by their value against the
   * request's errorCode.
   */
  private Vector pendingItems;
  private Vector allItems;
  /**
   * Radio buttons by group name. All buttons of one name share the same Vector, which is passed to
   * each one.
   */
  public Hashtable radioGroups;
  /**
   * Groups by name. Tag 10688 stores a map under "#" plus its name, while tag 11551 looks up
   * attribute 11920 as given, so only a value that includes the "#" finds the map.
   */
  public Hashtable namedItems;
  public Stack textStack = null;
  /**
   * Tag being processed, or -1 after an end tag; appendChars routes text by it.
   */
  public int currentTag = -1;
  /**
   * When true, handleTag ignores start tags. End tags are still handled.
   */
  public boolean suspended = false;
  /**
   * Number of handleData calls that found a drawable group; it throttles repaints.
   */
  private int loadCount;
  /**
   * Records whether tag 10982 pushed a container, so its end tag pops only in that case.
   */
  private boolean bodyContainerPushed = false;
  /**
   * Each pushElement call that passes the grid check pushes a Boolean telling whether it pushed a
   * container. Inline tag 3617 also pushes an Integer marker on top of it.
   */
  private Stack conditionStack = new Stack ();
  /**
   * Shared boxed values. popElement reads the Boolean through booleanValue, and handleEndTag
   * recognises the marker through instanceof Integer.
   */
  private static final Boolean TRUE_VALUE = new Boolean(true);
  private static final Boolean FALSE_VALUE = new Boolean(false);
  private static final Integer ZERO_VALUE = new Integer(0);
  /**
   * Element most recently attached. finishElement and endCurrentElement mark it at block
   * boundaries.
   */
  public Item2 lastElement = null;
  /**
   * Point size for new fonts: 10, 15 or 20 as set by tag 11436.
   */
  public int fontSize = 10;
  /**
   * Set by getFont when the current section's style no longer matches. appendChars then starts a
   * new section.
   */
  private boolean fontChanged = false;
  /**
   * 0 inside tag 3617 and -1 otherwise; new sections are selected when it equals 1.
   */
  public int indent = -1;
  private static HtmlPageBuilder instance = null;
  private IntStack alignStack = null;
  private IntStack valignStack = null;
  private boolean initialized = false;
  /**
   * Grid opened by tag 11355. Rows for tags 11635 and 12098 are created only while it is set.
   */
  private GridLayout currentGrid;
  
  /**
   * Creates the builder on the first call and returns the same instance afterwards.
   */
  public static final HtmlPageBuilder getInstance ()
  {
    if (instance == null)
    {
      instance = new HtmlPageBuilder ();
    }
    return instance;
  }
  
  private HtmlPageBuilder ()
  {
  }
  
  /**
   * Allocates every collection once; later calls return at once, so clearing state between pages
   * is left to setPage.
   */
  public final void initialize ()
  {
    if (initialized)
    {
      return;
    }
    suspended = false;
    textStack = new Stack ();
    pendingItems = new Vector ();
    allItems = new Vector ();
    radioGroups = new Hashtable ();
    namedItems = new Hashtable ();
    elementStack = new Stack ();
    idMap = new Hashtable ();
    backgroundStack = new IntStack ();
    colorStack = new IntStack ();
    alignStack = new IntStack ();
    valignStack = new IntStack ();
    renderedRuns = new Vector ();
    bodyContainerPushed = false;
    initialized = true;
    currentInput = null;
  }
  
  /**
   * Feeds a whole string as one load: it is pushed on textStack, appended as characters through
   * the path chosen by currentTag, then flushed to the page.
   */
  public final void appendText (int id, String text)
  {
    receiveText (id, 0, text);
    char[] buffer = text.toCharArray ();
    appendChars (id, buffer, 0, buffer.length, false, false);
    flushPending (id);
  }
  
  /**
   * Installs a controller and resets all per-page state. It relies on the stacks made by
   * initialize, so initialize must have run first.
   */
  public final void setPage (BrowserController page)
  {
    // Replacing a different controller makes that controller reload its current page first;
    // passing the same controller again skips this.
    if (this.page != null && this.page != page)
    {
      this.page.reloadCurrent ();
    }
    
    this.page = page;
    alignStack.clear ();
    // Base entry 1, the value parseAlign gives for "left", so alignment lookups have a value
    // before any aligned tag.
    alignStack.push (1);
    valignStack.clear ();
    textStack.removeAllElements ();
    
    if (this.page != null)
    {
      this.page.reset ();
      prepareElements (page);
    }
    
    conditionStack.removeAllElements ();
    currentTable = null;
    suspended = false;
    currentText = null;
    href = null;
    align = null;
    linkId = -1;
    savedIndex = -1;
    inRow = false;
    inAnchor = false;
    currentElement = null;
    nestingDepth = 0;
    currentLink = null;
    currentTag = -1;
    strongDepth = 0;
    bodyContainerPushed = false;
    pendingItems.removeAllElements ();
    allItems.removeAllElements ();
    idMap.clear ();
    bold = false;
    italic = false;
    underline = false;
    elementStack.removeAllElements ();
    radioGroups.clear ();
    namedItems.clear ();
    backgroundStack.clear ();
    colorStack.clear ();
    renderedRuns.removeAllElements ();
    // Base colours sit at the bottom of the style stacks, so peek has a value until unbalanced end
    // tags pop them.
    backgroundStack.push (ColorUtil.white);
    colorStack.push (ColorUtil.black);
    fontSize = 10;
    fontChanged = false;
    lastElement = null;
    textColor = 255;
    defaultColor = 255;
    grayColor = 11184810;
    currentForm = null;
    loadCount = 0;
    
    if (this.page != null)
    {
      // Tells the screen a new page load started, tagged with the current load counter.
      screen.handleLoadEvent ((byte) 15, screen.loadCounter, page.baseUrl, null);
    }
    currentInput = null;
  }
  
  private void prepareElements (BrowserController page2)
  {
    if (page2.focusIndex != 1)
    {
      page2.history.removeAllElements ();
      return;
    }
    
    if (page2.baseUrl != null && page2.baseUrl.startsWith ("http://more/"))
    {
      BitStream bs;
      for (int j = 0 ; j < page2.history.size () ; ++j)
      {
        bs = (BitStream)(page2.history.elementAt (j));
        if (bs.next != null)
        {
          bs.next.encode (bs);
          bs.next = null;
        }
      }
      return;
    }
  }
  
  /**
   * Ties a form control to its saved state. The control joins the open form, then the history is
   * searched for a record whose key equals the control's index. Example: a control with index 5
   * and a record with key 5 decodes its value from that record; with no match, a new BitStream(5)
   * gets the control's header and is appended. In both cases the record's next points back to the
   * control, so prepareElements and resetItems can reach it later.
   */
  private void linkElement (Item2 element)
  {
    if (currentForm != null)
    {
      currentForm.addParam (element);
    }
    BitStream bs = null;
    boolean found = false;
    int count = page.history.size ();
    for (int i = 0 ; i < count ; i++)
    {
      bs = (BitStream)(page.history.elementAt (i));
      if (element.getIndex () == bs.key)
      {
        found = true;
        element.decode (bs);
        break;
      }
    }
    if (!found)
    {
      bs = new BitStream (element.getIndex ());
      element.writeHeader (bs);
      page.history.addElement (bs);
    }
    bs.next = element;
  }
  
  public final void processNode (LinkInfo node)
  {
    receiveText (node.startOffset, node.endOffset, node.linkText);
  }
  
  /**
   * Accepts a text fragment for the given load. It throws when no screen is set, ignores stale
   * load ids, and initializes the builder lazily on first use.
   */
  public final synchronized void receiveText (int id, int length, String buf)
  {
    if (screen == null)
    {
      throw new IllegalStateException ("Document Listener null");
    }
    if (id != screen.loadCounter)
    {
      return;
    }
    if (!initialized)
    {
      initialize ();
    }
    textStack.push (buf);  
  }

  /**
   * Matches by substring, so any value of attribute 14021 that contains "display:inline" counts,
   * including longer values that begin with it.
   */
  private boolean isInlineStyle (Attributes attrs)
  {
    String style = null;
    if ((style = attrs.stringByKey (14021)) != null && style.indexOf ("display:inline") >= 0)
    {
      return true;
    }
    return false;
  }
  
  // Pushes a background container for the tag if it sets a colour; the condition stack records whether one was pushed
  private void pushElement (int tag, Attributes attrs, int alignment)
  {
    // Inside a grid nothing is pushed, not even a condition entry; popElement makes the same
    // top-of-stack check, so the two stay paired.
    if (!elementStack.isEmpty ())
    {
      Item2 element = (Item2)elementStack.peek ();
      if (element instanceof GridLayout)
      {
        return;
      }
    }
    
    if (tag == 3617)
    {
      // The Integer goes on top so the end tag can recognise the inline case, pop the marker, and
      // leave the FALSE entry for popElement.
      if (isInlineStyle (attrs))
      {
        conditionStack.push (FALSE_VALUE);
        conditionStack.push (ZERO_VALUE);
        return;
      }
    }
    
    // A container is needed only when the tag sets attribute 9817 or 10811; otherwise FALSE is
    // recorded so the end tag pops nothing.
    if (!attrs.containsKey (9817) && !attrs.containsKey (10811))
    {
      conditionStack.push (FALSE_VALUE);
      return;
    }
    
    Container container = elementFactory.newImageElement (getBackgroundColor (), this, alignment);
    conditionStack.push (TRUE_VALUE);
    elementStack.push (container);
  }
  
  /**
   * Removes one condition entry. Only a TRUE entry takes the top container off the stack and
   * attaches it to its parent.
   */
  private void popElement ()
  {
    Item2 element;
    
    if (elementStack.empty ())
    {
      return;
    }
    
    element = (Item2)elementStack.peek ();
    if (element instanceof GridLayout)
    {
      return;
    }
    
    if (conditionStack.empty ())
    {
      return;
    }
    Boolean popFlag = (Boolean)conditionStack.pop ();
    if (!popFlag.booleanValue ())
    {
      return;
    }
    addElement ((Item2)elementStack.pop ());
  }
  
  /**
   * True when the page is formatted or is a local file. Alignment and vertical-alignment stacks
   * are maintained only in that case.
   */
  private boolean isFormatted ()
  {
    boolean formatted;
    if (!page.formatted && !page.isLocalFile)
    {
      formatted = false;
    }
    else
    {
      formatted = true;
    }
    return formatted;
  }
  
  public final void handleTagNode (LinkInfo info, int tag, Attributes attrs, boolean isNewNode) throws Exception
  {
    handleTag (info.startOffset, tag, attrs, isNewNode);
  }
  
  /**
   * Handles one start tag. Stale load ids and a suspended builder are ignored. Style state is
   * pushed first, then block tags close the preceding text, then alignment is pushed, and finally
   * the tag-specific work runs.
   */
  public final void handleTag (int id, int tag, Attributes attrs, boolean flag) throws Exception
  {
    if (id != screen.loadCounter)
    {
      return;
    }

    if (suspended)
    {
      return;
    }

    // Set first so that text arriving for this tag is routed by appendChars.
    currentTag = tag;
    // Runs before the tag-specific code so containers created below already see this tag's own
    // background and colour; restoreStyles in handleEndTag pops them again.
    applyAttributes (tag, attrs);

    boolean alignTag = true;
    // Block tags flush text and focus the last element, except tag 3617 when it is inline. The
    // second group only takes part in alignment; every other tag turns alignTag off.
    switch (tag)
    {
      case 3617 :
      case 9722 :
      case 10621 :
      case 10982 :
      case 11355 :
      case 11730 :
      case 11890 :
      case 12022 :
      case 12670 :
      case 12872 :
      case 13258 :
        if (tag != 3617)
        {
          finishElement ();
          break;
        }
        if (!isInlineStyle (attrs))
        {
          finishElement ();
        }
        break;
      case 11100 :
      case 11551 :
      case 11635 :
      case 11667 :
      case 12098 :
      case 12981 :
        break;
      default :
        alignTag = false;
        break;
    }
    // Every push here is matched by a pop in handleEndTag under the same isFormatted test.
    // Example: tag 12098 without attribute 10300 defaults to "center", so 2 is pushed; a tag
    // without a default and without the attribute inherits the current top.
    if (alignTag && isFormatted ())
    {
      flushText ();
      String alignment = attrs.stringByKey (10300);
      if (alignment == null)
      {
        switch (tag)
        {
          case 11355 :
          case 11635 :
          case 11730 :
          case 13258 :
            alignment = "left";
            break;
          case 12098 :
            alignment = "center";
            break;
          default :
            break;
        }
      }
      alignStack.push (getAlignment (alignment));
    }

    // A missing attribute 12853 pushes the inherited vertical alignment, or 2 when the stack is
    // empty, so the end tag always has something to pop.
    switch (tag)
    {
      case 11100 :
      case 11635 :
      case 12098 :
      case 13258 :
        if (isFormatted ())
        {
          String valign = attrs.stringByKey (12853);
          if (valign != null)
          {
            valignStack.push (getVAlign (valign));
          }
          else
          {
            valignStack.push (getVAlign (null));
          }
        }
        break;
      default :
        break;
    }

    switch (tag)
    {
      case 3137 :
      {
        String target = attrs.stringByKey (12026);
        String url = attrs.stringByKey (10540);
        if (attrs.decimalByKey (12016) == 1)
        {
          linkActive = true;
        }
        this.name = target;
        String urlScript = attrs.stringByKey (11428);
        if (urlScript != null)
        {
          hasScriptLink = true;
          String script = urlScript.trim ();
          if (script.toLowerCase ().startsWith ("window.location="))
          {
            String location = script.substring (script.indexOf ('=') + 1);
            url = "file://" + location;
          }
        }
        beginLink (target, url, attrs);
        LinkElement elem = currentLink;

        // Attribute 9727 binds the new link to a slot: "*" gives slot 10, "#" gives slot 11,
        // digits give that number, and anything else is ignored.
        String valueScript = attrs.stringByKey (9727);
        if (valueScript != null)
        {
          if (valueScript.equals ("*"))
            page.setSlot (10, elem);
          else if (valueScript.equals ("#"))
            page.setSlot (11, elem);
          else
            try
            {
              page.setSlot (Integer.parseInt (valueScript), elem);
            }
            catch (Exception except)
            {
              ;
            }
        }
        break;
      }
      case 3169 :
        // Flushing only when bold switches on keeps the earlier text in its own, non-bold section.
        if (!bold)
          flushText ();
        bold = true;
        break;
      case 3393 :
        if (Strings.appProperties.get ("disableItalic") != null && Strings.appProperties.get ("disableItalic").equals ("true"))
          break;
        italic = true;
        break;
      // Counts nesting, then falls through to open a container like tags 3617 and 10621.
      case 12872 :
        strongDepth++;
        // fall through
      case 3617 :
      case 10621 :
        pushElement (tag, attrs, getAlignStackValue ());
        if (tag == 3617)
        {
          indent = 0;
        }
        break;
      case 3777 :
        if (!underline)
          flushText ();
        underline = true;
        break;
      case 9625 :
      {
        String valueScript = attrs.stringByKey (10540);
        if (valueScript != null)
        {
          if (!valueScript.toLowerCase ().startsWith ("http"))
          {
            valueScript = "http://" + valueScript;
          }
          textStack.push (valueScript);
        }
        break;
      }
      case 9722 :
      case 13258 :
      {
        flushText ();
        if (elementStack.size () == 0)
        {
          break;
        }
        // Only a GridLayout on top reacts. Tag 13258 adds a cell whose vertical alignment is
        // inherited (or 1 when unformatted); tag 9722 opens a row and copies the current
        // alignment.
        Item2 element = (Item2)elementStack.peek ();
        if (element instanceof GridLayout)
        {
          if (tag == 13258)
          {
            if (isFormatted ())
            {
              ((GridLayout)element).addCell (1, getVAlign (null));
            }
            else
            {
              ((GridLayout)element).addCell (1, 1);
            }
            break;
          }
          inRow = true;
          if (!alignStack.isEmpty ())
          {
            ((GridLayout)element).setAlignment (alignStack.peek ());
          }
        }
        break;
      }
      case 10688 :
      {
        flushText ();
        String mapName = attrs.stringByKey (12026);
        if (mapName != null)
        {
          // Maps are stored under "#" plus their name, and a second tag with the same name reuses
          // the stored group. It stays the target for tag 11163 until the end tag.
          String key = "#" + mapName;
          Group impl = (Group)namedItems.get (key);
          if (impl == null)
          {
            impl = elementFactory.newStyleNode (tag, attrs, this);
            namedItems.put (key, impl);
          }
          currentItem = impl;
        }
        break;
      }
      case 10694 :
      {
        flushText ();
        // The wrapper is registered with the page and stays on the stack until the end tag lays it
        // out.
        ScrollingPanel wrapper = elementFactory.newWrapper (attrs);
        page.addListener (wrapper);
        elementStack.push (wrapper);
        break;
      }
      case 10979 :
      {
        flushText ();
        Container container = elementFactory.newImageElement (getBackgroundColor (), this, getAlignStackValue ());
        elementStack.push (container);
        break;
      }
      case 10981 :
      {
        flushText ();
        // Attribute 3617 sets the shared base URL; alt text 11382 becomes the current text, and
        // the value "ssl" of attribute 12871 turns on SSL for the page.
        baseUrl = attrs.stringByKey (3617);
        String altText = attrs.stringByKey (11382);
        if (altText != null)
        {
          textStack.push (altText);
        }
        String security = attrs.stringByKey (12871);
        if (security != null && security.equals ("ssl"))
        {
          page.sslEnabled = true;
        }
        break;
      }
      case 10982 :
      {
        // Read after applyAttributes, so this already includes the tag's own attribute 9817. It
        // also becomes the page background through setPageIndex.
        int background = getBackgroundColor ();
        // Attribute 13956 pushes a second colour entry on top of the one applyAttributes pushed
        // for this tag.
        int c = attrs.hexByKey (13956);
        if (c != -1)
          colorStack.push (c);
        int linkColor = attrs.hexByKey (11916);
        if (linkColor != -1)
          defaultColor = linkColor;
        else
          defaultColor = ColorUtil.contrastColor (defaultColor, background);
        attrs.hexByKey (12502);
        // Only formatted pages wrap the body in a container; bodyContainerPushed lets the end tag
        // know whether to pop it.
        if (page.formatted)
        {
          Container container = elementFactory.newImageElement (16777215, this, getAlignStackValue ());
          if (container != null)
          {
            elementStack.push (container);
            bodyContainerPushed = true;
          }
        }
        page.setPageIndex (background);
        break;
      }
      case 11163 :
        flushText ();
        if (currentItem != null)
        {
          ((Group)currentItem).handleAttribute (tag, attrs, this);
        }
        break;
      case 11206 :
        finishElement ();
        break;
      case 11355 :
        flushText ();
        currentGrid = elementFactory.newSpan (tag, attrs, getBackgroundColor (), getAlignStackValue ());
        elementStack.push (currentGrid);
        break;
      case 11374 :
      {
        // Inside an inline table, this tag only flushes text and activates the last element.
        if (currentTable != null && currentTable.isInline ())
        {
          endCurrentElement ();
          break;
        }
        finishElement ();
        Container container = elementFactory.newImageElement (getBackgroundColor (), this, getAlignStackValue ());
        Group group = createGroup (tag, attrs, currentTable);
        // A fresh ListBlock is made when none exists or the current one is top level; the new
        // group is added with the current font and colour.
        if (currentTable == null || currentTable.isTopLevel2 ())
          currentTable = new ListBlock (getBackgroundColor (), getAlignStackValue ());
        currentTable.styleSource = attrs;
        currentTable.nestedBlock = container;
        currentTable.addItem (group, getFont (), getColor ());
        break;
      }
      case 11436 :
        if (attrs.containsKey (14066))
        {
          // Attribute 14066 maps to a point size: 6 or more gives 20, 3 to 5 gives 15, and 0 to 2
          // gives 10. Example: 4 gives 15. A negative value leaves 10.
          int size = attrs.decimalByKey (14066);
          int newSize = 10;
          if (size >= 6)
            newSize = 20;
          else if (size >= 3)
            newSize = 15;
          else if (size >= 0)
            newSize = 10;
          fontSize = newSize;
        }
        break;
      case 11440 :
      {
        // The form is registered with the page and stays current until the end tag.
        FormTag form = new FormTag (attrs);
        currentForm = form;
        page.handlers.addElement (form);
        break;
      }
      case 11551 :
      {
        flushText ();
        // An image without any of these five attributes adds nothing.
        if (!attrs.containsKey (11420) && !attrs.containsKey (11287) && !attrs.containsKey (10809) && !attrs.containsKey (12103) && !attrs.containsKey (11279))
        {
          break;
        }
        Group group;
        String mapName = attrs.stringByKey (11920);
        if (mapName != null)
        {
          if ((group = (Group)namedItems.get (mapName)) != null)
          {
            // With option 25 set to "0", the map is written as text instead of an image. Label i
            // uses href i while i is below hrefCount; because href is cleared after each label,
            // labels past the end become plain text unless linkId is 0 or more.
            if ("0".equals (Strings.getOption (25)))
            {
              // Images are off: show the map's areas as text links
              Vector labels = group.areaMap.cookies;
              Vector hrefs = group.areaMap.headers;
              int count = labels.size ();
              int hrefCount = hrefs.size ();
              for (int i = 0 ; i < count ; i++)
              {
                String label = (String)labels.elementAt (i);
                String target = (String)hrefs.elementAt (i);
                char[] chars = label.toCharArray ();
                if (i < hrefCount)
                {
                  href = target;
                }
                if (href != null || linkId >= 0)
                {
                  currentLink = elementFactory.newLink (attrs, this);
                }
                appendChars (screen.loadCounter, chars, 0, chars.length, false, false);
                flushText ();
                href = null;
                align = null;
                currentLink = null;
              }
              break;
            }
            group.handleAttribute (tag, attrs, this);
            // A childIndex of -1 means the group has not been placed yet, so it is attached here;
            // either way it waits for image data.
            if (group.childIndex == -1)
            {
              addElement (group);
            }
            addItem (group);
          }
          else
          {
            // An unknown map name with images off adds nothing; otherwise a new group is created
            // and stored under that name.
            if ("0".equals (Strings.getOption (25)))
            {
              break;
            }
            group = elementFactory.newStyleNode (tag, attrs, this);
            addElement (group);
            addItem (group);
            namedItems.put (mapName, group);
          }
        }
        else
        {
          // With images off and no map, the alt text of attribute 11287 is emitted as a section
          // and committed at once.
          if ("0".equals (Strings.getOption (25)))
          {
            String altText = attrs.stringByKey (11287);
            if (altText != null)
            {
              char[] chars = altText.toCharArray ();
              appendChars (screen.loadCounter, chars, 0, chars.length, false, false);
              if (currentText != null)
              {
                addElement (currentText);
                currentText = null;
                break;
              }
            }
            break;
          }
          group = elementFactory.newStyleNode (tag, attrs, this);
          addElement (group);
          // Decoding is started before the group is queued for image data.
          group.decodeImage ();
          addItem (group);
        }
        // Inside a named anchor without a script link, the image is also registered as a named
        // page under the anchor's name.
        if (!hasScriptLink && this.name != null)
        {
          page.registerNamedPage (this.name, group);
        }
        break;
      }
      // Header cells set bold and then build a row like tag 11635.
      case 12098 :
        bold = true;
        // fall through
      case 11635 :
        // A row is created only inside an open grid; its alignments are copied from the stacks on
        // formatted pages, and the row stays on the stack until the end tag.
        if (currentGrid != null)
        {
          RowLayout row = elementFactory.newFloatBox (tag, attrs, getBackgroundColor (), getAlignStackValue ());
          if (isFormatted ())
          {
            if (!alignStack.isEmpty ())
            {
              row.setAlignment (alignStack.peek ());
            }
            if (!valignStack.isEmpty ())
            {
              row.setAlignment2 (valignStack.peek ());
            }
          }
          elementStack.push (row);
        }
        endCurrentElement ();
        break;
      case 11667 :
      {
        flushText ();
        Item2 element = null;
        // The kind of control is chosen from attribute 13028. Submit and plain buttons also join
        // the open form's extra parameters, and image-like inputs are queued for image data.
        if (attrs.matchesKey (13028, "submit", false))
        {
          element = elementFactory.newCell (attrs, this, 0);
          if (currentForm != null)
            currentForm.addExtraParam (element);
        }
        else if (attrs.matchesKey (13028, "button", false))
        {
          if (attrs.stringByKey (11420) != null)
          {
            element = elementFactory.newStyleNode (11667, attrs, this);
            addItem ((Group)element);
          }
          else
          {
            element = elementFactory.newCell (attrs, this, 2);
            if (currentForm != null)
              currentForm.addExtraParam (element);
          }
        }
        else if (attrs.matchesKey (13028, "reset", false))
        {
          element = elementFactory.newCell (attrs, this, 1);
        }
        else if (attrs.matchesKey (13028, "image", false))
        {
          element = elementFactory.newStyleNode (11667, attrs, this);
          addItem ((Group)element);
        }
        else if (attrs.matchesKey (13028, "checkbox", false))
        {
          element = elementFactory.newList (attrs, (Vector) null, fontSize);
        }
        else if (attrs.matchesKey (13028, "radio", false))
        {
          // Radios without a name create nothing. Named ones share a Vector with the other radios
          // of the same name, and each new button is appended to it.
          String groupName = attrs.stringByKey (12026);
          if (groupName != null)
          {
            Vector radios = (Vector)radioGroups.get (groupName);
            if (radios == null)
            {
              radios = new Vector ();
            }
            radioGroups.put (groupName, radios);
            element = elementFactory.newList (attrs, radios, fontSize);
            radios.addElement (element);
          }
        }
        else if (attrs.matchesKey (13028, "hidden", false))
        {
          // A hidden field whose value is null is attached without history or form linking, and
          // element is cleared so it is not added a second time.
          element = elementFactory.newButton (attrs, this);
          if (((Spacer)element).value == null)
          {
            addElement (element);
            element = null;
          }
        }
        else
        {
          element = elementFactory.newLine (attrs, this);
        }
        // Linking restores any saved value and adds the control to the form before it is attached.
        if (element != null)
        {
          linkElement (element);
          addElement (element);
        }
        break;
      }
      case 11729 :
        flushText ();
        currentObject = elementFactory.newOptionGroup (attrs, this);
        break;
      case 11730 :
      {
        // Alt text 11382 becomes the current text. Otherwise the current top is duplicated, so the
        // pop in handleEndTag removes this tag's entry and leaves the outer one.
        String altText = attrs.stringByKey (11382);
        if (altText != null)
        {
          textStack.push (altText);
        }
        else if (!textStack.empty ())
        {
          textStack.push (textStack.peek ());
        }
        String url = attrs.stringByKey (11420);
        String label = attrs.stringByKey (12026);
        // With a URL in attribute 11420, a link is opened and its text is the label of attribute
        // 12026, or the URL itself when there is no label.
        if (url != null)
        {
          beginLink (null, url, attrs);
          char[] chars;
          if (label != null)
          {
            chars = label.toCharArray ();
          }
          else
          {
            chars = url.toCharArray ();
          }
          appendChars (screen.loadCounter, chars, 0, chars.length, false, false);
        }
        break;
      }
      case 11844 :
        flushText ();
        // The field starts with empty buffer text; characters arrive through appendChars while
        // currentTag is 11844.
        currentInput = elementFactory.newLine (attrs, this);
        if (currentInput != null)
        {
          ((TextField2)currentInput).setBufferText ((String) null);
        }
        break;
      case 11890 :
        addElement (elementFactory.newParagraph (tag, attrs, this));
        finishElement ();
        break;
      case 12022 :
        finishElement ();
        if (currentTable == null || currentTable.isTopLevel2 ())
          currentTable = new ListBlock (getBackgroundColor (), getAlignStackValue ());
        // Only a top-level list block goes on the element stack; nested lists are entered inside
        // the existing block.
        if (currentTable.isTopLevel2 ())
          elementStack.push (currentTable);
        currentTable.styleSource = attrs;
        currentTable.enterList ();
        break;
      case 12554 :
        // Option state read here is used by appendChars, or by the end tag when the option had no
        // text.
        isSelected = attrs.containsKey (12527);
        isMultiple = attrs.containsKey (11101) || attrs.containsKey (12871);
        linkId = attrs.decimalByKey (3617);
        tagText = attrs.stringByKey (12850);
        break;
      case 12670 :
        if (currentTable == null || currentTable.isTopLevel2 ())
          currentTable = new ListBlock (getBackgroundColor (), getAlignStackValue ());
        if (currentTable.isTopLevel2 ())
          elementStack.push (currentTable);
        currentTable.styleSource = attrs;
        currentTable.enterUnorderedList ();
        break;
      case 12981 :
        flushText ();
        break;
      case 12983 :
      {
        flushText ();
        SplitPane splitter = elementFactory.newBreak (attrs, this);
        // A vertical splitter is isolated by focusing the last element both before and after
        // adding it.
        if (splitter.isVertical ())
        {
          finishElement ();
        }
        addElement (splitter);
        if (splitter.isVertical ())
        {
          finishElement ();
        }
        break;
      }
      default :
        break;
    }
  }
  
  public final String getBaseUrl ()
  {
    return baseUrl;
  }

  /**
   * Starts an anchor. Pending text is flushed so it stays outside the link, and a non-blank target
   * adds a frame element registered as a named page. A link element is created only when there is
   * an href or a linkId of 0 or more.
   */
  private void beginLink (String target, String text, Attributes attrs)
  {
    href = text;
    align = attrs.stringByKey (12990);
    if (align != null)
    {
      align = align.toLowerCase ();
    }
    flushText ();
    
    if (target != null && TextUtil.isNonBlank (target))
    {
      SpacerItem node = elementFactory.newFrame ();
      addElement (node);
      page.registerNamedPage (target, node);
    }
    linkId = attrs.decimalByKey (3617);
    savedIndex = linkId;
    inAnchor = true;
    if (href != null || linkId >= 0)
    {
      currentLink = elementFactory.newLink (attrs, this);
    }
  }
  
  /**
   * Ends an anchor. Pending text is attached first, so it still counts as part of the link, and
   * then all link state, including underline, is cleared.
   */
  private void resetLinkState ()
  {
    if (currentText != null)
    {
      addElement (currentText);
    }
    currentText = null;
    href = null;
    linkActive = false;
    hasScriptLink = false;
    name = null;
    align = null;
    linkId = -1;
    savedIndex = -1;
    inAnchor = false;
    currentElement = null;
    nestingDepth = 0;
    currentLink = null;
    underline = false;
  }
  
  public final Group createGroup (int tag, Attributes attrs, ListBlock block)
  {
    Group group = null;

    return group;
  }
  
  public final void handleEndNode (LinkInfo node, int tag) throws Exception
  {
    handleEndTag (node.startOffset, tag);
  }
  
  /**
   * Handles one end tag for the current load. It runs even while suspended and undoes what
   * handleTag pushed for the same tag.
   */
  public final void handleEndTag (int id, int tag) throws Exception
  {
    if (id != screen.loadCounter)
    {
      return;
    }

    switch (tag)
    {
      case 3617 :
      case 9722 :
      case 10621 :
      case 10982 :
      case 11730 :
      case 11890 :
      case 12022 :
      case 12670 :
      case 12872 :
      case 13258 :
        if (tag != 3617)
        {
          finishElement ();
        }
        else
        {
          // An Integer marker on top means the start tag was an inline 3617, so only the marker is
          // popped and the last element is activated rather than focused.
          Object marker = conditionStack.empty () ? null : conditionStack.peek ();
          if (marker instanceof Integer)
          {
            conditionStack.pop ();
            endCurrentElement ();
          }
          else
          {
            finishElement ();
          }
        }
        // Unformatted pages pushed no alignment and stop here; formatted pages fall through to pop
        // it.
        if (!isFormatted ())
        {
          break;
        }
        // fall through
      case 11100 :
      case 11551 :
      case 11635 :
      case 11667 :
      case 12098 :
      case 12981 :
        flushText ();
        if (isFormatted () && !alignStack.isEmpty ())
        {
          alignStack.pop ();
        }
        break;
      default :
        break;
    }

    switch (tag)
    {
      case 11100 :
      case 11635 :
      case 12098 :
      case 13258 :
        if (isFormatted () && !valignStack.isEmpty ())
        {
          valignStack.pop ();
        }
        break;
      default :
        break;
    }

    // Exceptions here are swallowed so that restoreStyles and the currentTag reset below still
    // run.
    try
    {
      boolean popContainer = false;
      switch (tag)
      {
        case 3137 :
          resetLinkState ();
          break;
        case 3169 :
          flushText ();
          bold = false;
          break;
        case 3393 :
          flushText ();
          italic = false;
          break;
        case 3617 :
        case 10621 :
          popContainer = true;
          break;
        case 3777 :
          flushText ();
          underline = false;
          break;
        case 9722 :
        case 13258 :
        {
          if (elementStack.size () == 0)
          {
            break;
          }
          Item2 element = (Item2)elementStack.peek ();
          if (!(element instanceof GridLayout))
          {
            break;
          }
          // Tag 13258 closes the grid's row, while tag 9722 only clears inRow.
          if (tag == 13258)
          {
            ((GridLayout)element).closeRow ();
            break;
          }
          inRow = false;
          break;
        }
        case 10688 :
          currentItem = null;
          break;
        case 10694 :
          flushText ();
          if (!elementStack.empty ())
          {
            ScrollingPanel wrapper = (ScrollingPanel)elementStack.pop ();
            addElement (wrapper);
            wrapper.layout ();
          }
          break;
        case 10979 :
          if (!elementStack.empty ())
          {
            addElement ((Item2)elementStack.pop ());
          }
          break;
        case 10982 :
          if (bodyContainerPushed && !elementStack.empty ())
          {
            addElement ((Item2)elementStack.pop ());
          }
          break;
        case 11355 :
        {
          if (elementStack.size () == 0)
          {
            break;
          }
          Item2 element = (Item2)elementStack.peek ();
          // An open grid is taken off the stack, attached and added to its parent; a scrolling
          // panel on top receives currentGrid instead. This tag's alignment is popped here because
          // the first switch does not list it.
          if (element instanceof GridLayout)
          {
            elementStack.pop ();
            element.onAttached ();
            currentGrid = null;
            addElement (element);
          }
          else if (element instanceof ScrollingPanel)
          {
            elementStack.pop ();
            element.addChild (currentGrid);
          }
          finishElement ();
          if (isFormatted () && !alignStack.isEmpty ())
          {
            alignStack.pop ();
          }
          break;
        }
        case 11374 :
          if (!currentTable.isInline ())
          {
            finishElement ();
          }
          break;
        case 11440 :
          currentForm = null;
          break;
        case 12098 :
          bold = false;
          // fall through
        case 11635 :
        {
          if (elementStack.size () == 0)
          {
            break;
          }
          Item2 row = (Item2)elementStack.peek ();
          if (!(row instanceof RowLayout))
          {
            break;
          }
          // The row is popped in any case, but only a GridLayout beneath it receives the row.
          elementStack.pop ();
          if (!elementStack.empty ())
          {
            Item2 node = (Item2)elementStack.peek ();
            if (node instanceof GridLayout)
            {
              GridLayout grid = (GridLayout)node;
              row.onAttached ();
              grid.addChild (row);
            }
          }
          break;
        }
        case 11729 :
          // The select list is matched with its saved state, restored from it, and then attached.
          linkElement ((Item2)currentObject);
          ((OptionList)currentObject).restoreSaved ();
          addElement ((OptionList)currentObject);
          currentObject = null;
          break;
        case 11730 :
          if (!textStack.empty ())
          {
            textStack.pop ();
          }
          resetLinkState ();
          break;
        case 11844 :
        {
          flushText ();
          TextField2 input = (TextField2)currentInput;
          // The typed buffer is applied within the field's limit before the field is linked to its
          // history and attached.
          input.setTextLimited (input.buffer.toString ());
          currentInput.onDeactivated ();
          linkElement (currentInput);
          addElement (currentInput);
          break;
        }
        case 12022 :
        case 12670 :
          currentTable.finishItem ();
          if (elementStack.size () == 0)
          {
            break;
          }
          // A top-level list block was pushed at the start tag, so it is popped and attached here.
          if (currentTable != null && currentTable.isTopLevel2 () && !elementStack.empty ())
          {
            addElement ((Item2)elementStack.pop ());
          }
          flushText ();
          break;
        case 12554 :
          // An option without text still adds an entry with an empty label.
          if (!hasText && currentObject != null)
          {
            ((OptionList)currentObject).addItem ("", linkId, tagText, isSelected, title, isMultiple);
          }
          linkId = -1;
          hasText = false;
          title = null;
          break;
        case 12872 :
          strongDepth--;
          popContainer = true;
          break;
        case 12981 :
          flushText ();
          if (page.formatted && elementStack.size () != 0)
          {
            addElement ((Item2)elementStack.pop ());
          }
          break;
        default :
          break;
      }
      // popElement removes this tag's condition entry, and indent returns to -1 after tag 3617.
      if (popContainer)
      {
        popElement ();
        if (tag == 3617)
        {
          indent = -1;
        }
      }
    }
    catch (Exception ex)
    {
    }
    // Pops the style entries pushed by applyAttributes; currentTag goes back to -1 so later text
    // takes the default path.
    restoreStyles (tag);
    currentTag = -1;
  }
  
  /**
   * Routes characters by the open tag: into the text field, into the page and screen title, into
   * the option list, or otherwise into the current section with the current style.
   */
  public final void appendChars (int id, char[] buffer, int start, int length, boolean b, boolean preformatted)
  {
    if (id != screen.loadCounter)
    {
      return;
    }
    this.preformatted = preformatted;
    switch (currentTag)
    {
      case 11844 :
        ((TextField2)currentInput).setChars (buffer, start, length, true);
        return;
      case 12301 :
        page.title = new String (buffer, start, length);
        BrowserCanvas.getInstance ().setTitle (page.title);
        return;
      case 12554 :
        if (currentObject != null)
        {
          ((OptionList)currentObject).addItem (new String (buffer, start, length), linkId, tagText, isSelected, title, isMultiple);
        }
        hasText = true;
        return;
      default :
      {
        // getCurrentRun may create the section, and its call to getFont may set fontChanged. In
        // that case the old section is committed and a new one gets a fresh run.
        TextStyle run = getCurrentRun ();

        if (fontChanged)
        {
          flushText ();
          fontChanged = false;
          run = getCurrentRun ();
        }

        currentText.appendText (buffer, start, length, this, run, strongDepth > 0);
        return;
      }
    }
  }
  
  /**
   * Makes sure a section exists, then returns a shared TextStyle for the current font, link
   * background, colour and background, creating and caching one when findRun finds no match.
   */
  private TextStyle getCurrentRun ()
  {
    TextStyle run = null;
    if (currentText == null)
    {
      // Inside an anchor the link element itself takes the text while it is empty or invisible and
      // no non-link element has joined the anchor; otherwise a plain section is made.
      if (currentLink != null)
      {
        // The link element itself holds the text while it is empty or invisible and no
        // non-link element has been taken into the anchor; otherwise a plain element is used.
        if ((!currentLink.isTextEmpty () && !currentLink.isInvisible ()) || (currentElement != null && !(currentElement instanceof LinkElement)))
        {
          currentText = elementFactory.newElement ();
        }
        else
        {
          currentText = currentLink;
        }
      }
      else
      {
        currentText = elementFactory.newElement ();
      }
      if (currentText != null)
      {
        currentText.setWrapped (strongDepth > 0);
        currentText.setSelected (indent == 1);
      }
    }
    
    Font f = getFont ();
    
    // Stays -2 outside links, so link and non-link runs never share a style.
    int linkBackground = -2;
    if (currentLink != null)
    {
      linkBackground = getBackgroundColor ();
    }

    int color = getColor ();
    int background = getBackground ();

    run = findRun (f, linkBackground, color, background);
    if (run == null)
    {
      run = new TextStyle (f, linkBackground, color, background);
      if (renderedRuns != null)
      {
        renderedRuns.addElement (run);
      }
    }
    return run;
  }
  
  public final void flushNode (LinkInfo node)
  {
    flushPending (node.startOffset);
  }
  
  /**
   * Hands the pending section straight to the page without going through the element stack, then
   * lets the page resume.
   */
  public final void flushPending (int id)
  {
    if (id != screen.loadCounter)
    {
      return;
    }
    
    if (currentText != null)
    {
      page.onPageAdded (currentText);
    }
    currentText = null;
    page.onResume ();
  }
  
  /**
   * Attaches an item where it belongs. Empty sections are dropped. With no open container the item
   * goes to the page; otherwise it goes to the top container, except that a grid accepts only
   * rows, and sections only while inRow. Inside an anchor the item is also passed to enterElement,
   * even when the grid refused it.
   */
  public final void addElement (Item2 item)
  {
    if (item instanceof Section)
    {
      Section section = (Section)item;
      if (section.isTextEmpty ())
      {
        return;
      }
    }

    if (elementStack == null || elementStack.size () == 0)
    {
      page.onPageAdded (item);
      lastElement = item;
      if (inAnchor)
      {
        enterElement (item);
      }
    }
    else
    {
      Item2 node = (Item2)elementStack.peek ();
      if (node != null)
      {
        if (!(node instanceof GridLayout))
        {
          node.addChild (item);
          lastElement = item;
        }
        else
        {
          if ((item instanceof RowLayout) || inRow && (item instanceof Section))
          {
            node.addChild (item);
            lastElement = item;
          }
        }
        if (inAnchor)
        {
          enterElement (item);
        }
      }
    }
  }
  
  // Marks the elements that make up one link so that they are treated as a unit
  private void enterElement (Item2 item)
  {
    if (!(item instanceof Section) && !(item instanceof Group))
      return;
    // The first item only records currentElement. From the second on, each item is flagged, and at
    // the second item the first is flagged too, with a different flag when it is the link element.
    if (nestingDepth > 0)
    {
      if (item instanceof Section)
      {
        item.setFlag (16384, true);
      }
      else
      {
        item.setFlag (268435456, true);
      }

      if (nestingDepth == 1)
      {
        if (currentElement instanceof LinkElement)
        {
          currentElement.setFlag (262144, true);
        }
        else
        {
          currentElement.setFlag (134217728, true);
        }
      }
    }
    else
    {
      currentElement = item;
    }
    nestingDepth++;
  }
  
  /**
   * Detaches every history record from its control: each attached element is deactivated and the
   * record's length is set to -1.
   */
  public final void resetItems ()
  {
    int count = page.history.size ();
    for (int i = 0 ; i < count ; i++)
    {
      BitStream record = (BitStream)page.history.elementAt (i);
      
      if (record.next != null)
      {
        ((Item2)record.next).onDeactivated ();
      }
      record.length = -1;
    }
  }
  
  /**
   * Delivers fetched data. Requests from an older load are ignored. An errorCode of 0 means page
   * background data. Any other code is matched against the value of each pending group, which is
   * marked broken when flag is set and loaded otherwise.
   */
  public final void handleData (FetchRequest request, boolean flag) throws IOException
  {
    if (request.id != screen.loadCounter)
    {
      return;
    }
    
    byte[] buffer = null;
    int length = request.streamLength;
    // Direct loading needs mime flags 4112, option 53 set to "Enabled" and a URL containing
    // "snapshotimg"; the group then reads the stream itself instead of a buffered copy.
    boolean loadedDirect = request.mimeFlags == 4112 && "Enabled".equals (Strings.getOption (53)) && request.originalUrl != null && request.originalUrl.indexOf ("snapshotimg") >= 0;
    if (!flag && !loadedDirect)
    {
      buffer = new byte[length];
      ByteUtil.readFully (request.stream, buffer, 0, length);
    }
    if (request.errorCode == 0)
    {
      if (flag)
      {
        return;
      }
      // Decoder failures are ignored; the raw bytes are still set as the background image.
      try
      {
        ImageDecoder.parseImage (buffer, length, request.mimeFlags);
      }
      catch (Throwable e)
      {
        ;
      }
      
      if (buffer != null)
      {
        page.setBackgroundImage (buffer);
      }
      return;
    }
    
    Vector vector = pendingItems;
    if (vector == null)
    {
      return;
    }
    int size = vector.size ();
    // Auto redraw is off while groups are updated and is turned back on after the loop in every
    // case.
    page.autoRedraw = false;
    boolean setDraw = false;
    boolean setPending = false;
    for (int i = 0 ; i < size ; i++)
    {
      Group group = (Group)vector.elementAt (i);
     
      if (group.value == request.errorCode && group != null)
      {
        if (flag)
        {
          group.markBroken ();
        }
        else
        {
          group.setZoom (request.bufferSize);
          if (loadedDirect)
          {
            group.loadImages (request.stream, request.streamLength, request.mimeFlags);
          }
          else
          {
            group.setImageData (buffer, length, request.mimeFlags);
          }
          
          group.setExpandable (request.aborted);
          ItemScreen.getInstance ().loadAndSelect (page, group);
        }
        
        if ((!setDraw) && (!group.hasFlag (1048576)))
        {
          setDraw = true;
          if (group.hasFlag (1073741824))
          {
            setPending = true;
            group.setFlag (1073741824, false);
          }
        }
      }
    }
    if (setDraw)
    {
      loadCount++;
      // Redraw only every 20th loaded item unless one asks for it
      if (loadCount % 20 == 1 || setPending)
      {
        page.autoRedraw = true;
        page.repaintIfNeeded ();
      }
    }
    page.autoRedraw = true;
  }
  
  /**
   * Groups that already have an image are skipped; the rest wait for data in pendingItems and are
   * also kept in allItems.
   */
  public final void addItem (Group group)
  {
    if (group.hasImage ())
    {
      return;
    }
    pendingItems.addElement (group);
    allItems.addElement (group);
  }
  
  public final Vector findItems (int id)
  {
    return null;
  }
  
  /**
   * Marks every pending group of the current load as broken.
   */
  public final void notifyItems (int id)
  {
    if (id != screen.loadCounter)
    {
      return;
    }
    
    if (pendingItems != null)
    {
      int size = pendingItems.size ();
      for (int i = 0 ; i < size ; i++)
      {
        Group group = (Group)pendingItems.elementAt (i);

        if (group != null)
        {
          group.markBroken ();
        }
      }
      return;
    }
  } 
    
  /**
   * Returns the innermost pushed text, or "" when none is pushed.
   */
  public final String peekText ()
  {
    if (textStack.isEmpty ())
    {
      return "";
    }
    return (String)textStack.peek ();
  }
  
  /**
   * Commits pending text and activates the last element; finishElement below does the same but
   * focuses it.
   */
  private void endCurrentElement ()
  {
    flushText ();
    if (lastElement != null)
    {
      lastElement.setActive (true);
    }
  }
  
  private void finishElement ()
  {
    flushText ();
    if (lastElement != null)
    {
      lastElement.setFocused (true);
    }
  }
  
  private void flushText ()
  {
    if (currentText != null)
    {
      addElement (currentText);
      currentText = null;
    }
  }
  
  /**
   * Exact, case-sensitive match on a non-null name; anything else gives 0, which getAlignment
   * treats as no override.
   */
  public static final int parseAlign (String name)
  {
    int align = 0;
    if (name.equals ("left"))
    {
      align = 1;
    }
    else if (name.equals ("center"))
    {
      align = 2;
    }
    else if (name.equals ("right"))
    {
      align = 3;
    }
    return align;
  }
  
  public static final int parseVAlign (String name)
  {
    int align = 0;
    if (name.equals ("top"))
    {
      align = 1;
    }
    else if (name.equals ("middle"))
    {
      align = 2;
    }
    else if (name.equals ("bottom"))
    {
      align = 3;
    }
    return align;
  }
  
  /**
   * Starts from the inherited top of the stack and lets a recognised value override it. Example:
   * "right" gives 3, and "justify" keeps the inherited value; with an empty stack and no value,
   * the result is 0. Unformatted pages always get 0.
   */
  private int getAlignment (String value)
  {
    if (!isFormatted ())
    {
      return 0;
    }
    
    int alignment = -1;
    if (!alignStack.isEmpty ())
    {
      alignment = alignStack.peek ();
    }
    if (value != null)
    {
      int parsed = parseAlign (value);
      if (parsed != 0)
      {
        alignment = parsed;
      }
    }
    if (alignment == -1)
    {
      alignment = 0;
    }
    return alignment;
  }
  
  private int getAlignStackValue ()
  {
    if (isFormatted ())
    {
      int align = 0;
      if (!alignStack.isEmpty ())
      {
        align = alignStack.peek ();
      }
      return align;
    }
    return 0;
  }
  
  /**
   * A recognised value wins; null inherits the top of the stack; an unrecognised value gives 2
   * without inheriting. Example: "baseline" gives 2 even when the top is 1.
   */
  private int getVAlign (String alignment)
  {
    int valign = 2;
    if (alignment != null)
    {
      int parsed = parseVAlign (alignment);
      if (parsed != 0)
      {
        valign = parsed;
      }
    }
    else if (!valignStack.isEmpty ())
    {
      valign = valignStack.peek ();
    }
    return valign;
  }
  
  /**
   * Builds the font from the current flags, leaving out bold in compact layout. It also sets
   * fontChanged when the current section's run differs in size, style, face or colour, and that
   * colour check calls getColor.
   */
  public final Font getFont ()
  {
    int style = Font.STYLE_PLAIN;
    if (bold && !BrowserCanvas.useCompactLayout)
    {
      style = Font.STYLE_BOLD;
    }
    
    if (italic)
    {
      style |= Font.STYLE_ITALIC;
    }

    if (underline)
    {
      style |= Font.STYLE_UNDERLINED;
    }
    
    Font f = BrowserCanvas.createFont (fontSize, style);
    
    if (currentText != null && !fontChanged)
    {
      TextStyle run = currentText.style;
      if (run != null)
      {
        if (run.font.getSize () != f.getSize () || run.font.getStyle () != f.getStyle () || run.font.getFace () != f.getFace () || run.shadowColor != getColor ())
        {
          fontChanged = true;
        }
      }
    }
    return f;
  }
  
  /**
   * Inside an anchor it returns textColor and then resets textColor to defaultColor. Example: an
   * anchor whose colour c was pushed returns c on the first call after applyAttributes and
   * defaultColor on later calls. Outside anchors it returns the top of colorStack, or 0 when that
   * is empty.
   */
  public final int getColor ()
  {
    int color = 0;
    if (inAnchor)
    {
      color = textColor;
      textColor = defaultColor;
    }
    else if (!colorStack.isEmpty ())
    {
      color = colorStack.peek ();
    }
    return color;
  }
  
  /**
   * The innermost open Container with a non-negative bgColor decides; when there is none, the
   * page's own background is used.
   */
  public final int getBackground ()
  {
    int background = page.getPageIndex ();
    if (elementStack != null && !elementStack.isEmpty ())
    {
      for (int i = elementStack.size () - 1 ; i >= 0 ; i--)
      {
        Object element = elementStack.elementAt (i);
        Container container;
        int bgValue;
        if (element instanceof Container && (bgValue = (container = (Container)element).bgColor) >= 0)
        {
          return bgValue;
        }
      }
      return background;
    }
    return background;
  }
  
  public final int getBackgroundColor ()
  {
    // -2 when no background has been pushed.
    int color = -2;
    if (!backgroundStack.isEmpty ())
    {
      color = backgroundStack.peek ();
    }
    return color;
  }
  
  /**
   * Tags whose start pushes a background entry; each of them is also a colour tag through
   * isColorTag.
   */
  private boolean isBackgroundTag (int tag)
  {
    boolean result = false;
    switch (tag)
    {
      case 3169 :
      case 3617 :
      case 10621 :
      case 10694 :
      case 10982 :
      case 11100 :
      case 11355 :
      case 11635 :
      case 11667 :
      case 11844 :
      case 12022 :
      case 12098 :
      case 12670 :
      case 12872 :
      case 13258 :
        result = true;
        break;
      default :
        break;
    }
    
    return result;
  }
  
  private boolean isColorTag (int tag)
  {
    boolean result;
    switch (tag)
    {
      case 3137 :
      case 11436 :
      case 11890 :
      case 12022 :
      case 12670 :
      case 12981 :
        result = true;
        break;
      default :
        result = isBackgroundTag (tag);
        break;
    }
    return result;
  }
  
  /**
   * Background starts from the inherited value and is overridden by attribute 9817. Colour starts
   * from defaultColor for anchors, grayColor for tag 11890, or the inherited value, and is
   * overridden by attribute 10811. A value is pushed only when it is not -1, which happens only
   * when the stack is empty and the attribute is absent.
   */
  private void applyAttributes (int tag, Attributes attrs)
  {
    if (isBackgroundTag (tag))
    {
      int background = -1;
      if (!backgroundStack.isEmpty ())
      {
        background = backgroundStack.peek ();
      }
      int c = attrs.hexByKey (9817);
      if (c != -1)
      {
        background = c;
      }
      if (background != -1)
      {
        backgroundStack.push (background);
      }
    }
    
    if (isColorTag (tag))
    {
      int color = -1;
      if (tag == 3137)
      {
        color = defaultColor;
      }
      else if (tag == 11890)
      {
        color = grayColor;
      }
      else if (!colorStack.isEmpty ())
      {
        color = colorStack.peek ();
      }
      int c = attrs.hexByKey (10811);
      if (c != -1)
      {
        color = c;
      }
      if (color != -1)
      {
        colorStack.push (color);
        // Anchors, and any colour tag inside one, also set the colour that getColor returns next.
        if (tag == 3137 || inAnchor)
        {
          textColor = color;
        }
      }
    }
  }
  
  /**
   * Pops one entry per stack for the tags applyAttributes handles, and skips a stack that is
   * already empty.
   */
  private void restoreStyles (int tag)
  {
    if (isBackgroundTag (tag) && !backgroundStack.isEmpty ())
    {
      backgroundStack.pop ();
    }
    if (isColorTag (tag) && !colorStack.isEmpty ())
    {
      colorStack.pop ();
    }
  }
  
  /**
   * Linear search comparing textColor, shadowColor and highlightColor with linkBackground, color
   * and background, plus font style, size and face; null when nothing matches.
   */
  private TextStyle findRun (Font font, int linkBackground, int color, int background)
  {
    TextStyle style = null;
    for (int i = 0, j = renderedRuns.size () ; i < j ; i++)
    {
      style = (TextStyle)renderedRuns.elementAt (i);
      if (style != null)
      {
        if (style.textColor == linkBackground && style.shadowColor == color && style.highlightColor == background && style.font.getStyle () == font.getStyle () && style.font.getSize () == font.getSize () && style.font.getFace () == font.getFace ())
        {
          return style;
        }
        style = null;
      }
    }
    return style;
  }
  
  public final BrowserController createPage (LinkInfo node)
  {
    BrowserController controller = new BrowserController ();
    BrowserController current = page;

    if (current != null && node.linkText != null && node.linkText.startsWith ("http://more/"))
    {
      controller.history = current.history;
    }
    else
    {
      controller.history.removeAllElements ();
    }
    
    controller.mode = node.isBroken;
    controller.baseUrl = node.linkText;
    controller.url = node.linkTarget;
    controller.selectedIndex = node.endOffset;
    controller.focusIndex = node.linkKind;
    controller.fragment = node.linkRel;
    controller.loading = node.isExternal;
    controller.source = node.linkClass;
    controller.owner = screen;
    if (node.linkTitle == null)
    {
      controller.setCurrentUrl (node.linkTarget);
    }
    else
    {
      // linkTitle, when present, is preferred over linkTarget as the current URL.
      controller.setCurrentUrl (node.linkTitle);
    }
    controller.isLocalFile = node.isVisited;
    // Every page gets a fresh factory before setPage resets the builder for it.
    elementFactory = new ElementFactory ();
    setPage (controller);
    return controller;
  }
  
  /**
   * The tokenizer reads the stream and drives this builder's callbacks, tagging them with the
   * offsets taken from info.
   */
  public final void parseStream (InputStream stream, int length, LinkInfo info) throws Exception
  {
    HtmlTokenizer.parse (stream, length, this, info);
  }
}

package unnamed;

import java.util.Vector;

/**
 * Factory of various UI objects.
 */
public final class ObjectFactory {
  /**
   * Creates WrappedText.
   *
   * @return WrappedText instance
   */
  public final WrappedText createWrappedText() {
    // Every create method returns a new object. The factory holds no state, so one instance can
    // serve every caller.
    return new WrappedText();
  }

  /**
   * Creates SpacerItem.
   *
   * @return SpacerItem instance
   */
  public final SpacerItem createSpacerItem() {
    return new SpacerItem();
  }

  /**
   * Creates AlignedElement.
   *
   * @param alignment the alignment parameter
   * @return AlignedElement instance
   */
  public final AlignedElement createAlignedElement(final int alignment) {
    return new AlignedElement(alignment);
  }

  /**
   * Creates MarqueeBox.
   *
   * @param indexable the indexable object
   * @return MarqueeBox instance
   */
  public final MarqueeBox createMarqueeBox(final TextIndex indexable) {
    return new MarqueeBox(indexable);
  }

  /**
   * Creates GridLayout.
   *
   * @param orientation the orientation
   * @param indexable   the indexable
   * @param mode        the mode
   * @param padding     the padding
   * @return GridLayout instance
   */
  public final GridLayout createGridLayout(final int orientation,
                                  final TextIndex indexable,
                                  final int mode,
                                  final int padding) {
    // Arguments are passed to the constructor in the same order they arrive.
    return new GridLayout(orientation, indexable, mode, padding);
  }

  /**
   * Creates GroupLayout.
   *
   * @param orientation the orientation
   * @param indexable   the indexable
   * @param padding     the padding
   * @return GroupLayout instance
   */
  public final GroupLayout createGroupLayout(final int orientation,
                                    final TextIndex indexable,
                                    final int padding) {
    GroupLayout groupLayout = new GroupLayout(
        orientation, indexable, padding);
    // Forced to 0 after construction, so every group layout made here starts with this alignment
    // whatever the constructor set.
    groupLayout.horizontalAlignment = 0;
    return groupLayout;
  }

  /**
   * Creates LabelItem.
   *
   * @param type            the type
   * @param indexable       the indexable
   * @param pageBuilderHelp the help for page builder
   * @return LabelItem instance
   */
  public final LabelItem createLabelItem(final int type,
                                 final TextIndex indexable,
                                 final HtmlPageBuilder pageBuilderHelp) {
    return new LabelItem(type, indexable, pageBuilderHelp);
  }

  /**
   * Creates ItemContainer.
   *
   * @param color           the color
   * @param pageBuilderHelp the help for page builder
   * @return ItemContainer instance
   */
  public final ItemContainer createItemContainer(final int color,
                                     final HtmlPageBuilder pageBuilderHelp) {
    // Takes the builder's current index as it is at this moment. Later changes to the builder do
    // not reach this container.
    ItemContainer itemContainer = new ItemContainer(0, pageBuilderHelp.currentIndex);
    // The color argument becomes the background color, not a text color.
    itemContainer.backgroundColor = color;
    // Same alignment override as createGroupLayout.
    itemContainer.horizontalAlignment = 0;
    return itemContainer;
  }

  /**
   * Creates CheckBoxItem.
   *
   * @param indexable the indexable
   * @param flags     the vector of flags
   * @param count     the count
   * @return CheckBoxItem instance
   */
  public final CheckBoxItem createCheckBoxItem(final TextIndex indexable,
                                    final Vector flags,
                                    final int count) {
    // Passes the caller's vector itself; this method makes no copy.
    return new CheckBoxItem(indexable, flags, count);
  }

  /**
   * Creates Button.
   *
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   * @param type        the button type
   * @return Button instance
   */
  public final Button createButton(final TextIndex indexable,
                               final HtmlPageBuilder pageBuilder,
                               final int type) {
    return new Button(indexable, pageBuilder, type);
  }

  /**
   * Creates StyledText.
   *
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   * @return StyledText instance
   */
  public final StyledText createStyledText(final TextIndex indexable,
                                   final HtmlPageBuilder pageBuilder) {
    return new StyledText(indexable, pageBuilder);
  }

  /**
   * Creates Scrollbar.
   *
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   * @return Scrollbar instance
   */
  public final Scrollbar createScrollbar(final TextIndex indexable,
                                  final HtmlPageBuilder pageBuilder) {
    return new Scrollbar(indexable, pageBuilder);
  }

  /**
   * Creates ChoiceGroup2.
   *
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   * @return ChoiceGroup2 instance
   */
  public final ChoiceGroup2 createChoiceGroup2(final TextIndex indexable,
                                     final HtmlPageBuilder pageBuilder) {
    return new ChoiceGroup2(indexable, pageBuilder);
  }

  /**
   * Creates ImageElement.
   *
   * @param type        the type
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   * @return ImageElement instance
   */
  public final ImageElement createImageElement(final int type,
                                    final TextIndex indexable,
                                    final HtmlPageBuilder pageBuilder) {
    return new ImageElement(type, indexable, pageBuilder);
  }

  /**
   * Creates StyledText2.
   *
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   * @return StyledText2 instance
   */
  public final StyledText2 createStyledText2(final TextIndex indexable,
                                    final HtmlPageBuilder pageBuilder) {
    // The StyledText2 constructor reads builder state and also sets builder.underlineActive, so
    // calling this changes the builder.
    return new StyledText2(indexable, pageBuilder);
  }

  /**
   * Creates FormInput.
   *
   * @param indexable   the indexable
   * @param pageBuilder the page builder
   * @return FormInput instance
   */
  public final FormInput createFormInput(final TextIndex indexable,
                                  final HtmlPageBuilder pageBuilder) {
    // Builder state is read at construction, so call this only after the builder reflects the
    // element being built.
    return new FormInput(indexable, pageBuilder);
  }

}

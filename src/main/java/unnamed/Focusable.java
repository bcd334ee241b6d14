package unnamed;

/**
 * Marker for the image items (Group); it declares no members, since nothing calls through it.
 */
public interface Focusable {
}

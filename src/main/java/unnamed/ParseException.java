package unnamed;

/**
 * Thrown by the markup tokenizer when the markup breaks its rules.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}

/*
 * Tokenizes an HTML byte stream, decoded as UTF-8, one character at a time through a state
 * machine, and reports text runs, start tags with their attributes, and end tags to an
 * HtmlPageBuilder. All parse state lives in one CharStreamReader. tagStart selects the major state
 * and tagEnd the step within it. Text and attribute values collect in styles.chars, while tag and
 * entity names collect in tokenBuffer. Open tags are kept as codes on tagStack so that end tags
 * and self-closing slashes can be matched against them, and a builder error or abort() stops the
 * loop at its next character.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class HtmlTokenizer implements Drawable {

    /**
     * Shared by every parse. parse clears it on entry and checks it before each character, and
     * because parse is synchronized only one parse runs for it to stop.
     */
    private static volatile boolean aborted = false;

    /**
     * Resolves the tag name in tokenBuffer to an index and pushes it on tagStack; the 510 check
     * keeps the pre-increment inside a 512-entry stack.
     */
    private static int readAndPush(CharStreamReader state) {
        int ch;
        // Returns 1 when the name is not a known tag, and nothing is pushed. Returns 2 when the
        // stack is full, and 0 after a push.
        if ((ch = readChar(state)) == -1) {
            return 1;
        }
        state.attributeValueStart = -1;
        // attributeNameEnd holds the current tag's code, which is later used for attribute lookup,
        // handleTagNode and the self-closing pop.
        state.attributeNameEnd = ch;
        // tagStackTop starts at -1 when empty, so after the check the highest slot written is
        // 511.
        if (state.tagStackTop > 510) {
            return 2;
        }
        state.tagStack[++state.tagStackTop] = ch;
        return 0;
    }

    private static void emitNext(CharStreamReader state) throws Exception {
        // Resolves the end-tag name collected in tokenBuffer and closes it; an unknown name yields
        // -1, which emitChar ignores.
        emitChar(state, readChar(state));
    }

    private static void emitChar(CharStreamReader state, int ch) throws Exception {
        // -1 is the no-match code, so an end tag with an unknown name leaves the stack and the
        // builder untouched.
        if (ch == -1) {
            return;
        }
        // The builder hears of the end before the stack is checked, and the tag characters
        // buffered so far are then discarded.
        if (state.builder != null) {
            try {
                state.builder.handleEndNode(state.currentNode, ch);
                state.styles.usedChars = 0;
            } catch (Exception e) {
                abortOnError(state, e, 1);
            }
        }
        // Runs even without a builder, so a mismatched or surplus end tag always throws
        // ParseException.
        closeTag(state, ch);
    }

    public static final void abort() {
        // Only sets the flag; the running parse sees it before its next character and leaves
        // through its finally block.
        aborted = true;
    }

    public static final synchronized void parse(InputStream stream, int flags, HtmlPageBuilder currentTag, LinkInfo textSink) throws Exception {
        CharStreamReader state = new CharStreamReader();
        state.reader = new InputStreamReader(stream, "UTF-8");
        state.charsRead = 0;
        boolean appendAllowed = true;
        try {
            // Cleared here so that an abort() aimed at an earlier parse does not stop this one.
            aborted = false;
            StringBuffer scratchBuffer = new StringBuffer();
            Object placeholder = null;
            int scratch1 = 0;
            int scratch2 = 0;
            // Every text run is reported with textSink's startOffset, and every tag with textSink
            // as its node.
            state.currentNode = textSink;
            // Without a builder the tokenizer still tracks the tag stack and can throw
            // ParseException, but reports nothing.
            if (currentTag != null) {
                try {
                    state.builder = currentTag;
                    state.builder.processNode(textSink);
                } catch (Exception e) {
                    // A failing builder callback closes the reader and sets done, which ends the
                    // loop at its next check.
                    abortOnError(state, e, 2);
                }
            }
            // numericValue and radix persist across iterations while a numeric character reference
            // is read; radix stays -1 until '#' is followed by a digit or an x.
            int numericValue = 0;
            int radix = -1;
            // When reprocess is set, the current character goes through the switch again in the
            // new state instead of the next character being read.
            boolean reprocess = false;
            // A result of -1 ends the loop, as do done and aborted.
            int ch = state.readChar();
            // states: 0 text, 1 tag name, 2 end of tag, 4 attribute name, 5 attribute value, 6 entity reference
            while (ch != -1 && !state.done && !aborted) {
                switch (state.tagStart) {
                    case 0:
                        switch (state.tagEnd) {
                            case 0:
                                if (ch > 32) {
                                    if (ch == 60) {
                                        // '<' starts a tag; pendingBreak will mark an end tag if
                                        // '/' comes next.
                                        state.tagStart = 1;
                                        state.tagEnd = 0;
                                        state.tokenLength = 0;
                                        state.pendingBreak = false;
                                        break;
                                    } else if (ch == 38) {
                                        // '&' saves the text state and keeps itself in
                                        // tokenBuffer[0]; clearing appendAllowed keeps it out of
                                        // the text buffer.
                                        saveStateForEntity(state);
                                        state.tokenLength = 0;
                                        appendAllowed = false;
                                        state.tokenBuffer[state.tokenLength++] = (char) ch;
                                        break;
                                    } else {
                                        // Windows-1252 bullet becomes a middle dot
                                        if (ch == 149) {
                                            ch = 183;
                                        }
                                        // The first visible character drops any whitespace
                                        // buffered before it and starts the run.
                                        state.tagEnd = 1;
                                        state.styles.usedChars = 0;
                                        break;
                                    }
                                } else {
                                    // Whitespace before the first visible character is buffered
                                    // and marks skipping, which is later passed to appendChars as
                                    // its last argument.
                                    state.skipping = true;
                                    break;
                                }
                            case 1:
                                // '<' ends the run, which is sent with false as the fifth argument
                                // together with the skipping flag.
                                if (ch == 60) {
                                    if (state.builder != null) {
                                        try {
                                            state.builder.appendChars(state.currentNode.startOffset, state.styles.chars, 0, state.styles.usedChars, false, state.skipping);
                                        } catch (Exception e) {
                                            abortOnError(state, e, 3);
                                        }
                                        state.skipping = false;
                                    }
                                    state.styles.usedChars = 0;
                                    state.attributeValueStart = -1;
                                    state.attributeNameEnd = -1;
                                    state.tagStart = 1;
                                    state.tagEnd = 0;
                                    state.tokenLength = 0;
                                    state.pendingBreak = false;
                                    break;
                                } else if (ch == 38) {
                                    saveStateForEntity(state);
                                    state.tokenLength = 0;
                                    appendAllowed = false;
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    break;
                                } else if (state.styles.usedChars >= 2047) {
                                    try {
                                        state.builder.appendChars(state.currentNode.startOffset, state.styles.chars, 0, state.styles.usedChars, true, state.skipping);
                                    } catch (Exception e) {
                                        abortOnError(state, e, 4);
                                    }
                                    state.skipping = false;
                                    state.styles.usedChars = 0;
                                } else if (ch == 149) {
                                    // Same bullet mapping as for the first character of a run.
                                    ch = 183;
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (state.tagEnd) {
                            case 0:
                                if (ch > 32) {
                                    // A '/' before the name marks an end tag; leading whitespace
                                    // is ignored.
                                    if (ch == 47) {
                                        state.pendingBreak = true;
                                    } else {
                                        state.tokenBuffer[state.tokenLength++] = (char) ch;
                                        state.tagEnd = 1;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            case 1:
                                // A name longer than 255 chars is cut off there, since tokenBuffer
                                // is indexed up to tokenLength.
                                if (ch < 33 || ch == 62 || ch == 47 || state.tokenLength == 255) {
                                    // End tag: close the named tag, then wait for '>' in state 2.
                                    if (state.pendingBreak) {
                                        emitNext(state);
                                        state.tagStart = 2;
                                        state.tagEnd = 0;
                                    } else {
                                        switch (readAndPush(state)) {
                                            case 0:
                                                // Known tag: read its attributes, starting from an
                                                // empty attribute list.
                                                state.tagStart = 4;
                                                state.tagEnd = 0;
                                                state.tokenLength = 0;
                                                state.styles.reset();
                                                break;
                                            case 1:
                                                // Unknown tag: skip to the tag end; tagEnd 2 tells
                                                // state 2 there is nothing to pop.
                                                state.tagStart = 2;
                                                state.tagEnd = 2;
                                                break;
                                            case 2:
                                                // The tag stack is full.
                                                throw new ParseException("NewTag");
                                            default:
                                                break;
                                        }
                                    }
                                    // '>' and '/' are handed to the next state to be read again,
                                    // while whitespace is simply consumed.
                                    if (ch == 62 || ch == 47) {
                                        reprocess = true;
                                    }
                                    break;
                                } else {
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Example: for "<br/>" state 4 reports the tag and rereads the '/' here
                        // with tagEnd 0, so br is popped, and the '>' then returns to text.
                        if (ch == 47) {
                            if (state.tagEnd == 0) {
                                // A self-closing "/>" closes the tag just pushed; tagEnd 2
                                // marks an unknown tag, which needs no pop.
                                emitChar(state, state.attributeNameEnd);
                                // tagEnd 1 means the tag is already closed, so a further '/'
                                // changes nothing.
                                state.tagEnd = 1;
                            } else if (state.tagEnd == 2) {
                                state.tagEnd = 1;
                            }
                        }
                        // Only '>' leaves this state; everything else up to it is ignored.
                        if (ch == 62) {
                            state.tagStart = 0;
                            state.tagEnd = 0;
                        }
                        // No character of a tag end reaches the text buffer.
                        appendAllowed = false;
                        break;
                    case 4:
                        switch (state.tagEnd) {
                            case 0:
                                // Whitespace between attributes is skipped.
                                if (ch <= 32) {
                                    break;
                                } else if (ch == 62 || ch == 47) {
                                    // '>' or '/' ends the attribute list. The builder receives the
                                    // tag code, the collected attributes, and isSkippableCode's
                                    // answer for that tag.
                                    if (state.builder != null) {
                                        try {
                                            state.builder.handleTagNode(state.currentNode, state.attributeNameEnd, state.styles, state.tags.isSkippableCode(state.attributeNameEnd));
                                        } catch (Exception e) {
                                            abortOnError(state, e, 5);
                                        }
                                        state.styles.reset();
                                        state.tokenLength = 0;
                                    }
                                    state.tagStart = 2;
                                    state.tagEnd = 0;
                                    // The '>' or '/' is reread by state 2.
                                    reprocess = true;
                                    break;
                                } else {
                                    // First character of an attribute name.
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    state.tagEnd = 1;
                                    break;
                                }
                            case 1:
                                // A name ends at whitespace, '>', '/', '=' or 255 characters;
                                // state 5 rereads the delimiter.
                                if (ch < 33 || ch == 62 || ch == 47 || ch == 61 || state.tokenLength == 255) {
                                    // Space terminator for the table lookup, as in readChar.
                                    state.tokenBuffer[state.tokenLength] = ' ';
                                    int attrIndex;
                                    // Only attributes with a positive code are recorded, and only
                                    // while keys has room. attributeValueStart then holds the
                                    // code; otherwise it is -1, so the value is still read but not
                                    // recorded.
                                    if ((attrIndex = state.tags.lookupAttrCode(state.attributeNameEnd, state.tokenBuffer, 0, state.tokenLength)) > 0
                                            && state.styles.count < state.styles.keys.length) {
                                        state.styles.keys[state.styles.count] = attrIndex;
                                        state.styles.count++;
                                        state.attributeValueStart = attrIndex;
                                    } else {
                                        state.attributeValueStart = -1;
                                    }
                                    state.tagStart = 5;
                                    state.tagEnd = 0;
                                    reprocess = true;
                                    break;
                                } else {
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    break;
                                }
                        }
                        break;
                    case 5:
                        switch (state.tagEnd) {
                            case 0:
                                if (ch > 32) {
                                    // '=' announces a value. Any other character means the
                                    // attribute had none, and state 4 rereads it.
                                    if (ch == 61) {
                                        state.tagEnd = 1;
                                        break;
                                    } else {
                                        state.tagStart = 4;
                                        state.tagEnd = 0;
                                        reprocess = true;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            case 1:
                                if (ch > 32) {
                                    // The opening quote is appended at usedChars after this
                                    // switch, so the value starts one slot past it.
                                    if (ch == 39) {
                                        state.tagEnd = 2;
                                        if (state.attributeValueStart > 0) {
                                            state.styles.starts[state.styles.count - 1] = (short) (state.styles.usedChars + 1);
                                        }
                                        break;
                                    } else if (ch == 34) {
                                        state.tagEnd = 3;
                                        if (state.attributeValueStart > 0) {
                                            state.styles.starts[state.styles.count - 1] = (short) (state.styles.usedChars + 1);
                                        }
                                        break;
                                    } else if (ch == 62) {
                                        // '=' followed directly by '>' leaves the value unset, and
                                        // state 4 then ends the tag.
                                        state.tagStart = 4;
                                        state.tagEnd = 0;
                                        reprocess = true;
                                        break;
                                    } else {
                                        // An unquoted value starts with this character, which is
                                        // copied below, so no offset is added.
                                        state.tagEnd = 4;
                                        if (state.attributeValueStart > 0) {
                                            state.styles.starts[state.styles.count - 1] = (short) state.styles.usedChars;
                                        }
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            case 2:
                                // Single-quoted and unquoted values are kept literally.
                                if (state.styles.usedChars == 1 && state.styles.chars[0] == '\'') {
                                    state.styles.usedChars = 0;
                                }
                                // The closing quote ends the value. Its length is taken before the
                                // quote itself is appended.
                                if (ch == 39) {
                                    finishAttribute(state);
                                    state.tokenLength = 0;
                                }
                                break;
                            case 3:
                                if (state.styles.usedChars == 1 && state.styles.chars[0] == '\"') {
                                    state.styles.usedChars = 0;
                                }
                                // Closing double quote ends the value.
                                if (ch == 34) {
                                    finishAttribute(state);
                                    state.tokenLength = 0;
                                    break;
                                } else if (ch == 38) {
                                    boolean entityAllowed;
                                    // In a double-quoted value, '&' starts an entity only when
                                    // isVisibleCode accepts the attribute code; otherwise it stays
                                    // literal.
                                    if (entityAllowed = state.tags.isVisibleCode(state.attributeValueStart)) {
                                        saveStateForEntity(state);
                                        state.tokenLength = 0;
                                        appendAllowed = false;
                                        state.tokenBuffer[state.tokenLength++] = (char) ch;
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            case 4:
                                // Whitespace ends an unquoted value.
                                if (ch < 33) {
                                    finishAttribute(state);
                                    state.tokenLength = 0;
                                    break;
                                } else if (ch == 62) {
                                    // '>' ends the value and is reread to end the tag.
                                    finishAttribute(state);
                                    reprocess = true;
                                    break;
                                } else {
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (state.tagEnd) {
                            case 0:
                                // '&' followed by whitespace is literal: the '&' is appended, and
                                // the whitespace is reread in the restored state.
                                if (ch <= 32) {
                                    appendAllowed = false;
                                    reprocess = true;
                                    appendChar(state, state.tokenBuffer[0]);
                                    restoreState(state);
                                    break;
                                } else if (ch == 35) {
                                    appendAllowed = false;
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    state.tagEnd = 3;
                                    break;
                                } else if (ch == 60) {
                                    // '<' right after '&' flushes the literal '&' and lets the
                                    // restored text state start the tag.
                                    appendChars(state, state.tokenBuffer, state.tokenLength);
                                    state.tokenLength = 0;
                                    appendAllowed = false;
                                    reprocess = true;
                                    restoreState(state);
                                    break;
                                } else if (ch == 34 && state.attributeStart == 5) {
                                    appendAllowed = false;
                                    reprocess = true;
                                    appendChar(state, state.tokenBuffer[0]);
                                    restoreState(state);
                                    break;
                                } else {
                                    appendAllowed = false;
                                    // First character of a named entity.
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    state.tagEnd = 1;
                                    break;
                                }
                            case 1:
                                // A name continues through name characters up to 256 characters;
                                // ';', or '"' inside an attribute value, ends it.
                                if ((TextUtil.isNameChar((char) ch) || ch == 59 || ch == 34) && state.tokenLength < 256 && ch != 60) {
                                    if (ch != 59 && (ch != 34 || state.attributeStart != 5)) {
                                        state.tokenBuffer[state.tokenLength++] = (char) ch;
                                        appendAllowed = false;
                                        break;
                                    } else {
                                        // Decoding happens before ';' is stored. The ';' is then
                                        // added so that an unknown entity can be copied out
                                        // complete.
                                        char decoded = decodeEntity(state, state.tokenBuffer, 0, state.tokenLength);
                                        appendAllowed = false;
                                        // The quote is reread so that state 5 closes the value.
                                        if (ch == 34) {
                                            reprocess = true;
                                        } else {
                                            state.tokenBuffer[state.tokenLength++] = (char) ch;
                                        }
                                        int unusedInt = 0;
                                        // A '?' result counts as no match, and the raw text such
                                        // as "&foo;" is copied as typed; otherwise only the
                                        // decoded character is appended.
                                        if (decoded == '?') {
                                            if (state.attributeStart != 5) {
                                            }
                                            appendChars(state, state.tokenBuffer, state.tokenLength);
                                        } else {
                                            appendChar(state, decoded);
                                        }
                                        restoreState(state);
                                        break;
                                    }
                                } else {
                                    // Any other character ends the entity without ';'. The name
                                    // read so far is decoded, and the character is reread in the
                                    // restored state.
                                    char decoded = decodeEntity(state, state.tokenBuffer, 0, state.tokenLength);
                                    int unusedInt = 0;
                                    if (decoded == '?') {
                                        if (state.attributeStart != 5) {
                                        }
                                        appendChars(state, state.tokenBuffer, state.tokenLength);
                                    } else {
                                        appendChar(state, decoded);
                                    }
                                    appendAllowed = false;
                                    reprocess = true;
                                    restoreState(state);
                                    break;
                                }
                            case 3:
                                // The value is reset here because this step runs once per
                                // reference, right after '#'.
                                numericValue = 0;
                                // 'x' or 'X' selects hexadecimal, and the first hex digit is then
                                // required by tagEnd 5.
                                if (ch != 120 && ch != 88) {
                                    if (isRadixDigit(ch, 10)) {
                                        appendAllowed = false;
                                        radix = 10;
                                        numericValue = Character.digit((char) ch, 10);
                                        state.tagEnd = 4;
                                        state.tokenBuffer[state.tokenLength++] = (char) ch;
                                        break;
                                    } else {
                                        // '&#' followed by neither a digit nor an x is copied
                                        // literally, and the character is reread.
                                        appendChars(state, state.tokenBuffer, state.tokenLength);
                                        appendAllowed = false;
                                        reprocess = true;
                                        restoreState(state);
                                        break;
                                    }
                                } else {
                                    appendAllowed = false;
                                    radix = 16;
                                    state.tagEnd = 5;
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    break;
                                }
                            case 4:
                                // ';' completes the reference and is consumed.
                                if (ch == 59 && state.tokenLength < 256) {
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    appendAllowed = false;
                                    restoreState(state);
                                    if (numericValue == 149) {
                                        numericValue = 183;
                                    }
                                    // Example: "&#8226;" gives 8226; values of 65535 and up become
                                    // '?', and 149 maps to 183 as in plain text.
                                    appendChar(state, numericValue < 65535 ? (char) numericValue : '?');
                                    break;
                                } else if (ch > 32 && isRadixDigit(ch, radix) && state.tokenLength < 256) {
                                    appendAllowed = false;
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    // Example: "&#x2f" builds 2 * 16 + 15 = 47; there is no limit,
                                    // so very long digit runs can overflow int.
                                    numericValue = numericValue * radix + Character.digit((char) ch, radix);
                                    break;
                                } else {
                                    // Any other character ends the reference without ';' and is
                                    // reread. With 256 characters buffered it is instead appended
                                    // as ordinary input after the decoded character.
                                    if (state.tokenLength < 256) {
                                        appendAllowed = false;
                                        reprocess = true;
                                    }
                                    restoreState(state);
                                    if (numericValue == 149) {
                                        numericValue = 183;
                                    }
                                    appendChar(state, numericValue < 65535 ? (char) numericValue : '?');
                                    break;
                                }
                            case 5:
                                // At least one hex digit must follow the x before tagEnd 4
                                // collects the rest.
                                if (ch != 59 && ch > 32 && isRadixDigit(ch, radix)) {
                                    appendAllowed = false;
                                    state.tagEnd = 4;
                                    state.tokenBuffer[state.tokenLength++] = (char) ch;
                                    numericValue = numericValue * radix + Character.digit((char) ch, radix);
                                    break;
                                } else {
                                    // Without a hex digit after the x, the reference ends with
                                    // numericValue still 0, and the character is reread unless it
                                    // is ';'.
                                    appendAllowed = false;
                                    if (ch != 59) {
                                        reprocess = true;
                                    }
                                    restoreState(state);
                                    if (numericValue == 149) {
                                        numericValue = 183;
                                    }
                                    appendChar(state, numericValue < 65535 ? (char) numericValue : '?');
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // A character that no state claimed is appended to the buffer; past 2048
                // characters it is dropped.
                if (!reprocess && appendAllowed && state.styles.usedChars < 2048) {
                    state.styles.chars[state.styles.usedChars++] = (char) ch;
                }
                appendAllowed = true;
                // A reread character keeps ch and goes around again with reprocess cleared.
                if (!reprocess) {
                    ch = state.readChar();
                    continue;
                }
                reprocess = false;
            }
        } finally {
            // Leftover text is sent only when the input ended in the text state and parsing was
            // not stopped; anything pending inside a tag or entity is not sent.
            if (state.builder != null && !state.done && !aborted && state.tagStart == 0 && state.styles.usedChars != 0) {
                try {
                    state.builder.appendChars(state.currentNode.startOffset, state.styles.chars, 0, state.styles.usedChars, true, state.skipping);
                } catch (Exception e) {
                    abortOnError(state, e, 6);
                }
            }
            // This runs even after an error, and is skipped when no builder was passed in.
            if (state.builder != null) {
                state.builder.flushNode(state.currentNode);
            }
        }
    }

    private static void finishAttribute(CharStreamReader state) {
        // Example: for a='xy' the opening quote sits at u and starts is u+1. When the closing
        // quote arrives usedChars is u+3, so the length is 2.
        if (state.attributeValueStart > 0) {
            int index = state.styles.count - 1;
            state.styles.lengths[index] = (short) (state.styles.usedChars - state.styles.starts[index]);
        }
        // Back to reading the next attribute name.
        state.tagStart = 4;
        state.tagEnd = 0;
    }

    public static final void closeTag(CharStreamReader state, int tag) throws Exception {
        // Clears the current-tag code, so a later self-closing slash has nothing to refer to.
        state.attributeValueStart = -1;
        state.attributeNameEnd = -1;
        if (state.tagStackTop <= -1) {
            throw new ParseException("under");
        }
        // The top entry is popped before the comparison, so it is removed even when the mismatch
        // throws.
        if (state.tagStack[state.tagStackTop--] != tag) {
            throw new ParseException(new StringBuffer().append("closing none-existing tag: ").append(tag).toString());
        }
    }

    /**
     * Looks up the tag name in tokenBuffer, using a space written after it as terminator; -1 means
     * no match.
     */
    public static final int readChar(CharStreamReader state) {
        // tokenBuffer needs a free slot at tokenLength; the name states stop collecting at 255
        // characters.
        state.tokenBuffer[state.tokenLength] = ' ';
        int result;
        return result = state.tags.lookupCode(state.tokenBuffer, 0, state.tokenLength);
    }

    public static final void appendChar(CharStreamReader state, char ch) {
        // When the buffer is full the character is dropped without notice.
        if (state.styles.usedChars >= 0 && state.styles.usedChars < state.styles.chars.length) {
            state.styles.chars[state.styles.usedChars++] = ch;
        }
    }

    public static final void appendChars(CharStreamReader state, char[] source, int count) {
        try {
            // The loop stops when the buffer fills. A count larger than source raises an index
            // error, which the catch below absorbs.
            for (int index = 0; index < count && state.styles.usedChars < state.styles.chars.length; index++) {
                state.styles.chars[state.styles.usedChars++] = source[index];
            }
        } catch (Exception e) {
            // characters that do not fit are dropped
        }
    }

    public static final boolean isRadixDigit(int ch, int radix) {
        // Lowercasing lets 'A' to 'F' count in hex. Any radix other than 10 or 16, including the
        // initial -1, gives false.
        char toLowerCase = Character.toLowerCase((char) ch);
        if ((radix == 10 || radix == 16) && toLowerCase >= 48 && toLowerCase <= 57) {
            return true;
        }
        if (radix == 16 && toLowerCase >= 97 && toLowerCase <= 102) {
            return true;
        }
        return false;
    }

    public static final char decodeEntity(CharStreamReader state, char[] chars, int start, int length) {
        // Example: "&amp;" with length 5 becomes start 1 and length 3, so "amp" is looked up.
        if (length <= 0 || chars == null || start < 0) {
            return '?';
        }
        if (chars[start] == '&') {
            start++;
            length--;
        }
        if (chars[start + length - 1] == ';') {
            length--;
        }
        // In a double-quoted value, a trailing '"' that ended the name is dropped as well.
        if (state.attributeStart == 5 && chars[(start + length) - 1] == '\"') {
            length--;
        }
        char decoded;
        return decoded = state.tags.decodeEntity(chars, start, length);
    }

    public static final void saveStateForEntity(CharStreamReader state) {
        // Remembers whether the entity began in text (0) or in a double-quoted value (5), so that
        // restoreState can return there.
        state.attributeStart = state.tagStart;
        state.tagStart = 6;
        state.tagEnd = 0;
    }

    public static final void restoreState(CharStreamReader state) {
        // Text always resumes as a started run (0/1), and values resume in the double-quoted step.
        if (state.attributeStart == 0) {
            state.tagStart = 0;
            state.tagEnd = 1;
        } else if (state.attributeStart == 5) {
            state.tagStart = 5;
            state.tagEnd = 3;
        }
        // -1 marks that no entity is pending, which the '"' checks in state 6 and in decodeEntity
        // rely on.
        state.attributeStart = -1;
    }

    /**
     * Stops the parse by closing the reader and setting done; the code argument is not used,
     * and close errors are ignored.
     */
    public static final void abortOnError(CharStreamReader state, Exception error, int code) {
        try {
            // done is set in finally whether or not close fails. The main loop and the
            // leftover-text flush in parse both check it.
            state.reader.close();
        } catch (Exception closeError) {
            return;
        } finally {
            state.done = true;
        }
    }
}

/*
 * Parses HTML-like markup from a stream with a hand-written character state machine and reports
 * text runs, element starts and element ends to an ElementHandler. parse reads one character at a
 * time, through readChar or through readByte when the tokenizer is hidden, and dispatches on
 * state.lineNo as the main state and state.columnNo as the sub-state; the static helpers below
 * move between states and all work on the one StreamParser object that parse creates. Text,
 * attribute text and raw element content all accumulate in state.attributes.chars, which is handed
 * to the listener through characters. Open elements are kept as tag ids on state.indexStack so
 * that an end tag can close every element opened after its match. A listener exception closes the
 * input and sets state.inTag, which ends the loop, and abort can stop it from another thread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * All members are static and parse is synchronized on the class, so only one parse runs at a time;
 * per-parse state lives in a fresh StreamParser, while the aborted flag is shared.
 */
public final class HtmlParser implements UiConstants
{
	/**
	 * volatile so that a write from abort on another thread is seen by the loop in parse; parse
	 * resets it to false when it starts, so an abort issued before a parse begins has no effect on
	 * it.
	 */
	private static volatile boolean aborted = false;
	
    /**
     * Looks up the tag name held in nameBuffer and, if it is known, makes it the current element
     * and pushes its id onto indexStack. Returns 1 for an unknown name with nothing changed, 2
     * when lastCode is already above 510 so the stack counts as full, and 0 after a push; parse
     * maps these to skipping the tag, throwing ParseException, or reading attributes.
     */
    private static int pushTagName(StreamParser state)
    {
        int i = lookupTagId(state);
        if(i == -1)
        	return 1;
        // endPos is reset so no attribute id from an earlier tag counts as current; startPos is
        // set before the capacity check, so it changes even when 2 is returned.
        state.endPos = -1;
        state.startPos = i;
        
        if(state.lastCode >  510)
        	return 2;
        // lastCode is the index of the top entry: it is incremented first and then written, so the
        // deepest slot ever written is 511.
        state.lastCode++;
        state.indexStack[state.lastCode] = i;
        return 0;
    }

    /**
     * Reports the end of element id i and pops one entry. lastCode is decremented even when there
     * is no listener or the listener throws; after a failure closeSilently sets inTag, which stops
     * the parse loop.
     */
    private static void endElement(StreamParser state, int i) throws Exception
    {
        if(state.listener != null)
            try
            {
                state.listener.endElement(state.tokenizer, i);
                // Text and attribute characters share this buffer, so it is emptied once the end
                // has been reported.
                state.attributes.length = 0;
            }
            catch(Exception exception)
            {
                closeSilently(state, exception, 1);
            }
        state.lastCode--;
    }

    /**
     * Handles an end tag: looks up the name in nameBuffer, finds the nearest matching id on the
     * stack, and ends that element along with every element above it. For example with ids A, B, C
     * pushed in that order, an end tag for B reports the ends of C and then B and leaves A on top.
     * An unknown name, or one not on the stack, is ignored with no events.
     */
    private static void popToTag(StreamParser state) throws Exception
    {
        int i = lookupTagId(state);
        if(i == -1)
            return;
        int j;
        // Scans from the top down so the innermost open element with this id is chosen; j ends at
        // -1 when nothing matches.
        for(j = state.lastCode; j >= 0 && state.indexStack[j] != i; j--);
        if(j < 0)
            return;
        for(int k = state.lastCode; k >= j; k--)
            if(state.listener != null)
                try
                {
                    state.listener.endElement(state.tokenizer, state.indexStack[k]);
                    state.attributes.length = 0;
                }
                catch(Exception exception)
                {
                    closeSilently(state, exception, 1);
                }

        // The stack is cut back in one step to just below the matched entry, after all end events
        // have gone out top first.
        state.lastCode = j - 1;
    }

    /**
     * May be called from another thread while parse runs: the loop tests the flag before each
     * character, stops, skips the final text flush, and still calls finishNode.
     */
    public final static void abort()
    {
        aborted = true;
    }
    
    /**
     * Runs the whole parse for one stream. tib is announced through processNode before reading and
     * finishNode after it, the latter in a finally block so it also runs after abort or an
     * exception. The loop ends at end of input, when closeSilently has set inTag after a listener
     * failure, or on abort; a ParseException is thrown when the element stack is full.
     */
    public final static synchronized void parse(InputStream input, ElementHandler listener, EntryInfo tib) throws Exception {
    	StreamParser state = new StreamParser();
        state.input = input;
        // depth counts characters consumed; readChar ends the input once it passes its limit.
        state.depth = 0;
        try {
        	aborted = false;
        	new StringBuffer();
            state.tokenizer = tib;
            if(listener != null)
                try
                {
                    state.listener = listener;
                    // If processNode throws, closeSilently sets inTag, so the loop never runs, but
                    // finishNode is still called in the finally block.
                    state.listener.processNode(tib);
                }
                catch(Exception exception)
                {
                    closeSilently(state, exception, 2);
                }
            // code and radix hold the value and base of a numeric character reference while state
            // 6 reads it; radix is set before any digit is added to code.
            int code = 0;
            int radix = -1;
            // set when the current character must be processed again in the new state
            boolean reprocess = false;
            // set when the current character is copied to the text buffer
            boolean appendCurrent = true;
            int ch;
            // With a hidden tokenizer, bytes come through readByte and are widened to chars one
            // for one; otherwise readChar serves chars from the buffered CharReader. The bottom of
            // the loop repeats the same choice.
            if(state.tokenizer.hidden)
            {
                int b = state.readByte();
                if(b == -1)
                    ch = -1;
                else
                {
                    ch = (char)b;
                    state.depth++;
                }
            } else
                ch = readChar(state);
            
            // lineNo selects the main state: 0 text, 1 just after '<', 2 skip to '>', 3 comment or
            // declaration, 4 attribute names, 5 attribute values, 6 character reference, 7 raw
            // element content. Each pass handles one character; unless a case sets reprocess, that
            // character is then appended to the buffer while appendCurrent is still true, and the
            // next one is read.
            while(ch != -1 && !state.inTag && !aborted) {
                switch(state.lineNo)
                {
                case 0: // '\0'
                    switch(state.columnNo)
                    {
                    // Sub-state 0 is the start of a text run: whitespace sets whitespacePending
                    // and is buffered, and the first ordinary character clears the buffer,
                    // dropping the whitespace buffered before it.
                    case 0: // '\0'
                        if(ch <= 32)
                        {
                            state.whitespacePending = true;
                            break;
                        }
                        // '<' (60) opens a tag; nothing is flushed because no text run has begun.
                        if(ch == 60)
                        {
                            state.lineNo = 1;
                            state.columnNo = 0;
                            state.nameLength = 0;
                            state.closingTag = false;
                            break;
                        }
                        // '&' (38) starts a character reference: saveStateForEntity records state
                        // 0 in mark so restoreState can return to text, and nameBuffer starts with
                        // the '&' itself so an unresolved reference can be copied back literally.
                        if(ch == 38)
                        {
                            saveStateForEntity(state);
                            state.nameLength = 0;
                            appendCurrent = false;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            break;
                        }
                        // Character code 149 is stored as 183; numeric references get the same
                        // substitution.
                        if(ch == 149)
                            ch = 183;

                        state.columnNo = 1;
                        state.attributes.length = 0;
                        break;

                    // Sub-state 1 is inside a text run; every character other than '<' and '&' is
                    // appended at the bottom of the loop.
                    case 1: // '\001'
                        if(ch == 60)
                        {
                            // The run so far is sent with false as the fifth argument; the
                            // size-limit flush below and the end-of-input flush pass true there.
                            if(state.listener != null)
                            {
                                try
                                {
                                    state.listener.characters(state.tokenizer.index, state.attributes.chars,0, state.attributes.length, false, state.whitespacePending);
                                }
                                catch(Exception exception1)
                                {
                                    closeSilently(state, exception1, 3);
                                }
                                state.whitespacePending = false;
                            }
                            // startPos is cleared because an unknown tag name leaves it untouched
                            // and state 2 tests it to choose raw content.
                            state.attributes.length = 0;
                            state.endPos = -1;
                            state.startPos = -1;
                            state.lineNo = 1;
                            state.columnNo = 0;
                            state.nameLength = 0;
                            state.closingTag = false;
                        } else
                        if(ch == 38)
                        {
                            saveStateForEntity(state);
                            state.nameLength = 0;
                            appendCurrent = false;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                        } else
                        if(state.attributes.length >= 8191)
                        {
                            // At 8191 buffered chars the run is sent as a piece and the buffer
                            // restarts empty; the current character is then appended at the bottom
                            // and begins the next piece.
                            try
                            {
                                state.listener.characters(state.tokenizer.index, state.attributes.chars,0, state.attributes.length, true, state.whitespacePending);
                            }
                            catch(Exception exception2)
                            {
                                closeSilently(state, exception2, 4);
                            }
                            state.whitespacePending = false;
                            state.attributes.length = 0;
                        } else
                        {
                        	if(ch == 149) {
                        		ch = 183;
                        	}
                        }
                        break;
                    }
                    break;

                case 1: // '\001'
                    switch(state.columnNo)
                    {
                    // Sub-state 0 sees the character after '<': '!' enters state 3 at sub-state 0,
                    // '?' enters it at sub-state 5, which only waits for '>', '/' marks an end tag
                    // and a letter starts a tag name, mark 0 sending comments back to text.
                    // Anything else means the '<' was literal: resetTagStart leaves the buffer
                    // holding just '<' in mid-text and the character is handled again there.
                    case 0: // '\0'
                        if(ch == 33)
                        {
                            switchState(state, 0);
                            break;
                        }
                        if(ch == 63)
                        {
                            setState(state, 5, 0);
                         break;
                        }
                        if(ch == 47)
                        {
                            state.closingTag = true;
                            state.columnNo = 1;
                            break;
                        }
                        if(isAsciiLetter((char)ch))
                        {
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            state.columnNo = 1;
                            break;
                        } else
                        {
                            resetTagStart(state);
                            appendChar(state, '<');
                            reprocess = true;
                            break;
                        }

                    // Sub-state 1 collects the name until whitespace or a control char, '>', '/',
                    // or 255 chars; stopping at 255 leaves room for the ' ' that lookupTagId
                    // writes after the name.
                    case 1: // '\001'
                        if(ch < 33 || ch == 62 || ch == 47 || state.nameLength == 255)
                        {
                            if(state.closingTag)
                            {
                                // An end tag closes its elements now and then waits in state 2 for
                                // its '>'.
                                popToTag(state);
                                state.lineNo = 2;
                                state.columnNo = 0;
                            } else
                            {
                                switch(pushTagName(state))
                                {
                                // Unknown start tag: state 2 skips its attributes up to '>' and no
                                // event is sent.
                                case 1: // '\001'
                                    state.lineNo = 2;
                                    state.columnNo = 2;
                                    break;

                                // Known start tag: attribute names are read next in state 4.
                                case 0: // '\0'
                                    state.lineNo = 4;
                                    state.columnNo = 0;
                                    state.nameLength = 0;
                                    state.attributes.clear();
                                    break;

                                case 2: // '\002'
                                    throw new ParseException("NewTag");
                                }
                            }
                            // '>' or '/' does not belong to the name, so it is handled again in
                            // the new state, where '>' ends the tag.
                            if(ch == 62 || ch == 47)
                                reprocess = true;
                        } else
                        {
                            state.nameBuffer[state.nameLength++] = (char)ch;
                        }
                        break;
                    }
                    break;

                // State 2 discards everything up to '>'. Then most tags go back to the start of a
                // text run; only a start tag whose startPos is 13466 or 11505 moves to state 7
                // instead.
                case 2: // '\002'
                    if(ch == 62)
                        if(state.closingTag || state.startPos != 13466 && state.startPos != 11505)
                        {
                            resetTextState(state);
                        } else
                        {
                            // content of these elements is read as raw text up to the matching end tag
                            state.lineNo = 7;
                            state.columnNo = 0;
                            state.attributes.length = 0;
                        }
                    appendCurrent = false;
                    break;
    

                // State 3 skips comments and declarations, and mark tells finishTag where to
                // resume: mark 0 resumes mid-text, mark 7 resumes the raw content of state 7, and
                // only for mark 7 are the skipped characters kept in the buffer, since
                // appendCurrent is set to mark == 7 in every sub-state.
                case 3: // '\003'
                    switch(state.columnNo)
                    {
                    // Sub-states 0, 1, 6 and 7 follow '<!', '<!-', '<!--' and '<!---', so '<!>',
                    // '<!->', '<!-->' and '<!--->' close at once; 2, 3 and 4 are the comment body,
                    // one '-', and two or more '-', and only '>' in 4 closes it; 5 waits for any
                    // '>'. For example '<!-- a -->' goes 6, 2, 2, 2, 3, 4, then '>' finishes.
                    case 2: // '\002'
                        if(ch == 45)
                            state.columnNo = 3;
                        else
                            state.columnNo = 2;	
                        appendCurrent = state.mark == 7;
                        break;
    
                    case 3: // '\003'
                        if(ch == 45)
                            state.columnNo = 4;
                        else
                            state.columnNo = 2;
                        appendCurrent = state.mark == 7;
                        break;
    
                    case 4: // '\004'
                        appendCurrent = state.mark == 7;
                        if(ch == 62)
                        {
                            finishTag(state);
                            break;
                        }
                        if(ch == 45)
                            state.columnNo = 4;
                        else
                            state.columnNo = 2;
                        break;
    
                    case 1: // '\001'
                        appendCurrent = state.mark == 7;
                        if(ch == 45)
                            state.columnNo = 6;
                        else
                        if(ch == 62)
                            finishTag(state);
                        else
                            state.columnNo = 5;
                        break;
    
                    case 0: // '\0'
                        appendCurrent = state.mark == 7;
                        if(ch == 62)
                            finishTag(state);
                        else
                        if(ch == 45)
                            state.columnNo = 1;
                        else
                            state.columnNo = 5;
                        break;
    
                    case 5: // '\005'
                        appendCurrent = state.mark == 7;
                        if(ch == 62)
                            finishTag(state);
                        break;
    
                    case 6: // '\006'
                        appendCurrent = state.mark == 7;
                        if(ch == 62)
                            finishTag(state);
                        else
                        if(ch == 45)
                            state.columnNo = 7;
                        else
                            state.columnNo = 2;
                        break;
    
                    case 7: // '\007'
                        appendCurrent = state.mark == 7;
                        if(ch == 62)
                            finishTag(state);
                        else
                        if(ch == 45)
                            state.columnNo = 4;
                        else
                            state.columnNo = 2;
                        break;
                    }
                    break;
    
                case 4: // '\004'
                    switch(state.columnNo)
                    {
                    // Sub-state 0 sits between attributes: whitespace and '/' change nothing, '>'
                    // ends the start tag, and any other character begins a name. Every character
                    // is also appended to the buffer at the bottom of the loop, so value offsets
                    // recorded in state 5 index into the same buffer.
                    case 0: // '\0'
                        if(ch <= 32 || ch == 47)
                            break;
                        if(ch == 62)
                        {
                            // The element is reported with its attributes and the tagTable entry
                            // for its id; a listener failure stops the parse through
                            // closeSilently.
                            if(state.listener != null)
                            {
                                try
                                {
                                    state.listener.startElement(state.tokenizer, state.startPos, state.attributes, state.tagTable.tagInfo(state.startPos));
                                }
                                catch(Exception exception3)
                                {
                                    closeSilently(state, exception3, 5);
                                }
                                state.attributes.clear();
                                state.nameLength = 0;
                            }
                            // Element id 11890 has its end reported right after its start, so it
                            // never stays open on the stack.
                            if(state.startPos == 11890)
                                endElement(state, state.startPos);
                            // The '>' is handled again in state 2, which chooses between text and
                            // raw content for this element.
                            state.lineNo = 2;
                            state.columnNo = 0;
                            reprocess = true;
                            break;
                        }
                        if(ch != 47)
                        {
                            if(state.nameLength < 255)
                                state.nameBuffer[state.nameLength++] = (char)ch;
                            state.columnNo = 1;
                        }
                        break;
    
                    // Sub-state 1 reads a name up to whitespace, '>', '/', '=' or 255 chars, then
                    // looks it up for the current element. An id above 0 is recorded only if every
                    // attribute array has room; endPos keeps that id, or -1, so state 5 knows
                    // whether to record value offsets.
                    case 1: // '\001'
                        if(ch >= 33 && ch != 62 && ch != 47 && ch != 61 && state.nameLength < 255)
                        {
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            break;
                        }
                        state.nameBuffer[state.nameLength] = ' ';
                        int attrId;
                        if((attrId = state.tagTable.attributeId(state.startPos,state.nameBuffer, 0, state.nameLength)) > 0 && hasAttributeRoom(state))
                        {
                            state.attributes.ids[state.attributes.count] = attrId;
                            state.attributes.count++;
                            state.endPos = attrId;
                        } else
                        {
                            state.endPos = -1;
                        }
                        // The terminating character is handled again in state 5, which looks for
                        // '='.
                        state.lineNo = 5;
                        state.columnNo = 0;
                        reprocess = true;
                        break;
                    }
                    break;
    
                case 5: // '\005'
                    switch(state.columnNo)
                    {
                    // Sub-state 0 skips whitespace after a name; any character other than '='
                    // means the attribute has no value and is handled as the start of the next
                    // name in state 4.
                    case 0: // '\0'
                        if(ch <= 32)
                            break;
                        if(ch == 61)
                        {
                            state.columnNo = 1;
                        } else
                        {
                            reprocess = true;
                            state.lineNo = 4;
                            state.columnNo = 0;
                        }
                        break;
    
                    case 1: // '\001'
                        if(ch <= 32)
                            break;
                        // The opening quote is appended at index length at the bottom of the loop,
                        // so the value starts one past it: with 10 chars buffered the quote goes
                        // to index 10 and the value starts at 11.
                        if(ch == 39)
                        {
                            state.columnNo = 2;
                            if(state.endPos > 0)
                                state.attributes.valueStart[state.attributes.count - 1] = state.attributes.length + 1;
                            break;
                        }
                        if(ch == 34)
                        {
                            state.columnNo = 3;
                            if(state.endPos > 0)
                                state.attributes.valueStart[state.attributes.count - 1] = state.attributes.length + 1;
                            break;
                        }
                        // '>' right after '=' leaves the value unset and ends the tag through
                        // state 4.
                        if(ch == 62)
                        {
                            reprocess = true;
                            state.lineNo = 4;
                            state.columnNo = 0;
                        } else
                        {
                            // An unquoted value begins with this character, which is appended at
                            // index length.
                            state.columnNo = 4;
                            if(state.endPos > 0)
                                state.attributes.valueStart[state.attributes.count - 1] = state.attributes.length;
                        }
                        break;
    
                    // Single-quoted value, ending at the next '\''; references are not decoded
                    // here. A buffer holding only the opening quote is emptied first.
                    case 2: // '\002'
                        if(state.attributes.length == 1 && state.attributes.chars[0] == '\'')
                        	state.attributes.length = 0;
                        if(ch == 39)
                        {
                            // valueLength is measured before the closing quote is appended at the
                            // bottom of the loop, so the quote is not counted in the value.
                            endAttributeValue(state);
                            state.nameLength = 0;
                        }
                        break;
    
                    // Double-quoted value; '&' starts a reference only when
                    // tagTable.allowsEntities accepts the attribute id in endPos, and mark 5
                    // brings restoreState back to this sub-state.
                    case 3: // '\003'
                        if(state.attributes.length == 1 && state.attributes.chars[0] == '"')
                        	state.attributes.length = 0;
                        if(ch == 34)
                        {
                            endAttributeValue(state);
                            state.nameLength = 0;
                            break;
                        }
                        if(ch == 38 && state.tagTable.allowsEntities(state.endPos))
                        {
                            saveStateForEntity(state);
                            state.nameLength = 0;
                            appendCurrent = false;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                        }
                        break;
    
                    // Unquoted value ends at whitespace or a control char, or at '>', which is
                    // handled again in state 4 to end the tag.
                    case 4: // '\004'
                        if(ch < 33)
                        {
                            endAttributeValue(state);
                            state.nameLength = 0;
                            break;
                        }
                        if(ch == 62)
                        {
                            endAttributeValue(state);
                            reprocess = true;
                        }
                        break;
                    }
                    break;
    
                case 6: // '\006'
                    switch(state.columnNo)
                    {
                    // nameBuffer already holds '&' and collects every character of the reference
                    // so it can be copied out verbatim if unresolved. Whitespace, '<', or inside a
                    // double-quoted value '"', right after '&' makes the '&' literal, and the
                    // character is handled again in the state restored from mark; '#' starts a
                    // numeric reference, anything else a named one.
                    case 0: // '\0'
                        if(ch <= 32)
                        {
                            appendCurrent = false;
                            reprocess = true;
                            appendChar(state, state.nameBuffer[0]);
                            restoreState(state);
                            break;
                        }
                        if(ch == 35)
                        {
                            appendCurrent = false;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            state.columnNo = 3;
                        } else
                        if(ch == 60)
                        {
                            appendChars(state, state.nameBuffer, state.nameLength);
                            state.nameLength = 0;
                            appendCurrent = false;
                            reprocess = true;
                            restoreState(state);
                        } else
                        if(ch == 34 && state.mark == 5) {
                            appendCurrent = false;
                            reprocess = true;
                        	appendChar(state, state.nameBuffer[0]);
                            restoreState(state);
                        } else
                        {
                            appendCurrent = false;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            state.columnNo = 1;
                        }
                        break;
    
                    // A named reference ends at '<', at 256 chars, or at a character that is
                    // neither a name char nor ';' nor '"'. resolveEntity returns '?' when the name
                    // is not found, and then the collected text is copied out unchanged; otherwise
                    // the single resolved char is appended.
                    case 1: // '\001'
                        if(!StringUtil.isNameChar((char)ch) && ch != 59 && ch != 34 || state.nameLength >= 256 || ch == 60)
                        {
                            char resolved = resolveEntity(state, state.nameBuffer, 0, state.nameLength);
                            if(resolved == '?')
                            {
                                if(state.mark != 5);
                                appendChars(state, state.nameBuffer, state.nameLength);
                            } else
                            {
                                appendChar(state, resolved);
                            }
                            appendCurrent = false;
                            reprocess = true;
                            restoreState(state);
                            break;
                        }
                        // A '"' in text (mark 0) is kept as part of the name; only ';' or, inside
                        // a double-quoted value, '"' completes the reference.
                        if(ch != 59 && (ch != 34 || state.mark != 5))
                        {
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            appendCurrent = false;
                            break;
                        }
                        char resolvedChar = resolveEntity(state, state.nameBuffer, 0, state.nameLength);
                        appendCurrent = false;
                        // The quote is handled again so it still ends the attribute value, while
                        // ';' is added to nameBuffer only after the lookup, so an unknown '&name;'
                        // is copied back with its ';'.
                        if(ch == 34)
                            reprocess = true;
                        else
                            state.nameBuffer[state.nameLength++] = (char)ch;
                        if(resolvedChar == '?')
                        {
                            if(state.mark != 5);
                            appendChars(state, state.nameBuffer, state.nameLength);
                        } else
                        {
                            appendChar(state, resolvedChar);
                        }
                        restoreState(state);
                        break;
    
                    // After '&#', 'x' or 'X' selects base 16 and a decimal digit selects base 10
                    // and starts code; anything else copies '&#' out as text and handles the
                    // character again.
                    case 3: // '\003'
                        code = 0;
                        if(ch == 120 || ch == 88)
                        {
                            appendCurrent = false;
                            radix = 16;
                            state.columnNo = 5;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                        } else
                        if(isDigitOfRadix(ch, 10))
                        {
                            appendCurrent = false;
                            radix = 10;
                            code = Character.digit((char)ch, 10);
                            state.columnNo = 4;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                        } else
                        {
                            appendChars(state, state.nameBuffer, state.nameLength);
                            appendCurrent = false;
                            reprocess = true;
                            restoreState(state);
                        }
                        break;
    
                    // Sub-state 5 expects the first hex digit; without one, as in '&#x;', code is
                    // still 0 and a char of value 0 is appended. A ';' is consumed, any other
                    // ending character is handled again.
                    case 5: // '\005'
                        if(ch != 59 && ch > 32 && isDigitOfRadix(ch, radix))
                        {
                            appendCurrent = false;
                            state.columnNo = 4;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            // code accumulates the digits: "&#x41;" gives 4 * 16 + 1 = 65.
                            code = code * radix + Character.digit((char)ch, radix);
                        } else
                        {
                            appendCurrent = false;
                            if(ch != 59)
                                reprocess = true;
                            restoreState(state);
                            // 149 becomes 183 as in plain text, and values of 65535 or more are
                            // replaced by '?'.
                            if(code == 149)
                                code = 183;
                            appendChar(state, code >= 65535 ? '?' : (char)code);
                        }
                        break;
    
                    case 4: // '\004'
                        // For example, "&#65;" ends here with code 6 * 10 + 5 = 65, and the ';' is
                        // consumed.
                        if(ch == 59 && state.nameLength < 256)
                        {
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            appendCurrent = false;
                            restoreState(state);
                            if(code == 149)
                                code = 183;
                        	appendChar(state, code >= 65535 ? '?' : (char)code);
                        } else
                        if(ch <= 32 || !isDigitOfRadix(ch, radix) || state.nameLength >= 256)
                        {
                            // Reached on whitespace, a non-digit, or a reference that grew to 256
                            // chars. Below that limit the character is handled again in the
                            // restored state; at the limit it is instead appended as plain text
                            // after the decoded char.
                            if(state.nameLength < 256)
                            {
                                appendCurrent = false;
                                reprocess = true;
                            }
                            restoreState(state);
                            if(code == 149)
                                code = 183;
                            appendChar(state, code >= 65535 ? '?' : (char)code);
                        } else
                        {
                            // Further digits accumulate in the base chosen in sub-state 3.
                            appendCurrent = false;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            code = code * radix + Character.digit((char)ch, radix);
                        }
                        break;
                    }
                    break;
    
                case 7: // '\007'
                    // State 7 keeps the element's content in the buffer until an end tag whose
                    // name looks up to the same id as startPos.
                    switch(state.columnNo) {
                    default:
                        break;
    
                    // After a held '<': '/' may begin the end tag, so the name is collected apart
                    // from the buffer; '!' keeps '<!' as content and passes through state 3 with
                    // mark 7; anything else puts the '<' back before the character.
                    case 1: // '\001'
                        if(ch == 47)
                        {
                            appendCurrent = false;
                            state.nameLength = 0;
                            state.columnNo = 2;
                        } else
                        if(ch == 33)
                        {
                            appendChar(state, '<');
                            appendCurrent = true;
                            switchState(state, 7);
                        } else
                        {
                            appendCurrent = true;
                            appendChar(state, '<');
                            state.columnNo = 0;
                        }
                        break;
    
                    // '<' is held back instead of appended until the next character shows whether
                    // an end tag follows.
                    case 0: // '\0'
                        appendCurrent = true;
                        if(ch == 60)
                        {
                            state.columnNo = 1;
                            appendCurrent = false;
                        }
                        break;
    
                    // The end-tag name ends at whitespace, '>', '/' or 255 chars. A name with
                    // another id does not end this element, so '</' and the name go back into the
                    // content, followed by the terminating character at the bottom of the loop.
                    case 2: // '\002'
                        if(ch < 33 || ch == 62 || ch == 47 || state.nameLength == 255)
                        {
                            if(lookupTagId(state) == state.startPos)
                            {
                                state.columnNo = 3;
                                appendCurrent = false;
                                if(ch == 62)
                                    reprocess = true;
                                break;
                            } else
                            {
                                appendChar(state, '<');
                                appendChar(state, '/');
                                appendChars(state, state.nameBuffer, state.nameLength);
                                appendCurrent = true;
                                state.columnNo = 0;
                            }
                            break;
                        } else
                        {
                            appendCurrent = false;
                            state.nameBuffer[state.nameLength++] = (char)ch;
                            break;
                        }
    
                    // On the '>' of the matching end tag, the end of the element at startPos is
                    // reported and resetTextState starts a new text run with the buffer emptied.
                    case 3: // '\003'
                        if(ch == 62)
                        {
                            int len = state.attributes.length;
                            if(len > 8192)
                                len = 8192;
                            new String(state.attributes.chars,0, len);
                            endElement(state, state.startPos);
                            resetTextState(state);
                        }
                        appendCurrent = false;
                        break;
                    }
                    break;
    
                default:
                }
                // Characters past 8192 in the buffer are dropped here, apart from the array bound
                // that appendChar checks.
                if(!reprocess && appendCurrent && state.attributes.length < 8192) {
                    appendChar(state, (char)ch);
                }
                appendCurrent = true;
                // When reprocess is set, the same character goes through the switch again in its
                // new state instead of a new one being read; the flag is cleared for that pass.
                if(!reprocess)
                {
                    if(state.tokenizer.hidden)
                    {
                        int b = state.readByte();
                        if(b == -1)
                            ch = -1;
                        else
                        {
                            ch = (char)b;
                            state.depth++;
                        }
                    } else
                        ch = readChar(state);
                }
                else
                	reprocess = false;

            }
        } finally {

            // The end-of-input flush runs only after a normal end, not after a listener failure or
            // abort, and only in state 0, so a partial tag, a reference still being read, or raw
            // content is not sent.
            if(state.listener != null && !state.inTag && !aborted)
            {
                if(state.lineNo == 0 && state.attributes.length != 0) {
                    try
                    {
                        state.listener.characters(state.tokenizer.index, state.attributes.chars,0, state.attributes.length, true, state.whitespacePending);
                    }
                    catch(Exception exception4)
                    {
                        closeSilently(state, exception4, 6);
                    }
                }
            }
            // finishNode is called outside any catch, so an exception from it reaches the caller.
            if(state.listener != null)
                state.listener.finishNode(state.tokenizer);
        }
    }

    /**
     * Closes the value of the last recorded attribute when its name was recognized (endPos above
     * 0) as the span from its valueStart to the current buffer end, then returns to state 4 for
     * the next name. For example valueStart 11 with 14 chars buffered gives valueLength 3.
     */
    private static void endAttributeValue(StreamParser state)
    {
        if(state.endPos > 0)
        {
            int i = state.attributes.count - 1;
            state.attributes.valueLength[i] = state.attributes.length - state.attributes.valueStart[i];
        }
        state.lineNo = 4;
        state.columnNo = 0;
    }

    /**
     * Writes ' ' after the name before the lookup, so nameBuffer needs one slot past nameLength;
     * tag-name callers stop at 255 chars. Callers treat -1 as an unknown name.
     */
    public final static int lookupTagId(StreamParser state)
    {
    	state.nameBuffer[state.nameLength] = ' ';
    	int x;
        return x = state.tagTable.tagId(state.nameBuffer, 0, state.nameLength);
    }

    /**
     * True only when index count fits all three parallel arrays, so ids, valueStart and
     * valueLength can all be written there; attributes beyond that are parsed but not recorded.
     */
    private static boolean hasAttributeRoom(StreamParser state)
    {
        int count = state.attributes.count;
        return count < state.attributes.ids.length
            && count < state.attributes.valueStart.length
            && count < state.attributes.valueLength.length;
    }

    /**
     * Adds one char to the shared buffer; a char that does not fit the array is dropped.
     */
    public final static void appendChar(StreamParser state, char c)
    {
    	if(state.attributes.length < state.attributes.chars.length)
    		state.attributes.chars[state.attributes.length++] = c;
    }

    /**
     * Copies the first count chars, stopping early at the end of the source or when the buffer is
     * full; anything over is dropped.
     */
    public final static void appendChars(StreamParser state, char chars[], int count)
    {
        try
        {
            for(int j = 0; j < count && j < chars.length && state.attributes.length < state.attributes.chars.length; j++)
                state.attributes.chars[state.attributes.length++] = chars[j];

        }
        catch(Exception exception) { }
    }

    /**
     * Only bases 10 and 16 are recognized; letters are lowercased, so 'A' to 'F' count as hex
     * digits, and any other radix, such as the -1 that parse starts with, matches nothing.
     */
    public final static boolean isDigitOfRadix(int ch, int radix)
    {
        char c = Character.toLowerCase((char)ch);
        if((radix == 10 || radix == 16) && c >= '0' && c <= '9')
            return true;
        return radix == 16 && c >= 'a' && c <= 'f';
    }

    /**
     * Strips a leading '&', a trailing ';' and, inside a double-quoted value (mark 5), a trailing
     * '"' before tagTable maps the name to its char. Returns '?' for empty or null input or a
     * negative offset, which callers treat as unresolved.
     */
    public final static char resolveEntity(StreamParser state, char chars[], int offset, int length)
    {
        if(length <= 0 || chars == null || offset < 0)
            return '?';
        // For example, "&amp;" passes the three chars "amp" to entityChar.
        if(chars[offset] == '&')
        {
            offset++;
            length--;
        }
        if(chars[(offset + length) - 1] == ';')
            length--;
        if(state.mark == 5 && chars[(offset + length) - 1] == '"')
            length--;
        char c;
        return c = state.tagTable.entityChar(chars, offset, length);
    }

    /**
     * Resumes text at sub-state 1 with the buffer emptied, so following whitespace is kept as
     * text; used when a '<' proves literal and after a comment.
     */
    public final static void resetTagStart(StreamParser state)
    {
        state.mark = -1;
        state.lineNo = 0;
        state.columnNo = 1;
        state.nameLength = 0;
        state.attributes.length = 0;
    }

    /**
     * Returns to sub-state 0, the start of a text run, where leading whitespace only sets
     * whitespacePending; used after a tag's '>' and after a raw element ends.
     */
    public final static void resetTextState(StreamParser state)
    {
        state.mark = -1;
        state.lineNo = 0;
        state.columnNo = 0;
        state.nameLength = 0;
        state.attributes.length = 0;
    }

    /**
     * Records the current main state in mark, which callers only do from states 0 and 5, and
     * enters state 6; restoreState reads mark to return.
     */
    public final static void saveStateForEntity(StreamParser state)
    {
        state.mark = state.lineNo;
        state.lineNo = 6;
        state.columnNo = 0;
    }
    
    /**
     * From a reference in text it returns to sub-state 1 even if the run had not begun, since the
     * reference produced content; from a double-quoted value it returns to state 5 sub-state 3.
     * mark is cleared either way.
     */
    public final static void restoreState(StreamParser state)
    {
    	if(state.mark == 0) {
    		state.lineNo = 0;
    		state.columnNo = 1;
    	} else if(state.mark == 5) {
    		state.lineNo = 5;
    		state.columnNo = 3;
    	}
        state.mark = -1;
    }

    /**
     * Enters state 3 at sub-state 0, right after '<!'; tagfound becomes mark and decides in
     * finishTag where parsing resumes.
     */
    public final static void switchState(StreamParser state, int tagfound)
    {
        setState(state, 0, tagfound);
    }

    /**
     * finishstate is the sub-state state 3 starts in, and tagfound goes into mark: 0 resumes text,
     * 7 resumes raw content.
     */
    public final static void setState(StreamParser state, int finishstate, int tagfound)
    {
        state.mark = tagfound;
        state.lineNo = 3;
        state.columnNo = finishstate;
    }

    /**
     * Called on the '>' that ends a comment or declaration: mark 7 returns to raw content at
     * sub-state 0, any other mark to the middle of a text run with an empty buffer.
     */
    public final static void finishTag(StreamParser state)
    {
    	if(state.mark == 7) {
    		state.lineNo = 7;
    		state.columnNo = 0;
    	} else
    		resetTagStart(state);
        state.mark = -1;
    }

    /**
     * Only ASCII letters can open a tag name; any other character after '<' makes the '<' literal.
     */
    public final static boolean isAsciiLetter(char c)
    {
        if(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
            return true;
        return false;
    }

    /**
     * Closes the input, ignoring any failure, and sets inTag in every case; the parse loop tests
     * inTag to stop after a listener exception.
     */
    public final static void closeSilently(StreamParser state, Exception exception, int code)
    {
        try
        {
            state.input.close();
        }
        catch(Exception exception1) {
        } finally {
        	state.inTag = true;
        }
    }
    
    /**
     * Serves chars from textBuffer, refilling it through CharReader.read2 once bufferSize, the
     * read position, reaches bufferLength, the count of chars held; the cast requires input to be
     * a CharReader. Returns -1 at end of input.
     */
    public final static int readChar(StreamParser state) throws IOException
    {
        if(state.bufferSize >= state.bufferLength)
        {
            // Both counters are zeroed before the read, so after end of input they stay equal and
            // the next call tries to read again.
            state.bufferSize = 0;
            state.bufferLength = 0;
            int i;
            if((i = ((CharReader) state.input).read2(state.textBuffer, 0, state.textBuffer.length)) == -1)
                return i;
            state.bufferLength = i;
        }
        char c = state.textBuffer[state.bufferSize++];
        state.depth++;
        // input is cut off after this many characters
        if(state.depth > 262144)
            return -1;
        return c;
    }

}

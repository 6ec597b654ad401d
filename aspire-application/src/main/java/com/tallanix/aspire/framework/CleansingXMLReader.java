package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.XMLUtilities;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Reader filter that drops characters illegal in XML and decodes numeric character references.
 * References that denote illegal characters become the replacement character.
 */
public class CleansingXMLReader extends Reader {
    
    PushbackReader pbReader;

    Reader in;
    char replacementChar = ' ';
    
    protected CleansingXMLReader() {
    }
    
    public CleansingXMLReader(Reader in) {
        this.in = in;
        // The pushback capacity of 20 covers the longest lookahead readCharacterEntity can unread.
        this.pbReader = new PushbackReader(in, 20);
    }
    
    public void setReplacementChar(char c) {
        replacementChar = c;
    }

    @Override
    public void close() throws IOException {
        pbReader.close();
        in.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
         
        // A zero-length request returns 0 at once. The loop below retries while zero characters
        // remain, so it would never end.
        if ( len == 0 ) return 0; // not really well supported by this filter

        int skipChars = 0;
        int inputLen = 0;

        // Reads again when every character in a chunk was dropped. A nonzero request therefore
        // never returns 0, and -1 comes only at end of stream.
        while ( inputLen == 0 ) {

            inputLen = pbReader.read(cbuf, off, len);
            if ( inputLen < 0 ) return -1; // break-out of the whole process

            skipChars = 0; // reset skip count
            // Compacts in place. skipChars counts the characters removed so far, and each kept
            // character moves left by that amount.
            for ( int i=0; i<inputLen; i++ ) {

                char c = cbuf[off+i];
                if ( c == '&' ) {

                    int numCharsProcessed = readCharacterEntity(cbuf,off,i,inputLen,pbReader);
                    if ( numCharsProcessed >= 0 ) {

                        // With replacement char 0, a rejected entity is removed entirely instead
                        // of replaced.
                        if ( cbuf[off+i] == 0 ) { // will want to skip to the next character
                            skipChars += numCharsProcessed;
                            i += numCharsProcessed-1;
                        } else {
                            // The decoded character takes the entity's place. For example, "&#65;"
                            // (5 characters) becomes "A", removing 4.
                            cbuf[off+i-skipChars] = cbuf[off+i];
                            skipChars += numCharsProcessed - 1;
                            i += numCharsProcessed-1;
                        }

                        continue; // skip to the next character
                    }
                }

                // Decoded entities were handled above, so this check applies only to raw
                // characters.
                if ( XMLUtilities.isIllegalXMLChar((int)c) ) {
                    skipChars++;
                    continue; // skip to the next character
                } else {
                    cbuf[off+i-skipChars] = c;
                }
            }

            /*
             * If the result from the read is just a bunch of illegal
             * characters, then we should keep going, not return zero. 
             */
            inputLen -= skipChars;
        }        

        //
        // Return the actual length after removing any illegal characters.
        //

        return inputLen;
    }
    
    char[] pushbackChars = new char[20];

    protected int readCharacterEntity(char [] cbuf, int off, int i, int len, PushbackReader pbReader) throws IOException {
        /*
         * Main regular expression processed is:
         * 
         *      &#(?:\d+|x[0-9a-fA-F]+);
         * 
         * The assumption is made that this was called starting
         * on the "&" character.
         */
        int pushbackNum = 0;
        boolean isHex = false;
        boolean ignoreRemainder = false;
        int outputChar = 0;
        // Looks at most 19 characters past the '&'. Anything longer is left unchanged.
        for ( int cIndex=1; cIndex<20; cIndex++ ) {            
            
            // Get the next character, from the buffer if available,
            // otherwise from the push-back reader.

            int c;
            
            // Past the buffer end, the reference continues in the stream. Those characters are
            // recorded so that a failed match can unread them.
            if ( i+cIndex >= len ) {
                
                c = pbReader.read();
                
                if ( c < 0 ) break;

                // Remember what was read from the reader so we can push
                // it back when we're done!
                
                pushbackChars[pushbackNum++] = (char)c;

            } else {
                c = cbuf[off+i+cIndex];
            }

            if ( cIndex == 1 ) {
                if ( c != '#' ) break; // not a match to the regular expression
            } else if ( cIndex == 2 && c == 'x' ) {
                isHex = true;
            } else {

                if ( c == ';' ) {

                    // A reference with trailing letters, or whose value is illegal in XML, becomes
                    // replacementChar.
                    if ( ignoreRemainder || XMLUtilities.isIllegalXMLChar(outputChar) ) {
                        
                        cbuf[off+i] = replacementChar; // just skip over these problem entities
                        
                    } else {
                                                
                        /*
                         * We want to keep entities other than &#38;, &#60;, and &#62;
                         */
                        
                        if (    outputChar == '&'
                             || outputChar == '<'
                             || outputChar == '>'  ) {

                            /*
                             * These entities are left as they are, so
                             * they stay escaped.
                             */
                            break;
                        }
                        
                        cbuf[off+i] = (char)outputChar;
                    }
                    
                    // Counts only characters inside cbuf. "&#65;" wholly in the buffer gives 5;
                    // characters already read from the stream are consumed.
                    return cIndex+1-pushbackNum; // skip to this count (plus one for the ';')
                    
                } else {

                    if ( ignoreRemainder ) {

                        if ( !Character.isLetterOrDigit(c) ) break;

                    } else {

                        if ( isHex ) {

                            c = Character.toUpperCase(c);

                            if ( c >= '0' && c <= '9' ) {                                                   
                                // For example, hex "&#x41;" gives 4*16+1 = 65, which is "A".
                                outputChar = (outputChar << 4) + (c - '0');
                            } else if ( c >= 'A' && c <= 'F' ) {
                                outputChar = (outputChar << 4) + (c - 'A' + 10);
                            } else if ( Character.isLetterOrDigit(c) ) {
                                // A non-digit letter, as in "&#12z;", stops decoding. The
                                // reference is then replaced if only letters and digits follow up
                                // to ';'.
                                ignoreRemainder = true;
                                continue;
                            } else {
                                break; // not a valid character
                            }

                            // Values above 65535 do not fit a char, so the reference is left
                            // untouched.
                            if ( outputChar > 65535 ) break; // number is too big to be valid

                        } else {

                            if ( c >= '0' && c <= '9' ) {                                    
                                outputChar = (outputChar*10) + (c - '0'); 
                                if ( outputChar > 65535 ) break; // number is too big to be valid
                            } else if ( Character.isLetterOrDigit(c) ) {
                                ignoreRemainder = true;
                                continue;
                            } else {
                                break; // not a valid character
                            }
                        }
                    }                                            
                } 
            }
        }

        // We're leaving the processing without finding a match. Push-back all the
        // characters we read.

        pbReader.unread( pushbackChars, 0, pushbackNum );

       // On -1 the caller treats the '&' as an ordinary character.
       return -1; // not a match!
    }
    
    boolean isHexDigit(int c) {
        return (   Character.isDigit(c) 
                || (c >= 'a' && c <= 'f' )
                || (c >= 'A' && c <= 'F' ) );
    }
}

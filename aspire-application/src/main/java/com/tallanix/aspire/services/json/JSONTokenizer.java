package com.tallanix.aspire.services.json;

import com.tallanix.aspire.services.AspireException;

import java.io.IOException;
import java.io.Reader;

/**
 * Pull tokenizer over a Reader. Call next(), then read getEvent() and getToken(). One character of
 * lookahead is always held in currentChar, so each token stops on the first character after itself
 * and leaves it for the following call.
 */
public class JSONTokenizer
{
	/**
	 * The JSONEvent
	 */
	public static enum JSONEvent { START_OBJECT, END_OBJECT, START_ARRAY, 
		END_ARRAY, VALUE_TRUE, VALUE_FALSE, 
		VALUE_NULL, VALUE_STRING, VALUE_NUMBER_INT, 
		VALUE_NUMBER_LONG, VALUE_NUMBER_FLOAT, 
		VALUE_NUMBER_DOUBLE, COLON, COMMA };
	
	// current string value
	private StringBuffer token = new StringBuffer();
	
	// the reader
	private Reader source = null;
	
	// the current char value
	private char currentChar = 0;
	
	// done reading
	private boolean done = false;
	
	// the current event
	private JSONEvent event = null;
	
	/**
	 * JSONTokenizer constructor
	 * @param reader - Reader 
	 */
	public JSONTokenizer(Reader reader) throws AspireException
	{
		try
		{
			this.source = reader;
			currentChar = (char)source.read();
		}
		catch (IOException e)
		{
			throw new AspireException("aspire.services.impl.JSONReader.cannot-read-source", e, "Cannot read from reader");
		}
	}
	
	/**
	 * Text of the last token. It is cleared at the start of every next() call. Strings come
	 * without their surrounding quotes.
	 */
	public String getToken()
	{
		return token.toString();
	}
	
	public JSONEvent getEvent()
	{
		return event;
	}
	
	/**
	 * Get the next JSONEvent 
	 * @return boolean - true if successful, false otherwise
	 */
	public boolean next() throws AspireException
	{
		try
		{
			//Clear out the previous token
			token.setLength(0);
			
			// we are done so just return false
			if(done) 
				return false;
			
			// remove any whitespace
			while (currentChar>=0 && Character.isWhitespace(currentChar))
			{
				currentChar = (char)source.read();
			}
			
			//If we have a valid character, then continue
			if (currentChar>=0)
			{
				//If the current char is a number or -
				if (Character.isDigit(currentChar) || currentChar == '-')
				{
					if (currentChar == '-')
					{
						token.append(currentChar);
						currentChar = (char)source.read();
						// A lone '-' or "-.5" is rejected here, so the digit loop below always
						// runs at least once and event is never null at the fraction check.
						if(!Character.isDigit(currentChar))
							throw new AspireException("aspire.services.impl.JSONReader.invalid-number-value", "Invalid number: " + currentChar);
					}
					
					while(Character.isDigit(currentChar))
					{
						token.append(currentChar);
						event = JSONEvent.VALUE_NUMBER_INT;
                        currentChar = (char)source.read();
					}
					
					// Only the integer part is parsed. "3000000000" becomes VALUE_NUMBER_LONG and
					// "42" stays VALUE_NUMBER_INT. Digits beyond the long range make parseLong
					// throw NumberFormatException, which is not wrapped in AspireException.
					long numberVal = Long.parseLong(token.toString());
					if (numberVal > Integer.MAX_VALUE || numberVal < Integer.MIN_VALUE)
					{
						event = JSONEvent.VALUE_NUMBER_LONG;
					}
					
					
					if (currentChar == '.')
					{
						//Append the dot
						token.append(currentChar);
						
						//Get the next number
						currentChar = (char)source.read();
						if(!Character.isDigit(currentChar))
							throw new AspireException("aspire.services.impl.JSONReader.invalid-frac-number-value", "Invalid number: " + currentChar);
						 
						// we have a FRAC expression
						if (event.equals(JSONEvent.VALUE_NUMBER_INT))
						{
							event = JSONEvent.VALUE_NUMBER_FLOAT;
						}
						else
						{
							event = JSONEvent.VALUE_NUMBER_DOUBLE;
						}
						
						while(Character.isDigit(currentChar))
						{
							token.append(currentChar);
							currentChar = (char)source.read();
						}
						 
					}
					
					//We have an exponent
					if (currentChar == 'e' || currentChar == 'E')
					{
						if (event.equals(JSONEvent.VALUE_NUMBER_INT))
							event = JSONEvent.VALUE_NUMBER_FLOAT;
						else if (event.equals(JSONEvent.VALUE_NUMBER_LONG))
							event = JSONEvent.VALUE_NUMBER_DOUBLE;
						token.append(currentChar);
						currentChar = (char)source.read();

						//See if we have a signed entry
						if (currentChar == '+' | currentChar == '-')
						{
							token.append(currentChar);
							currentChar = (char)source.read();
						}
						
						//If we don't have a digit get out of here
						if(!Character.isDigit(currentChar))
								throw new AspireException("aspire.services.impl.JSONReader.invalid-exp-number-value", "Invalid number: " + currentChar);
					
						//Continue on while we have a digit
						while (Character.isDigit(currentChar))
						{
							token.append(currentChar);
							currentChar = (char)source.read();
						}
					}
										
                    // The terminator is left in currentChar rather than consumed, so the next call
                    // returns it as its own token. This means a number standing alone as the whole
                    // input is rejected.
                    skipWhiteSpace();

					//Make sure the number is followed by a closing brace, bracket or comma
					if (!(currentChar == '}' || currentChar == ',' || currentChar == ']'))
					{
						throw new AspireException("aspire.services.impl.JSONReader.invalid-exp-number-value", "Invalid number: " + currentChar);
					}
					else
					{
						return true;
					}
				}
				else
				{
					switch(currentChar)
					{
						case '{':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							event = JSONEvent.START_OBJECT;
							return true;
						}
						case '}':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							event = JSONEvent.END_OBJECT;
							return true;
						}
						case '[':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							event = JSONEvent.START_ARRAY;
							return true;
						}
						case ']':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							event = JSONEvent.END_ARRAY;
							return true;
						}
						case 't':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							
							//If we get a 'r'
							if (currentChar == 'r')
							{
								token.append(currentChar);
								currentChar = (char)source.read();
								
								//If we get a 'u'
								if (currentChar == 'u')
								{
									token.append(currentChar);
									currentChar = (char)source.read();
									
									//If we get an 'e'
									if (currentChar == 'e')
									{
										token.append(currentChar);
										currentChar = (char)source.read();
										
										//After any whitespace, is the next character a closing brace, bracket or comma?
										skipWhiteSpace();
										// The literal must be followed, after whitespace, by '}',
										// ']' or ','. So "truex" or a bare top-level true throws,
										// and the message shows the offending character.
										if (currentChar == '}' || currentChar == ',' || currentChar == ']')
										{
											event = JSONEvent.VALUE_TRUE;
											return true;
										}
									}
								}
							}							
							
							throw new AspireException("aspire.services.impl.JSONReader.invalid-boolean-value", "Invalid boolean: " + currentChar);
						}
						case 'f':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							
							//If we get an 'a'
							if (currentChar == 'a')
							{
								token.append(currentChar);
								currentChar = (char)source.read();
								
								//If we get an 'l'
								if (currentChar == 'l')
								{
									token.append(currentChar);
									currentChar = (char)source.read();
									
									//If we get an 's'
									if (currentChar == 's')
									{
										token.append(currentChar);
										currentChar = (char)source.read();
										
										//If we get an 'e'
										if (currentChar == 'e')
										{
											token.append(currentChar);
											currentChar = (char)source.read();
											
											//After any whitespace, is the next character a closing brace, bracket or comma?
											skipWhiteSpace();
											if (currentChar == '}' || currentChar == ',' || currentChar == ']')
											{
												event = JSONEvent.VALUE_FALSE;
												return true;
											}
										}
									}
								}
							}							
							
							throw new AspireException("aspire.services.impl.JSONReader.invalid-boolean-value", "Invalid boolean: " + currentChar);
						}
						case 'n':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							
							//If we get an 'u'
							if (currentChar == 'u')
							{
								token.append(currentChar);
								currentChar = (char)source.read();
								
								//If we get an 'l'
								if (currentChar == 'l')
								{
									token.append(currentChar);
									currentChar = (char)source.read();
									
									//If we get an 'l'
									if (currentChar == 'l')
									{
										token.append(currentChar);
										currentChar = (char)source.read();
										
										skipWhiteSpace();
										
										if (currentChar == '}' || currentChar == ',' || currentChar == ']')
										{
											event = JSONEvent.VALUE_NULL;
											return true;
										}
									}
								}
							}							
							
							throw new AspireException("aspire.services.impl.JSONReader.invalid-null-value", "Invalid null: " + currentChar);
						}
						case '"':
						{
							//Get the first character in the string
							currentChar = (char)source.read();
							
							//String ended properly
							while(currentChar != '"')
							{   
								// end of input reached before the closing quote
								if (currentChar == (char)-1)
								{
									throw new AspireException("aspire.services.impl.JSONReader.parser-error", "Unterminated string");
								}
								
								// need to escape quotes meaning \" is ok inside the string
								// newlines are not allowed in the string
	                            // or control characters (tab, carriage return, backspaces 
	                            // newlines, form feed)
								if (currentChar == '\n' || currentChar == '\t' || currentChar == '\r' || currentChar == '\b' || currentChar == '\f')
								{
									throw new AspireException("aspire.services.impl.JSONReader.parser-error", "Unescaped character: " + currentChar);
								}
								
								//This is an escape sequence
								if (currentChar == '\\')
								{
									//Get the next characters
									currentChar = (char)source.read();
									
									switch(currentChar)
									{
										case '"':
										{
											token.append('"');
											break;
										}
										case '\\':
										{
											token.append("\\");
											break;
										}
										case '/':
										{
											token.append("/");
											break;
										}
										case 'b':
										{
											token.append("\b");
											break;
										}
										case 'f':
										{
											token.append("\f");
											break;
										}
										case 'n':
										{
											token.append("\n");
											break;
										}
										case 'r':
										{
											token.append("\r");
											break;
										}
										case 't':
										{
											token.append("\t");
											break;
										}
										case 'u':
										{
											int code = 0;
											
											//Get the first character
											currentChar = (char)source.read();
											
											// No read happens after the fourth hex digit, because
											// the read after the escape switch moves past it.
											// Reading here as well would drop one character of the
											// string.
											for (int i=0;i<4;i++)
											{
												if(Character.digit(currentChar, 16) == -1)
													throw new AspireException("aspire.services.impl.JSONReader.invalid-hex-number", "Invalid hex number: " + currentChar);
												code = code * 16 + Character.digit(currentChar, 16);
												
												//Get the next character
												if (i<3)
													currentChar = (char)source.read();
											}
											token.append((char) code);
											
											break;
										}
										default:
										{
											throw new AspireException("aspire.services.impl.JSONReader.invalid-escape-char", "Invalid escape character: " + currentChar);
										}
									}
									
									//Get the next character
									currentChar = (char)source.read();
								}
								else
								{
									token.append(currentChar);
									currentChar = (char)source.read();
								}
							}
							
							
							//Get the next char from the stream and return true
							currentChar = (char)source.read();
							
							event = JSONEvent.VALUE_STRING;
							return true;
						}
						case ',':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							event = JSONEvent.COMMA;
							return true;
						}
						case ':':
						{
							token.append(currentChar);
							currentChar = (char)source.read();
							event = JSONEvent.COLON;
							return true;
						}
						default:
						{
							// An unrecognised character returns false without consuming it or
							// setting done. The previous event is kept, so calling again returns
							// false at the same spot.
							return false;
						}
					}
				}			
			}
		}
		catch (IOException e)
		{
			throw new AspireException("aspire.services.impl.JSONReader.io-exception", e, "IO Exception");
		}

		done = true;
		return true;
	}
	
	/**
	 * Leaves currentChar on the first non-whitespace character, or on end of input.
	 */
	void skipWhiteSpace() throws IOException
	{
		while (currentChar>=0 && Character.isWhitespace(currentChar))
		{
			currentChar = (char)source.read();
		}
	}
}

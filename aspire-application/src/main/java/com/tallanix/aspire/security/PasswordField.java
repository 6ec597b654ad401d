package com.tallanix.aspire.security;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

public class PasswordField
{

	/**
	 * Prompt for a password and read one line. With a console, the line is read without echo;
	 * otherwise it is read from the given stream.
	 * 
	 * @param in stream to read from when there is no console
	 * @param prompt text written before reading
	 * @return the characters of the line, without the line end; an empty array for an empty
	 *         line, null at end of input
	 * @throws IOException if the stream cannot be read
	 */
	public static char[] getPassword(InputStream in, String prompt) throws IOException
	{
		Console console = System.console();
		if(console != null)
		{
			char[] password = console.readPassword("%s", prompt);
			return password;
		}

		System.out.print(prompt);
		System.out.flush();

		// Read byte by byte, so nothing after the line end is taken from the stream. The bytes are
		// decoded as UTF-8, like the rest of the input of EncryptPassword.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while((b = in.read()) != -1 && b != '\n')
		{
			line.write(b);
		}
		if(b == -1 && line.size() == 0)
		{
			return null;
		}
		String password = line.toString("UTF-8");
		if(password.endsWith("\r"))
		{
			password = password.substring(0, password.length() - 1);
		}
		return password.toCharArray();
	}

}

/*
 * Command-line entry point that encrypts a password and stores it as a property in the settings
 * file. Optional arguments set, in order, the master file path, the settings file path and the
 * algorithm. The tool first prompts for the password through PasswordField, then reads a property
 * name line from standard input. It then calls AspireEncryptionManager.encryptString, which
 * encrypts the password with the master key and writes the "encrypted:" hex value under that
 * property name.
 */
package com.tallanix.aspire.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class EncryptPassword
{

	/**
	 * @param args
	 */
	public static void main(String[] args)
	{
		String settingsFilePath = null;
		String masterFilePath = null;
		String cipherAlgorithm = null;
		String password = null;
		String propertyName = null;
		
		if(args.length>0)
		{
			if(args[0].equals("-help"))
			{
				System.out.printf("COPYRIGHT SEARCH TECHNOLOGIES 2011\n\n");
				System.out.printf("Encrypt Password utility: Uses the master password to encrypt and store the " +
						"given password. It is stored in the settings.xml file, as a property. \n\n");
				System.out.printf("USAGE\n");
				System.out.printf("%s/bin/aspire-tool.sh com.tallanix.aspire.security.EncryptPassword " +
						"[masterFilePath] [settingsFilePath] [encryptionAlgorithm]\n", "$ASPIRE_HOME");
				return;
			}
			// The positions are fixed, so the settings path can only be given together with a
			// master path.
			masterFilePath = args[0];
		}
		if(args.length>1)
		{
			settingsFilePath = args[1];
		}
		if(args.length>2)
		{
			cipherAlgorithm = args[2];
			// Unlike in CreateMaster, the value is passed on unchanged. The manager reads its
			// algorithm only in createMasterFile, so it has no effect on encryption here.
			if(!cipherAlgorithm.equals("AES"))
			{
				System.err.printf("'AES' is the only supported algorithm at the moment. Ignoring the one provided.\n");
			}
		}
		
		try
		{
			// The reader decodes standard input as UTF-8 and is used only for the property name
			// line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			
            String input = "";
            // Because input starts empty, the loop runs at least once; an empty entry repeats the
            // prompt, and a null result from PasswordField ends the tool.
            while(input == null || input.isEmpty()) // keep asking until a non-empty password is entered
            {
                char[] entered = PasswordField.getPassword(System.in, "Enter password: ");
                if(entered == null) // end of input reached, nothing more can be read
                {
                    System.err.printf("Encrypt password failed. Reason: 'No password entered.'.\n");
                    return;
                }
                input = new String(entered);
            }
            password = input;
            // Resetting input to empty makes the property name loop run.
            input = "";
            while(input == null || input.isEmpty()) // keep asking until a non-empty property name is entered
            {
                System.out.printf("Enter property name: ");
            	input = reader.readLine();
            	if(input == null) // end of input reached, nothing more can be read
            	{
            		System.err.printf("Encrypt password failed. Reason: 'No property name entered.'.\n");
            		return;
            	}
            }
            propertyName = input;            
					
			// Null paths resolve to the defaults under the home directory, so the home property is
			// needed unless both paths are given.
			AspireEncryptionManager aem = new AspireEncryptionManager(masterFilePath, settingsFilePath, cipherAlgorithm);
			// Since propertyName is never null here, encryptString writes the value to the
			// settings file; the returned string is not used.
			aem.encryptString(password, propertyName);
			System.out.println("Password encrypted and stored in settings.xml file.");

			return;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing home property or an unreadable master file, is
			// printed rather than rethrown.
			e.printStackTrace();
			System.err.printf("Encrypt password failed. Reason: '%s'.\n", e.getMessage());
		}

	}

}

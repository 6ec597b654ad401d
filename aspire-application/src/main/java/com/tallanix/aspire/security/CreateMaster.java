/*
 * Command-line entry point that creates the master file. An optional first argument sets the
 * master file path, and an optional second names the algorithm; any algorithm other than AES is
 * dropped with a warning. The arguments go to AspireEncryptionManager, whose createMasterFile
 * generates and stores the key, and any exception is printed instead of being rethrown.
 */
package com.tallanix.aspire.security;

public class CreateMaster
{

	/**
	 * @param args
	 */
	public static void main(String[] args)
	{
		String path = null;
		String cipherAlgorithm = null;
		
		if(args.length>0)
		{
			if(args[0].equals("-help"))
			{
				System.out.printf("COPYRIGHT SEARCH TECHNOLOGIES 2011\n\n");
				System.out.printf("Create Master utility: Creates a master password file used to " +
						"handle encryption/decryption of passwords along the system. Note that only " +
						"the Aspire user should have access to this file.\n\n");
				System.out.printf("USAGE\n");
				System.out.printf("%s/bin/aspire-tool.sh com.tallanix.aspire.security.CreateMaster " +
						"[path] [encryptionAlgorithm]\n", "$ASPIRE_HOME");
				return;
			}
			
			// Unless it is -help, the first argument is the master file path.
			path = args[0];
		}
		if(args.length>1)
		{
			cipherAlgorithm = args[1];
			if(!cipherAlgorithm.equals("AES"))
			{
				System.err.printf("'AES' is the only supported algorithm at the moment. Ignoring the one provided.\n");
				// Setting the algorithm back to null makes createMasterFile fall back to its
				// default, AES.
				cipherAlgorithm = null;
			}
		} 
		
		
		try 
		{
			// The settings path is always null here, so the home property must be set even when a
			// path argument is given.
			AspireEncryptionManager aem = new AspireEncryptionManager(path, cipherAlgorithm);
			aem.createMasterFile();			
			System.out.println("Master Password Saved in config/passwords/master.pswd." +
					" \nMake sure that only authorized users (including the user which runs the Aspire server) have " +
					"read access to this file.");
		} 
		catch (Exception e)
		{
			// Failures are only printed; main returns normally either way.
			e.printStackTrace();
			System.err.printf("Create Master file failed. Reason: '%s'.\n", e.getMessage());
		}
	}

}

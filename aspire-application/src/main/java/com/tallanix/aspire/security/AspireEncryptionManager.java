/*
 * Keeps a master AES key in a file, encrypted with a built-in key, and uses it to encrypt and
 * decrypt configuration strings. createMasterFile generates a fresh key, wraps it with the
 * built-in key and overwrites the master file. encryptString and decryptString call
 * getMasterPassword on every call, which unwraps the key from the file or from a built-in default,
 * then run AESCipher with it. Encrypted values take the form "encrypted:" plus hex and can also be
 * written into the settings file. File paths come from the constructor arguments, or default to
 * locations under the home directory named by a system property.
 */
package com.tallanix.aspire.security;

import com.tallanix.aspire.framework.utilities.SecurityUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AspireEncryptionManager
{

	/**
	 * The built-in key only wraps and unwraps the master key. createMasterFile and
	 * getMasterPassword must use the same value, or existing master files stop decrypting.
	 */
	private static final byte[] ASPIRE_KEY = {0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0};
	
	/**
	 * getMasterPassword decrypts this instead of file contents when no master file exists.
	 */
	private static final byte[] DEFAULT_MASTER = {0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0};
	
	private static final String DEFAULT_CIPHER_ALGORITHM = "AES";
	
	//Size of the buffer used to read the encrypted master password
	private static final int MAX_KEY_SIZE = 512;
	
	/**
	 * Relative to the home directory read by getFilePathToUse, which appends it after trimming a
	 * trailing separator.
	 */
	public static final String defaultMasterPasswordFilePath = "/config/passwords/master.pswd";
	public static final String defaultSettingsFilePath = "/config/settings.xml";
	
	/**
	 * Every constructor replaces this initial value with the result of getFilePathToUse.
	 */
	public String masterFilePath = "./config/passwords/master.pswd";
	String settingsFilePath = null;
	/**
	 * Only createMasterFile reads this, for KeyGenerator, and it sets AES when the value is null.
	 */
	String algorithm = null;
	
	public AspireEncryptionManager() throws AspireException
	{
		this(null, null, null);
	}
	
	public AspireEncryptionManager(String masterFilePath, String settingsFilePath, String algorithm) throws AspireException
	{
		// The master path is resolved first, so a missing home property is reported with the name
		// "master".
		this.masterFilePath = getFilePathToUse(masterFilePath, defaultMasterPasswordFilePath, "master");
		this.settingsFilePath = getFilePathToUse(settingsFilePath, defaultSettingsFilePath, "settings");
		this.algorithm = algorithm;
	}
	
	public AspireEncryptionManager(String masterFilePath, String algorithm) throws AspireException
	{
		// Passing null for the settings path means it is resolved from the home property, so this
		// constructor also throws when that property is unset.
		this(masterFilePath, null, algorithm);
		
	}
	
	public void createMasterFile() throws IOException, AspireException
	{
		File masterFile = new File(masterFilePath);
		// A bare file name such as "master.pswd" has no parent; mkdirs is then skipped and the
		// file is created in the working directory.
		File masterFileDirectory = masterFile.getParentFile();
		if(masterFileDirectory != null)
			masterFileDirectory.mkdirs();
		FileOutputStream fos = null;
		if(masterFile.exists())
		{
		}
		
		if(algorithm == null)
		{
			System.err.printf("No cipher algorithm specified. Using default %s.\n", DEFAULT_CIPHER_ALGORITHM);
			algorithm = DEFAULT_CIPHER_ALGORITHM;
		}
		
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
			SecretKey password = keyGen.generateKey();
			AESCipher cipher = new AESCipher(ASPIRE_KEY);
			// getEncoded gives the raw key bytes; only their encrypted form is written to disk.
			byte[] encryptedPassword = cipher.encrypt(password.getEncoded());
			// With append set to false, an existing master file is overwritten.
			fos = new FileOutputStream(masterFile, false);
			fos.write(encryptedPassword);
			fos.flush();
		} catch (NoSuchAlgorithmException e) {
			System.err.printf("Cipher algorithm %s is not supported on the system. Try one that is supported or "
					+ "contact support for further assistance.\n", algorithm);
			throw new AspireException("com.tallanix.aspire.application.security.SecurityManager.unsupported-algorithm", e,
					"Cipher algorithm %s is not supported on the system.", algorithm);
		}
		fos.close();	
	}
	
	public String encryptString(String string, String propertyName) throws AspireException
	{
		// The master key is read and unwrapped anew on every call, so a newly created master file
		// takes effect on the next call.
		byte[] master = getMasterPassword();
		
		AESCipher cipher = new AESCipher(master);
		byte[] encryptedString = cipher.encrypt(string);
		master = null; //Don't leave the masterpassword in memory longer than needed
		string = null; //same here, just to make sure its cleared
		// Each byte becomes two hex characters, so 16 ciphertext bytes give "encrypted:" plus 32
		// hex characters.
		String encrypted  = "encrypted:" + SecurityUtilities.byteArrayToHexString(encryptedString);
		if(propertyName != null)
		{
			// The settings file is written only when a property name is given; the one-argument
			// overload never writes it.
			Utilities.addPropertyToSettingsFile(settingsFilePath, propertyName, encrypted);
		}
		return encrypted;
	}
	
	public String encryptString(String string) throws AspireException
	{
		return encryptString(string, null);
	}

	public String decryptStringWithPrefix(String string) throws AspireException 
	{
		//strip everything up to and including the first colon
		int indexOfColon = string.indexOf(':');
		// indexOf returns -1 when there is no colon, so substring(0) keeps the whole string. For
		// example, "encrypted:0a1b" becomes "0a1b".
		string = string.substring(indexOfColon + 1);
		return decryptString(string);
	}
	
	public String decryptString(String string) throws AspireException
	{

		byte[] master = getMasterPassword();
			
		AESCipher cipher = new AESCipher(master);
		// Reverses encryptString without its prefix: hex to bytes, decrypt with the master key,
		// then decode as UTF-8.
		return cipher.decryptAsString(SecurityUtilities.hexStringToByteArray(string));

	}

	private byte[] getMasterPassword() throws AspireException
	{
		//Get the master password from the master file, or the default one if the file doesn't exist
		File masterFile = new File(masterFilePath);
		
		byte[] encryptedMaster = null;
		int len = 0;

		// When there is no master file, the default encrypted master goes through the same unwrap
		// step below.
		if(!masterFile.exists())
		{		
			encryptedMaster = DEFAULT_MASTER;
			len = encryptedMaster.length;
		}
		else
		{
			try
			{
				FileInputStream fis = new FileInputStream(masterFile);
				
				// The file is read in a single call; len keeps the count of bytes actually filled,
				// so only those are passed to the cipher.
				encryptedMaster = new byte[MAX_KEY_SIZE]; //Might not be that long, but no need to calculate
				int readBytes = fis.read(encryptedMaster);
				// An empty file makes read return -1, which is reported as a corrupt master file.
				if(readBytes <= 0)
				{
					fis.close();
					throw new AspireException("com.tallanix.aspire.application.security.SecurityManager.corrup-master-file", 
							"Master file is corrupt. Use Create Master utility to create a new one.");
				}
				
				len = readBytes;
				
				fis.close();
			}
			catch(IOException e)
			{
				throw new AspireException("com.tallanix.aspire.application.security.SecurityManager.cannot-read-master-file", e, 
						"Failed to read master file.");
			}
		}
		AESCipher cipher = new AESCipher(ASPIRE_KEY);
		// The decrypted bytes are the raw master key that callers pass to AESCipher as the key.
		byte[] master = cipher.decrypt(encryptedMaster, 0, len);
		return master;
	}
	
	/**
	 * @param filePath Name of the path being looked for
	 * @param defaultPath If the master is to be looked in the default path under $ASPIRE_HOME, provide it  
	 * @param name One of master, settings
	 * @return the given file path, or the default path under the Aspire home if none was given
	 * @throws AspireException
	 */
	private String getFilePathToUse(String filePath, String defaultPath, String name) throws AspireException 
	{
		// A null path means the default location under the home directory.
		if(filePath == null)
		{
			filePath = System.getProperty("com.tallanix.aspire.home");
			if(filePath  == null)
			{
				throw new AspireException("com.tallanix.aspire.application.security.SecurityManager.no-aspire-home", 
						"No ASPIRE_HOME found and no %s file path was provided. Please make sure there is a valid " +
								"Aspire distribution associated to this utility.", name);
			}
			// Trimming one trailing separator avoids a doubled slash. For example, "/opt/aspire/"
			// plus "/config/settings.xml" becomes "/opt/aspire/config/settings.xml".
			if(filePath.charAt(filePath.length() - 1) == '/' || filePath.charAt(filePath.length() - 1) == '\\')
			{
				filePath = filePath.substring(0, filePath.length() - 1);
			}
			filePath = filePath + defaultPath;		
		}
		return filePath;
	}
	
}

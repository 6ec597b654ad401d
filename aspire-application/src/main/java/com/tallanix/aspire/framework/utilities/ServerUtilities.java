/*
 * Holds static, process-wide server state: a startup time, a port, and a server id that starts as
 * "localhost". Both setServerPort and getMyServerId swap "localhost" for the local IP address when
 * they run, and only setServerPort appends ":port".
 */
package com.tallanix.aspire.framework.utilities;

import java.net.UnknownHostException;
import java.util.Date;

public final class ServerUtilities 
{
	public ServerUtilities() 
	{
		// Make sure my servers IP address is set correctly
		try
		{
			// Assigns the bare IP, which drops any ":port" already appended by setServerPort.
			myServerId = IPUtilities.getLocalIpAddress();
		} catch (UnknownHostException e) 
		{
			//nop
		}		
	}

	static Date startupTime = null;
	static int serverPort = -1;
	static String myServerId = "localhost";

	public static int getServerPort()
	{
		return serverPort;
	}

	public static void setServerPort(int serverPort) 
	{
		ServerUtilities.serverPort = serverPort;
		
		//just in case it hasn't been cached
		if(myServerId.contains("localhost"))
		{
			try
			{
				myServerId = myServerId.replace("localhost", IPUtilities.getLocalIpAddress());
			} catch (UnknownHostException e) 
			{
				e.printStackTrace();
			}
		}
		
		//Adjust the port if it was incorrect 
		if(myServerId.contains(":"))
		{
			myServerId = myServerId.replace(myServerId.substring(myServerId.indexOf(":")), ":" + serverPort);
		}
		else
		{
			myServerId = myServerId.concat(":" + serverPort);
		}

	}

	public static Date getStartupTime() 
	{
		return startupTime;
	}

	public static void setStartupTime(Date startupTime) 
	{
		ServerUtilities.startupTime = startupTime;
	}

	public static String getMyServerId()
	{
		if(myServerId.contains("localhost"))
		{
			try
			{
				myServerId = myServerId.replace("localhost", IPUtilities.getLocalIpAddress());
			} catch (UnknownHostException e) 
			{
				//nop
			}
		}
		
		return myServerId;
	}

}

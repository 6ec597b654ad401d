package com.tallanix.aspire.framework.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides utility methods for IP addresses. 
 */
public final class IPUtilities {

	private IPUtilities() {}
	
	/**
	 * Retrieves the IP address of the local host representing the machine
	 * that runs the current JVM.  <br/><br/>
	 * Note:  This method may not return local ip if the host of the JVM has
	 *   multiple IP addresses<br/> 
	 *
	 * @return		The IP address of the local host as a String
	 * @throws		UnknownHostException if IP address of host could not be determined
	 */
	
	public static String getLocalIpAddress() throws UnknownHostException {
		// getLocalHost resolves the machine's host name. With several interfaces, the result is
		// whichever address that name resolves to, which can be a loopback address.
		InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostAddress();
	}

}

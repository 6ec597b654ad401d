/*
 * Reads TCP socket settings from a configuration element. It registers each path under
 * /settings/distributedCommunications/tcp with a SimpleDigester, paired with the name of a setter
 * on this object, then lets the digester parse the element. The fields start with defaults that
 * stay in place unless the digester calls their setter. The getters then hand the values to the
 * code that configures sockets. The IPTOS constants are single-bit traffic class values.
 */
package com.tallanix.aspire.distributed;

import com.tallanix.aspire.framework.SimpleDigester;
import com.tallanix.aspire.services.AspireException;

import org.w3c.dom.Element;

/**
*
* TCPOptions obtain all the settings related to Network services
* like SoKeepAlive, SoTimeout, TcpNoDelay and others. 
*
*/
public class TCPOptions {
	//****************************************************************************
	//** Constants
	//****************************************************************************	
	/**
	 * Traffic class setting for low costs transport.
	 */
	public final int IPTOS_LOWCOST    = 0x02;
    
	/**
	 * Traffic class setting for high reliability transport.
	 */
	public final int IPTOS_RELIABILITY= 0x04;
   
	/**
	 * Traffic class setting for high throughput transport.
	 */
	public final int IPTOS_THROUGHPUT = 0x08;
  
	/**
	 * Traffic class setting for low delay transport.
	 */
	public final int IPTOS_LOWDELAY   = 0x10;
	
	//****************************************************************************
	//** Members
	//****************************************************************************
	boolean 	keepAlive = false;
	/**
	 * Starts at 0, no IPTOS bit set. It holds whatever integer the configuration supplies.
	 */
	int 		trafficClass = 0;
	boolean 	reuseAddress = false;
	/**
	 * Default of 4000, kept unless a readTimeout entry is parsed.
	 */
	int 		readTimeout = 4000;
	boolean 	tcpNoDelay = false;
	/**
	 * The three performance preference values each default to 0. They come from attributes on a
	 * single performance element.
	 */
	int 		performancePreferenceConnectionTime = 0;
	int 		performancePreferenceLatency = 0;
	int 		performancePreferenceBandwidth =0;
	/**
	 * Default of 512 here, unlike the 512 * 1024 default of the field with the same name in
	 * RemoteNodeImpl.
	 */
	int 		sendBufferSize = 512;
	int 		receiveBufferSize = 512;

	//****************************************************************************
	//** Constructor
	//****************************************************************************
	
	/**
	 *@param config The node of the configuration containing the settings of the Tcp.
	 *@exception AspireException An error occurred while reading the configuration.  
	*/
	public TCPOptions(Element config) throws AspireException {
		String pathPrefix = "/settings/distributedCommunications/tcp";
		// Logging is switched off, and this object is pushed so the digester calls the named
		// setters on it.
		SimpleDigester dig = new SimpleDigester();
		dig.setLogging(false);
		dig.push(this);
		// Each rule names a setter by string, so renaming a setter also means changing its string
		// here. Boolean and integer fetches match the setter's parameter type.
		dig.addFetchBooleanContent(pathPrefix + "/keepAlive", "setKeepAlive");
		dig.addFetchIntegerContent(pathPrefix + "/trafficClass", "setTrafficClass");
		dig.addFetchBooleanContent(pathPrefix + "/reuseAddress", "setReuseAddress");
		dig.addFetchIntegerContent(pathPrefix + "/readTimeout", "setReadTimeout");
		dig.addFetchBooleanContent(pathPrefix + "/tcpNoDelay", "setTcpNoDelay");
		// The "@" paths read attributes of the performance element rather than child element
		// content.
		dig.addFetchIntegerContent(pathPrefix + "/performance/@connectionTime", "setPerformancePreferenceConnectionTime");
		dig.addFetchIntegerContent(pathPrefix + "/performance/@latency", "setPerformancePreferenceLatency");
		dig.addFetchIntegerContent(pathPrefix + "/performance/@bandwidth", "setPerformancePreferenceBandwidth");
		dig.addFetchIntegerContent(pathPrefix + "/sendBufferSize", "setSendBufferSize");
		dig.addFetchIntegerContent(pathPrefix + "/receiveBufferSize", "setReceiveBufferSize");
		// The rules run against the given element; failures reach the caller as AspireException,
		// as the constructor declares.
		dig.parse(config);
	}

	//****************************************************************************
	//** Rules
	//****************************************************************************
	
	public static void addDigesterRules(SimpleDigester dig, String pathPrefix) {}
	
	//****************************************************************************
	//** Setters
	//****************************************************************************
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Takes a plain int, for example 16 for IPTOS_LOWDELAY (0x10).
	 */
	public void setTrafficClass(int trafficclass) {
		this.trafficClass = trafficclass;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setPerformancePreferenceConnectionTime(int performancePreferenceConnectionTime) {
		this.performancePreferenceConnectionTime = performancePreferenceConnectionTime;
	}

	public void setPerformancePreferenceLatency(int performancePreferenceLatency) {
		this.performancePreferenceLatency = performancePreferenceLatency;
	}

	public void setPerformancePreferenceBandwidth(int performancePreferenceBandwidth) {
		this.performancePreferenceBandwidth = performancePreferenceBandwidth;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	//****************************************************************************
	//** Getters
	//****************************************************************************
	public boolean getKeepAlive() {
		return keepAlive;
	}
	
	/**
	 * The getter is spelled getTrafficclass while the setter is setTrafficClass, so callers must
	 * use this exact spelling.
	 */
	public int getTrafficclass() {
		return trafficClass;
	}
	
	public boolean getReuseAddress() {
		return reuseAddress;
	}
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public boolean getTcpNoDelay() {
		return tcpNoDelay;
	}
	
	public int getPerformancePreferenceConnectionTime() {
		return performancePreferenceConnectionTime;
	}
	
	public int getPerformancePreferenceLatency() {
		return performancePreferenceLatency;
	}
	
	public int getPerformancePreferenceBandwidth() {
		return performancePreferenceBandwidth;
	}
	
	/**
	 * Returns the configured value with no scaling or check.
	 */
	public int getSendBufferSize() {
		return sendBufferSize;
	}
	
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}
}

package com.tallanix.aspire.application;

import com.tallanix.aspire.distributed.RemoteNodeImpl;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 *<p>Servlet for browser access to Aspire.</p>
 */
public class AspireServlet extends HttpServlet {
	private static final long serialVersionUID = 6873321684374957155L;
	/** The default path given to an uploaded file **/
	public static final String UPLOADS_DIRECTORY = "data/aspire/uploads";
	/** The URL to redirect the login requests **/
	static final String LOGIN_URL = "/aspire/files/admin/login.html";
	/** The name of the Aspire Session Cookie, i.e., aspire-session-id, based on the username, the expiration time and the hashed password **/
	static final String ASPIRE_SESSION_COOKIE_NAME = "aspire-session-id";
	/** The name of the Aspire Session Parameter, i.e., sessionid **/
	static final String ASPIRE_SESSION_PARAM_NAME = "sessionid";
	/** The name of the Aspire login cookie **/
	static final String LOGIN_TARGET_COOKIE = "aspire-login-target";
	/** The set of resources **/
	static HashSet<String> resourcePaths = new HashSet<String>();
	/** The name of the URL parameter specifying the host to which to proxy the request */
	static final String PROXY_HOST_PARAM = "proxyhost";

	/** The name of the URL parameter specifying the port to which to proxy the request */
	static final String PROXY_PORT_PARAM = "proxyport";
	//================================================================================
	// Data Members
	//================================================================================
	AspireApplicationImpl theApp=null;

	//================================================================================
	// Entry Points
	//================================================================================
	AspireServlet(AspireApplicationImpl theApp){
		// Add all the resources
		resourcePaths.add("css");
		resourcePaths.add("images");
		resourcePaths.add("scripts");
		resourcePaths.add("js");
		resourcePaths.add("jpeg");
		resourcePaths.add("jpg");
		resourcePaths.add("gif");
		resourcePaths.add("png");
		resourcePaths.add("bmp");
		this.theApp = theApp;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		if(ServletFileUpload.isMultipartContent(req) == true){
			String pathInfo = req.getPathInfo();
			theApp.getAppComponent().debug("Path Info: " + req.getPathInfo());
			// Verify our access
			if( checkAccess( req, rsp, pathInfo)) {
				parseMultipartData(req, rsp);
			}
		}else{
			doGet(req,rsp);
		}
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse rsp)
			throws IOException {
		// See if this is a proxy request. The user's authorization is verified
		// here before the request is proxied to another host.
		String host = req.getParameter("proxyhost");
		String port = req.getParameter("proxyport");
		if (host != null && port != null) {
			RemoteNodeImpl local = theApp.getMyServer();
			if (!local.getIpAddress().equals(host) ||
				local.getPortNumber() != Integer.parseInt(port)) {
				if (!checkAccess(req, rsp, req.getPathInfo())) {
					return;
				}
				try {
					proxyRequestToRemoteNode(String.format("%s:%s", host, port), req, rsp);
				} catch (AspireException ae) {
					theApp.getAppComponent().error(ae, "Exception received while proxying request.");
					sendError(rsp, 500, "Exception received while proxying request. Message: %s", ae.getDescription());
				}
				return;
			}
		}
		// Get the path info
		String pathInfo = req.getPathInfo();
		theApp.getAppComponent().debug("Path Info: " + req.getPathInfo());
		String appName = getApplicationName(pathInfo);
		if (appName.equals("/") || theApp.getAppComponent().isLocalApplication(appName)) {
			// Check for our version request
			String version = req.getParameter("version");
			if(version!=null && version.equals("true")){
				processVersionRequest(req,rsp);
				return;
			}
			// Verify our access
			if( checkAccess( req, rsp, pathInfo)) {
				
				if( isFileRequest( pathInfo ) ){
					// Process as a file request
					processFileRequest(req,rsp);
				}else if(isWebRequest(pathInfo)){
					// Process as a web request
					processWebRequest(req,rsp);
				}else{
					// Process as an non-file request
					processOtherRequest(req,rsp);
				}
			}
		} else {
			String remoteServer = theApp.getAppComponent().getRemoteAppServer(req, appName);
			if (remoteServer != null) {
				try {
					proxyRequestToRemoteNode(remoteServer, req, rsp);
				} catch (AspireException ae) {
					theApp.getAppComponent().error(ae, "Exception received while proxying component request");
					sendError(rsp, 500, "Exception received while proxying component request. Message: %s", ae.getDescription());
				}
			} else {
				sendError(rsp, 404, "Unable to locate Aspire component \"%s\"", pathInfo);
				return;
			}
		}
	}

	private void proxyRequestToRemoteNode(String remoteNode, HttpServletRequest req, HttpServletResponse rsp) throws AspireException, IOException {
		String uri = String.format("%s://%s%s", req.getScheme(), remoteNode, req.getRequestURI());
		// The parameters of a form post go in its body alone; any other body is passed on as it is
		boolean form = req.getMethod().equalsIgnoreCase("post") && StringUtilities.isNotEmpty(req.getContentType())
				&& req.getContentType().startsWith("application/x-www-form-urlencoded");
		if (StringUtilities.isNotEmpty(req.getQueryString()) && !form)
			uri = uri + "?" + getParametersFromRequest(req);
		URL remoteCommand;
		try {
			remoteCommand = new URL(uri);
		} catch (MalformedURLException e) {
			throw new AspireException("aspire.AspireServlet.proxy-bad-url", e, "Bad URL: %s://%s%s", req.getScheme(), remoteNode, uri);
		}
		theApp.getAppComponent().debug("Proxy request: %s", remoteCommand.toString());
		URLConnection connection = remoteCommand.openConnection();
		connection.setAllowUserInteraction(false);
		HttpURLConnection httpConnection = null;
		if (connection instanceof HttpURLConnection) {
			httpConnection = (HttpURLConnection)connection;
			httpConnection.setRequestMethod(req.getMethod());
			httpConnection.setInstanceFollowRedirects(false);
		}
		String connectionHdr = req.getHeader("Connection");
		if (connectionHdr != null) {
			connectionHdr = connectionHdr.toLowerCase();
			if (connectionHdr.equals("keep-alive") ||
					connectionHdr.equals("close"))
				connectionHdr = null;
		}

		for (Enumeration<?> enm = req.getHeaderNames(); enm.hasMoreElements();) {
			String hdr  = (String)enm.nextElement();
			String lhdr = hdr.toLowerCase();
			if (connectionHdr != null && connectionHdr.indexOf(lhdr) >= 0)
				continue;
			for (Enumeration<?> vals = req.getHeaders(hdr); vals.hasMoreElements();) {
				String val = (String)vals.nextElement();
				if (val != null) connection.addRequestProperty(hdr, val);
			}
		}
		String cache_control = req.getHeader("Cache-Control");
		if (cache_control != null && (cache_control.indexOf("no-cache") >= 0 || cache_control.indexOf("no-store") >= 0))
			connection.setUseCaches(false);
		try {
			connection.setDoInput(true);
			InputStream in = req.getInputStream();
			// hook up the outputstream if request is POST
			if (req.getMethod().equalsIgnoreCase("post"))
			{
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				if (form)
					getParametersFromRequest(req, new OutputStreamWriter(os));
				FileUtilities.copyStream(in, os);
				os.flush();
				os.close();
			}

			connection.connect();
		} catch (Exception e) {
			throw new AspireException("aspire.AspireServlet.connection-failed", e, "Cannot connect to proxy host: %s", uri);
		}
		InputStream proxy_in = null;
		int code = 500;
		if (httpConnection != null) {
			proxy_in = httpConnection.getErrorStream();
			code     = httpConnection.getResponseCode();
			rsp.setStatus(code);
			theApp.getAppComponent().debug("Proxy response %d %s.", code, httpConnection.getResponseMessage());
		}
		if (proxy_in == null) {
			try {
				proxy_in = connection.getInputStream();
			} catch (Exception e) {
				proxy_in = httpConnection.getErrorStream();
			}
		}
		// No need to carry the remote app's date, server headers with now
		rsp.setHeader("Date", null);
		rsp.setHeader("Server", null);
		int h = 0;
		String hdr = connection.getHeaderFieldKey(h);
		String val = connection.getHeaderField(h);
		while(hdr != null || val != null) {
			if (hdr != null && val != null)
				rsp.addHeader(hdr, val);
			h++;
			hdr = connection.getHeaderFieldKey(h);
			val = connection.getHeaderField(h);
		}
		if (proxy_in != null) {
			try {
				FileUtilities.copyStream(proxy_in, rsp.getOutputStream());
			} catch (FileNotFoundException fnfe) {
				sendError(rsp, 404, "Proxy request to %s received 404 error for resource %s", remoteNode, req.getRequestURI());
			} catch (Exception e) {
				theApp.getAppComponent().warn(e, "Exception during proxy request: %s.", remoteCommand.toString());
				sendError(rsp, 505, "Exception during proxy request: %s (%s)", remoteCommand.toString(), e.getMessage());
			}

		}
	}

	private String getParametersFromRequest(HttpServletRequest req) throws IOException {
		StringWriter sw = new StringWriter();
		getParametersFromRequest(req, sw);
		return sw.toString();
	}
	
	private void getParametersFromRequest(HttpServletRequest req, Writer os) throws IOException {
		Map<?, ?> map = req.getParameterMap();
		Iterator<?> keyIterator = map.keySet().iterator();
		
		if (keyIterator.hasNext()) {
			Object nextKey = keyIterator.next();
			if (!PROXY_HOST_PARAM.equals(nextKey) && !PROXY_PORT_PARAM.equals(nextKey)) {
				os.write(toQuery(nextKey, (String[])map.get(nextKey)));
			}
		}
				
		while(keyIterator.hasNext()) {
			Object nextKey = keyIterator.next();
			if (!PROXY_HOST_PARAM.equals(nextKey) && !PROXY_PORT_PARAM.equals(nextKey)) {
				os.write("&" + toQuery(nextKey, (String[])map.get(nextKey)));
			}
		}
		os.flush();
	}

	/** Every value of the parameter, URL encoded, as key=value pairs joined by "&" */
	private String toQuery(Object key, String[] values) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (String value : values)
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key.toString(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
		return query.toString();
	}
	
	private String getApplicationName(String pathInfo) {
		if (StringUtilities.isEmpty(pathInfo))
			return "/";
		while(pathInfo.startsWith("/"))
			pathInfo = pathInfo.substring(1);
		String appName = pathInfo.split("/")[0];
		if (StringUtilities.isEmpty(appName) || appName.equals("web") || appName.equals("files"))
			appName = "/";
		return appName;
	}
	
	/*=========================================================================================
	 * checkAccess()
	 *=========================================================================================
	 * This method checks for a cookie for this session, which is used to keep track of the
	 * the active user and the expiration time.
	 * 
	 * The session is valid if:
	 *    1) A cookie exists with the session name (i.e., aspire-session-id) 
	 *    2) It is valid for the session secret key
	 *    3) Hasn't expired.
	 * 
	 * In that case, just let the request flow. Otherwise, check for a username and password
	 * in the HTML Form associated with the login page.
	 * 
	 */
	private boolean checkAccess( HttpServletRequest req, HttpServletResponse rsp, final String requestPath) {
		// Resources pass without a login only as file or web requests, neither proxied nor uploaded
		if (theApp.getAuthType() == AspireApplicationImpl.AuthenticationType.None || (isResource(requestPath)
				&& (isFileRequest(requestPath) || isWebRequest(requestPath)) && req.getParameter(PROXY_HOST_PARAM) == null
				&& !ServletFileUpload.isMultipartContent(req))) {
			return true;
		}
		
		String sessionString = getCookie(req, ASPIRE_SESSION_COOKIE_NAME);
		AspireSession session;
		try {
			session = sessionString == null ? null : new AspireSession(sessionString);
		} catch (AspireException e) {
			theApp.getAppComponent().error(e, "Attempted to parse invalid session string %s.", sessionString);
			session = null;
		}

		if (session != null && session.isValid(theApp.sessionSecret) && !session.hasExpired()) {
			if (StringUtilities.isNotEmpty(requestPath) && requestPath.endsWith("logout")) {
				deleteCookie(rsp, ASPIRE_SESSION_COOKIE_NAME);
				deleteCookie(rsp, LOGIN_TARGET_COOKIE);
				try {
					rsp.getWriter().print("logged out");
				} catch (IOException e) {
					theApp.getAppComponent().error(e, "Cannot write logout response.");
				}
				return false;
			}
			//Renew the session expiration time
			AspireSession refreshSession = new AspireSession(session.username, theApp.sessionSecret, System.currentTimeMillis() + AspireSession.DEFAULT_EXPIRATION_TIME_MILIS, session.salt);
			updateCookie(req,  rsp, ASPIRE_SESSION_COOKIE_NAME, refreshSession.toString());
			return true;
		}
		
		if (! req.getRequestURL().toString().endsWith("login.html")) {
			// Anything other than login URL request can be a potential login seed
			addCookie(rsp, LOGIN_TARGET_COOKIE, req.getRequestURL().toString());
			try {
				rsp.sendRedirect(LOGIN_URL);
			} catch (IOException e) {
				theApp.getAppComponent().error(e, "Cannot redirect to Login page.");
			}
			return false;
		}

		// Login page request, check to see if it's an authentication request
		String user		= req.getParameter("username");
		String password	= req.getParameter("password");
		String login	= req.getParameter("login");
		if (user == null && password == null && login == null) {
			//Display the login Form
			return true;
		}
		//Login Form submitted
		if (!theApp.getLoginManager().authenticate(user, password)) {
			deleteCookie(rsp, ASPIRE_SESSION_COOKIE_NAME);
			try {
				rsp.getWriter().print("failed");
			} catch (IOException e) {
				theApp.getAppComponent().error(e, "Cannot write authentication response failure for user %s.", user);
			}
		} else {
			//Issue a new session string
			session = new AspireSession(user, theApp.sessionSecret, System.currentTimeMillis() + AspireSession.DEFAULT_EXPIRATION_TIME_MILIS, AspireSession.getSalt());
			addCookie(rsp, ASPIRE_SESSION_COOKIE_NAME, session.toString());
			String loginTarget = getCookie(req, LOGIN_TARGET_COOKIE);
			if (loginTarget == null) {
				addCookie(rsp, LOGIN_TARGET_COOKIE, "/aspire/files/admin/servers.html");
			}
		}
		
		return false;
	}

	/*=========================================================================================
	 * isFileRequest()
	 *=========================================================================================
	 * Procedure is used to check to if the path information is a file request or not.
	 *=========================================================================================*/
	private boolean isFileRequest( String requestPath ){
		return isSpecificRequest( requestPath, "files" );
	}
	private boolean isWebRequest( String requestPath ){
		return isSpecificRequest( requestPath, "web" );
	}
	private boolean isSpecificRequest( String requestPath, String requestType ){
		// Make sure we have something
		if( StringUtilities.isEmpty(requestPath) || StringUtilities.isEmpty(requestType))
			return false;

		// Loop through next split the strings
		String[] split = requestPath.split("/");

		// Loop through the split
		for( String pathPiece : split){
			if( pathPiece.equals(requestType))
				return true;
		}

		// By default return false
		return false;
	}

	/*=========================================================================================
	 * isResource()
	 *=========================================================================================
	 * This method determines if the path provided is a resource by checking to ensure
	 * that a path piece matches one of the approved resource piece or is a filename 
	 * of a defined resource.
	 *=========================================================================================*/
	private boolean isResource( String requestPath ){
		// Make sure we have something
		if( StringUtilities.isEmpty(requestPath))
			return false;

		// Loop through next split the strings
		String[] split = requestPath.split("/");

		// Loop through the split
		for( String pathPiece : split){
			if( resourcePaths.contains(pathPiece))
				return true;
		}

		// Check if the file extension matches the list
		int i=requestPath.lastIndexOf('.');
		if( i>0 ) {
			String extension = requestPath.substring(i+1);
			if( resourcePaths.contains( extension )) {
				return true;
			}			
		}

		// By default return false
		return false;
	}
	
	private String getCookie(HttpServletRequest req, String cookieName) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
	
	
	private void deleteCookie(HttpServletResponse rsp, String cookieName) {
		// Force the content type
		rsp.setContentType("text/html");

		//Delete the cookie with a zero length value
		Cookie cookie = new Cookie(cookieName, "");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		cookie.setComment("EXPIRING COOKIE at " + System.currentTimeMillis());
		rsp.addCookie(cookie);
	}
	
	
	private void addCookie(HttpServletResponse rsp, String cookieName, String value) {
		//Long session
		Cookie cookie = new Cookie(cookieName, value);
		cookie.setMaxAge(AspireSession.DEFAULT_EXPIRATION_TIME_SECONDS);
		cookie.setPath("/");
		rsp.addCookie(cookie);
	}
	
	
	private void updateCookie(HttpServletRequest req, HttpServletResponse rsp, String cookieName, String newValue) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					//Update the session
					cookie.setValue(newValue);
					cookie.setMaxAge(AspireSession.DEFAULT_EXPIRATION_TIME_SECONDS);
					cookie.setPath("/");
					rsp.addCookie(cookie);
				}
			}
		}
	}
	

	/*=========================================================================================
	 * pathInfoToComponent()
	 *=========================================================================================
	 * This procedure converts a path into an Aspire component name. The rules are applied as
	 * follows:
	 *
	 * Name  	Action
	 * ----  	------
	 * null 	Use the root
	 * "" 		Use root
	 * "/"		Use root
	 *
	 * A trailing "/" is removed before the component is looked up.
	 *
	 * @param componentPath Path of the component
	 * @return A component interface
	 * @throws IOException Thrown if an error occurs
	 *=========================================================================================*/
	private Component pathInfoToComponent(String componentPath, HttpServletResponse rsp) throws IOException{
		// ==================================================================
		// Declare variables
		Component cmpnt = null;

		// ==================================================================
		// Check to see if the string is user root
		if( componentPath==null || componentPath.equals("") || componentPath.equals("/")){
			// ==================================================================
			// Get access to our application
			return theApp.getAppComponent();
		}

		// ==================================================================
		// Check to see if we end with a "/" and if find, fix the component name
		if( componentPath.endsWith("/")){
			componentPath = componentPath.substring(0,componentPath.length()-1 );
		}

		// ==================================================================
		// Try to look up the component
		try {
			cmpnt = theApp.getAppComponent().getComponentDirect( componentPath );
		} catch (AspireException ae) {
			theApp.getAppComponent().error(ae, "Exception received attempting to look up the component");
			sendError(rsp, 500, "Exception received attempting to look up the component. Message: %s", ae.getDescription());
			return null;
		}

		// ==================================================================
		// If the component doesn't exist, return a 404 to the user
		if( cmpnt == null){
			sendError(rsp, 404, "Unable to locate Aspire component \"%s\"", componentPath );
			return null;
		}

		// ==================================================================
		// Good to go!
		return cmpnt;
	}

	private void processFileRequest(HttpServletRequest req, HttpServletResponse rsp) throws IOException{
		// =====================================================================================
		// First step, split the path into the component + part and file path
		String pathInfo	= req.getPathInfo();				// /folder/comp/path/files/myfile.txt
		int filesI				= pathInfo.indexOf("/files");			// 			    ______
		String fetchPath	= pathInfo.substring(filesI+6);			// Path of resource to fetch
		theApp.getAppComponent().debug("Process files:" + req.getRequestURI());

		// Special case, if the path is empty, redirect to index.html
		if( StringUtilities.isEmpty(fetchPath)){
			rsp.sendRedirect(req.getRequestURI()+"/index.html");
			return;
		}
		if( fetchPath.equals("/"))
			fetchPath = "/index.html";

		// =====================================================================================
		// Get access to the Component
		Component cmpnt = pathInfoToComponent(pathInfo.substring(0, filesI),rsp);
		if( cmpnt==null){
			// Should already have been handled
			return;
		}

		InputStream is=null;
		try {

			// =====================================================================================
			// If there is no servlet file, use the normal methods... otherwise, use the servlet file map
			
			if( theApp.getServletFilesMap()==null ){
				if( cmpnt.isServletDirectory(fetchPath)){
					sendError(rsp, 403, "Resource \"%s\" in the component \"%s\" appears to be a directory. The contents will not be listed.", fetchPath, cmpnt.getName());
					return;
				}
				// Attempt to get the input stream
				is = cmpnt.getServletInputStream(fetchPath);
				if( is==null){
					sendError(rsp, 404, "Can not locate file \"%s\" in the component \"%s\". The component exists, but the file is not found in its bundle. The component local file name is \"%s\".", fetchPath, cmpnt.getName(), cmpnt.getServletFileLocalName(fetchPath));
					return;
				}
			}else{
				// =====================================================================================
				// Use the servlet map and the test bench
				Map<String, String> servletMap = theApp.getServletFilesMap();
				
				// Get the directory
				String dir = servletMap.get( cmpnt.getComponentFactory().getName() );

				// If empty... the directory is not in the servlet map
				if(dir==null){
					// Try to use the normal mechanism
					if( !cmpnt.servletFileExists( fetchPath ))
					{
						sendError(rsp, 404, "Can not locate file \"%s\" in the component \"%s\". The component exists, but the application servletFilesMap has been installed by the test bench and the component name is not found within the map. The component's local file is \"%s\".", fetchPath, cmpnt.getName(), cmpnt.getServletFileLocalName(fetchPath));
						return;
					}
					// Attempt to get the input stream
					is = cmpnt.getServletInputStream( fetchPath);
					if( is==null){
						sendError(rsp, 404, "Unable to open input stream on file \"%s\" in the component \"%s\". The component exists and the file appears to exist, but the application is unable to create a stream to it. The component's local file is \"%s\".", fetchPath, cmpnt.getName(), cmpnt.getServletFileLocalName(fetchPath));
						return;
					}
				}else{
					
					// The component directory is in the map
					File f;
					
					// FIRST, find the partial filename
					String serlvetFile = dir + fetchPath;
					
					// SECOND, combine to full path using the component class name
					f = new File(dir+"/" + cmpnt.getClass().getName() + fetchPath);
					
					if( !f.exists() ){
						sendError(rsp, 404, "Can not locate file \"%s\" in the component \"%s\". The component exists and its directory is found in the map, but the resulting file(%s) does not exist.", fetchPath, cmpnt.getName(), serlvetFile );
						return;
					}
					
					// If it is a directory... don't handle it
					if( f.isDirectory() ){
						sendError(rsp, 404, "Can not locate file \"%s\" in the component \"%s\". The component exists and its directory is found in the map, but the resulting file(%s) is a directory and not a file.", fetchPath, cmpnt.getName(), serlvetFile );
						return;
					}
					
					// If all is good... go ahead and provide the answer
					is = new FileInputStream(f);
										
				}
			}

			// =====================================================================================
			// Valid check for jsonp
			String jsonp = req.getParameter("jsonp");
			
			// =====================================================================================
			// Process as a normal file
			if( is!=null){

				// =====================================================================================
				// Force the mime types... if we think it is css
				if(fetchPath.endsWith(".css")){
					rsp.setContentType("text/css");
				}

				// =====================================================================================
				// Process the file into the output stream
				ServletOutputStream os = rsp.getOutputStream();

				// =====================================================================================
				// Check if a JSON-P requested
				if(req.getParameter("json")!=null && StringUtilities.isNotEmpty(jsonp)){
					// Set the header to JSON
					setHeader(rsp, true, true);
						
					// Write out the wrapper
					os.print(String.format("%s(\"",jsonp));
					
					// Write the contents of the file into the stream
					FileUtilities.copyEscapedStream(is, os );
					is.close();is=null;

					// Close the parens
					os.print("\")");
				}else{
					// Write the contents of the file into the stream
					FileUtilities.copyStream(is, os );
					is.close();is=null;
				}				
			}

		} catch (AspireException ae) {
			theApp.getAppComponent().error(ae, "Exception received while attempting to get stream to servlet file");
			sendError(rsp, 500, "Exception received while attempting to get stream to servlet file. Message: %s", ae.getDescription());
			return;
		} finally {
			if( is!=null) is.close();
		}
	}


	private void processWebRequest(HttpServletRequest req, HttpServletResponse rsp) throws IOException{
		// =====================================================================================
		// First step, split the path into the component + part and file path
		String pathInfo	= req.getPathInfo();				// /folder/comp/path/web/myfile.txt
		int webI				= pathInfo.indexOf("/web");				// 			    ____
		String fetchPath	= pathInfo.substring(webI+4);			// Path of resource to fetch
		theApp.getAppComponent().debug("Process web:"+ req.getRequestURI());

		// Special case, if the path is empty, redirect to index.html
		if( StringUtilities.isEmpty(fetchPath)){
			rsp.sendRedirect(req.getRequestURI()+"/index.html");
			return;
		}
		if( fetchPath.equals("/"))
			fetchPath = "/index.html";

		// =====================================================================================
		// Get access to the Component
		String fullComponentPath=pathInfo.substring(0, webI);
		// Convert a path like /comp/path/subcomp1 to /comp + /path/subcomp1 in case
		// that /comp is an application object and requires "default" subcomponent lookup.
		String tlcName = "";
		String childComponentPath = null;
		if (StringUtilities.isNotEmpty(fullComponentPath)) {
			//The get the top level component name
			tlcName = "/"+fullComponentPath.split("/")[1];
			if (StringUtilities.isEmpty(tlcName)) {
				return;
			}
			if (theApp.getAppComponent().isAppBundle(tlcName)) {
				childComponentPath = theApp.getAppComponent().getDefaultName(tlcName) + fullComponentPath.substring(tlcName.length());
			} else {
				childComponentPath = fullComponentPath;
			}
		} else {
			tlcName = "/";
		}

		Component cmpnt = pathInfoToComponent(tlcName,rsp);
		if( cmpnt==null){
			// Should already have been handled
			return;
		}

		InputStream is=null;
		try {

			// Convert to file path
			String fileName = cmpnt.getAppBundleHome()+"/web/components"+childComponentPath + fetchPath;

			theApp.getAppComponent().debug("Attempting to get web file for component: %s", fileName );

			// Make sure the file exists and is not a directory
			File f = new File( fileName );
			if( !f.exists()){
				sendError(rsp, 404, "Can not locate web file \"%s\" for component \"%s\". The file (%s) does not exist.", fetchPath, fullComponentPath, fileName);
				return;
			}
			if( f.isDirectory()){
				sendError(rsp, 404, "Can not locate web file \"%s\" for component \"%s\". The requested item (%s) is a directory.", fetchPath, fullComponentPath, fileName);
				return;
			}

			// Check on permissions
			try{
				is = new FileInputStream(f);
			}catch(FileNotFoundException fnfe){
				sendError(rsp, 500, "The requested file \"%s\" for component \"%s\" appears to exist, but we are unable to open a stream to it. Original File=\"%s\".", f.getAbsoluteFile(), fullComponentPath, fetchPath);
			}

			if( is==null)
				sendError(rsp, 404, "Can not locate file \"%s\" (%s)", fetchPath, fileName);

			// =====================================================================================
			// Valid check for jsonp
			String jsonp = req.getParameter("jsonp");

			// =====================================================================================
			// Process as a normal file
			if( is!=null){

				// =====================================================================================
				// Force the mime types... if we think it is css
				if(fetchPath.endsWith(".css")){
					rsp.setContentType("text/css");
				}

				// =====================================================================================
				// Process the file into the output stream
				ServletOutputStream os = rsp.getOutputStream();

				// =====================================================================================
				// Check if a JSON-P requested
				if(req.getParameter("json")!=null && !StringUtilities.isEmpty(jsonp)){
					// Set the header to JSON
					setHeader(rsp, true, true);
					// Write out the wrapper
					os.print(String.format("%s(\"",jsonp));

					// Write the contents of the file into the stream
					FileUtilities.copyEscapedStream(is, os );
					is.close();is=null;

					// Close the parens
					os.print("\")");
				}else{
					// Write the contents of the file into the stream
					FileUtilities.copyStream(is, os );
					is.close();is=null;
				}				
			}

		} finally {
			if( is!=null) is.close();
		}
	}

	private void processVersionRequest(HttpServletRequest req, HttpServletResponse rsp) throws IOException{
		// Write the Version
		rsp.getWriter().print(theApp.getBundleContext().getBundle().getVersion().toString()); 
	}


	//========================================================================================================
	/**
	 * Write a simple HTML error returned from the Servlet
	 * @param rsp			HTTP Response object
	 * @param code			HTTP error code (i.e., e.g. 400, 403, 500)
	 * @param fmt			A format string (see {@link java.util.Formatter} for details)
	 * @param args			An optional list of arguments for the format string.
	 */
	//========================================================================================================
	private void sendError(HttpServletResponse rsp, int code, String fmt, Object ... args) throws IOException{
		// Force the content type
		rsp.setContentType("text/html");
		rsp.setStatus(code);

		// Generate the message
		String msg = "<html>";
		msg += "<head>";
		msg += String.format("<title>Aspire Application Error: %d</title>",code);
		msg += "</head>";
		msg += "<body>";

		// Add the logo
		msg += "<table border=\"0\" cellpadding=\"5\" width=\"800px\">";

		msg += "<tr>";
		msg += "<td width=\"10%\">";
		msg += "<a href=\"/aspire\"><img border=\"0\" src=\"/aspire/files/AspireLogo300pix.jpg\"/></a>";
		msg += "</td>";
		msg += "<td>";
		msg += "&nbsp;";
		msg += "</td>";
		msg += "</tr>";

		msg += "<tr>";
		msg += "<td colspan=\"2\">";
		msg += String.format("<h2>Application error: %d</h2>",code);
		msg += "Aspire has encountered an error. The error message is:";
		msg += "<h3>";
		msg += escapeHtml(String.format(fmt, args));
		msg += "</h3>";
		msg += "</td>";
		msg += "</tr>";
		msg += "<tr>";
		msg += "<td align=\"left\">";
		msg += "<nobr>Return to the <a href=\"/aspire/files/admin/servers.html\">Administration</a>&nbsp;page ";
		msg += "or the <a href=\"/aspire\">debug</a>&nbsp;console</nobr>";
		msg += "</td>";
		msg += "<td>";
		msg += "&nbsp;";
		msg += "</td>";
		msg += "</tr>";

		// Write footers...
		msg += "</body>";
		msg += "</table>";
		msg += "</html>";

		// Write the message
		rsp.getWriter().println(msg);
	}

	// Escape text taken from the request before it goes into the HTML error page
	private static String escapeHtml(String s){
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/*=========================================================================================
	 * processOtherRequest()
	 *=========================================================================================
	 * Executes a component command or returns the component status.
	 *=========================================================================================*/
	private void processOtherRequest(HttpServletRequest req, HttpServletResponse rsp) throws IOException{
		// =====================================================================================
		// Convert the path information into a component
		Component cmpnt = pathInfoToComponent( req.getPathInfo(),rsp );
		if( cmpnt==null)
			return;

		// =====================================================================================
		// This is not a file request, so find the component and process
		boolean json		= false;
		int jsonPretty 		= 0;
		String jsonP		= null;

		// Check for the JSON parameter
		if(req.getParameter("json")!=null ){
			// Set to true
			if(req.getParameter("json").equals("1"))
				json = true;

			// Set to true, but pretty
			if(req.getParameter("json").equals("2")){
				json = true;
				jsonPretty = 1;
			}

			// Check if it is JSONP
			if(!StringUtilities.isEmpty(req.getParameter("jsonp"))){
				jsonP = req.getParameter("jsonp");
				jsonPretty = 0;
			}

		}

		// =====================================================================================
		// Treat as a command unless the only parameters are json (and jsonp)
		if( req.getQueryString() != null 
				&& (( req.getParameterMap().size()!=1 || req.getParameter("json")==null)
						&& (req.getParameterMap().size()!=2 || req.getParameter("json")==null || req.getParameter("jsonp")==null))
						|| req.getParameter("cmd")!=null){
			// =====================================================================================
			// This is a command!
			setHeader(rsp,json, jsonP!=null);

			try {
				// Copy the parameters to a map
				Map<String,String[]> params = new HashMap<String, String[]>();
				Enumeration<?> enumeration = req.getParameterNames();
				while( enumeration.hasMoreElements() ){
					String parameterName = (String)enumeration.nextElement();
					params.put( parameterName, req.getParameterValues( parameterName) );
				}

				// Add the servlet scheme
				params.put( "servlet_scheme", new String[]{req.getScheme()});


				// Execute the command
				AspireObject result = cmpnt.executeServletCommand( params );

				// Add the server, application and component attributes to the result
				addAttributes( result, req, cmpnt );

				// Write the output
				PrintWriter pw = rsp.getWriter();
				if( params.containsKey("cmd")){
					// Check if JSON
					if( json ){
						writeJson( pw, result, jsonPretty, jsonP );
					}else{
						// Properly handle style sheet for a command command
						if( addStyleSheetIfExists( cmpnt, result, params.get("cmd")[0]+".xsl", req.getPathInfo() )==true ){
							result.writeXml(pw, 5);
						}else if( addStyleSheetIfExists( cmpnt, result, "result.xsl", req.getPathInfo() )==true ){
							result.writeXml(pw, 5);
						}else{
							result.writeXml(pw, AspireObject.XML_PREFIX);
						}
					}
				}else{
					// Check if JSON
					if( result!=null && result.getName()!=null && result.getName().equals("result")){
						if( json ){
							writeJson( pw, result, jsonPretty, jsonP );
						}else{
							// Properly handle style sheet for a result command
							if( addStyleSheetIfExists( cmpnt, result, "result.xsl", req.getPathInfo() )==true ){
								result.writeXml(pw, 5);
							}else{
								result.writeXml(pw, AspireObject.XML_PREFIX);
							}
						}
					}else{
						// Check if JSON
						if( json ){
							writeJson( pw, result, jsonPretty, jsonP );
						}else{
							// No style sheet for other results
							result.writeXml(pw, AspireObject.XML_PREFIX);
						}						
					}
				}
				pw.flush();
				pw.close();
			} catch (AspireException e) {
				theApp.getAppComponent().error(e, "Exception received attempting to get execute component command");
				sendError(rsp, 500, "Exception received attempting to get execute component command. Message: %s", e.getDescription());
			}

		}else{
			// =====================================================================================
			// Write the header info based on json request
			setHeader(rsp,json, jsonP!=null);
			try {
				// Try to get the component status
				AspireObject cmpntStatus = cmpnt.getStatus();

				// Add the server, application and component attributes to the result
				addAttributes( cmpntStatus, req, cmpnt );

				// Check if JSON
				PrintWriter pw = rsp.getWriter();
				if( json ){
					writeJson( pw, cmpntStatus, jsonPretty, jsonP );
				}else{
					// Check if there is a stylesheet associated with this
					if( addStyleSheetIfExists( cmpnt, cmpntStatus, "status.xsl", req.getPathInfo() )==true ){
						// Write the output
						cmpntStatus.writeXml(pw, 5);
					}else{
						// Write the output
						cmpntStatus.writeXml(pw, AspireObject.XML_PREFIX);
					}
				}
				pw.flush();
				pw.close();
			} catch (AspireException e) {
				theApp.getAppComponent().error(e, "Exception received attempting to get component status");
				sendError(rsp, 500, "Exception received attempting to get component status. Message: %s", e.getDescription());
			}

		}
	}
	private void writeJson( PrintWriter pw, AspireObject cmpntStatus, int jsonPretty, String jsonP ) throws AspireException{
		// Check if JSON
		if( jsonP!=null )
			pw.write(String.format("%s(", jsonP));
		cmpntStatus.writeJson(pw,jsonPretty);
		if( jsonP!=null )
			pw.write(")");
	}

	/**
	 *=========================================================================================
	 * addStyleSheetIfExists
	 *=========================================================================================
	 * This procedure is used to check the component for the given servlet style sheet file. If it exists
	 * a /component/files/xxx reference to the style sheet is added to the output AspireObject
	 *
	 * If pathInfo ends with a "/" then we can add "files/result.xsl", but if ends with something
	 * else, like a component name or instance name, we must add "/files/result.xsl".
	 *=========================================================================================*/
	private boolean addStyleSheetIfExists( Component cmpnt, AspireObject cmpntStatus, String xslFile, String pathInfo ) throws AspireException{
		// Check if the style sheet exists
		
		if( servletFileExists( cmpnt, "/"+xslFile) == true ){
			// Determine if we have a path piece or not
			if( pathInfo == null ){
				cmpntStatus.addStylesheet("text/xsl", "/aspire/files/" + xslFile );
			}else if( pathInfo.endsWith("/")){
				cmpntStatus.addStylesheet("text/xsl", "/aspire"+ pathInfo+"files/" + xslFile );

			}else{
				cmpntStatus.addStylesheet("text/xsl", "/aspire"+ pathInfo+"/files/"+xslFile );	
			}

			return true;
		}else{
			return false;
		}
	}

	/* ********************************************
	 * servletFileExists()
	 * ********************************************
	 * In the normal operation mode, we will call
	 * the standard component.servletFileExists(..)
	 * method.
	 *
	 * If the servletFileMap has been initialized,
	 * then we will override this call, using
	 * the test bench logic. First we have to look
	 * up our directory path by factory name, then
	 * check whether the file exists below that
	 * directory and the component class name.
	 *
	 * @param cmpnt
	 * @param path
	 * @return If a servlet file exists, return true, otherwise false
	 *********************************************************************/
	private boolean servletFileExists(Component cmpnt, String path) throws AspireException{
		// Are we using the normal mechanism or the test bench mechanism
		if( theApp.getServletFilesMap()==null )
			return cmpnt.servletFileExists(path);

		// Use the test bench version
		Map<String, String> servletMap = theApp.getServletFilesMap();
		
		// Get the directory
		String dir = servletMap.get( cmpnt.getComponentFactory().getName() );		
		if(dir==null){
			// Attempt to use the normal mechanism!
			return cmpnt.servletFileExists(path);
		}else{
			// We found the directory in the hash map
			File f = new File(dir+"/" + cmpnt.getClass().getName() + "/" + path); 
			
			// Return true or false... depends on if the file exists or not
			if( !f.exists() )
				return false;
			else if( f.isDirectory() )
				return false;
			else
				return true;
		}
	}

	private void addAttributes( AspireObject cmpntStatus, HttpServletRequest req, Component cmpnt ){
		// Build the server information
		String server = req.getScheme() + "://" + req.getServerName() + (req.getServerPort()==80 ? "" : ":"+req.getServerPort() );

		// Add the server and application location
		cmpntStatus.setAttribute("server", server );
		cmpntStatus.setAttribute("application", req.getServletPath() );
		if( cmpnt!=null && cmpnt!=theApp.getAppComponent() )
			cmpntStatus.setAttribute("component", cmpnt.getName() );
	}

	private void setHeader( HttpServletResponse rsp, boolean json, boolean jsonp ){
		if( jsonp ){
			rsp.setContentType("application/javascript; charset=UTF-8");
		}else if( json ){
			rsp.setContentType("application/json; charset=UTF-8");			
		}else{
			rsp.setContentType("text/xml; charset=UTF-8");
		}

		// Keep the responses out of shared caches
		rsp.setHeader("Cache-Control", "private"); 
	}

	private void parseMultipartData(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		ServletFileUpload upload = new ServletFileUpload();

		theApp.appComponent.debug("Processing file upload.");
		try{
			FileItemIterator iter = upload.getItemIterator(req);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				InputStream stream = item.openStream();
				if (item.isFormField()) {
					String paramValue = Streams.asString(stream);
					theApp.appComponent.debug("Form field " + name + " with value " + paramValue + " detected.");
				} else {
					theApp.appComponent.debug("File field " + name + " with file name " + item.getName() + " detected.");
					
					String aspireHome = System.getProperty("com.tallanix.aspire.home");
					// Keep only the file name so the upload stays inside the uploads directory
					String uploadName = new File(String.valueOf(item.getName())).getName();
					String fileName = (StringUtilities.isNotEmpty(aspireHome)?aspireHome+File.separator:"")+UPLOADS_DIRECTORY+File.separator+uploadName;
					File file = new File(fileName);
					file.getParentFile().mkdirs();
					FileUtilities.writeInputStreamToFile(stream, file);

					theApp.appComponent.debug("File %s uploaded successfully.",fileName);
					
				}
			}
		}catch(Exception e){
			theApp.appComponent.error(e,"Failed to process file upload.");
			sendError(rsp, 500, "Failed to process file upload. Message: %s", e.getMessage());
		}
	}
}

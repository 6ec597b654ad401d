/*
 * Holds string constants for the HTTP exchange between nodes: protocol, methods, status words,
 * message type names, header names and form field names. Several entries (METHOD, URL,
 * Protocol-Version, Response-Code, Response-Message) are keys that HttpMessageReader puts into its
 * header map for the parts of the first line, not headers received on the wire.
 */
package com.tallanix.aspire.distributed;

public class HttpMessage {

	public static final String PROTOCOL = "HTTP/1.1";

	public static final String METHOD = "Method";

	/**
	 * readHttpHeaders accepts only this and GET as request methods, compared ignoring case.
	 */
	public static final String POST = "POST";

	public static final String GET = "GET";

	public static final String SUCCESS = "success";
	
	public static final String ERROR = "error";
	

	public class Type {

		public static final String JOB = "job";

		public static final String JOB_FORM = "job-form";
		
		public static final String RECEIPT_FORM = "receipt-form";

		public static final String RECEIPT = "receipt";
		
		public static final String RESOURCES = "resources";
	}

	public class Parameter {
		
		public static final String UNIT_TEST_FILE = "X-Unit-Test-File";
		
		public static final String HOST = "Host";

		public static final String CONTENT_TYPE = "Content-Type";

		/**
		 * Spelled the same as the Content-Length header that HttpMessageWriter.endHeaders writes.
		 */
		public static final String CONTENT_LENGTH = "Content-Length";

		public static final String PROTOCOL_VERSION = "Protocol-Version";

		public static final String RESPONSE_CODE = "Response-Code";

		public static final String RESPONSE_MESSAGE = "Response-Message";

		public static final String URL = "URL";

		public static final String PIPELINE_MANAGER = "PM";

		public static final String JOB_ID = "X-Job-Id";
		
		public static final String RECEIPT = "X-Receipt";

		public static final String RETURN_HOST = "X-Return-Host";

		public static final String PIPELINE = "X-Pipeline";

		public static final String STAGE = "X-Stage";
		
		public static final String DOCUMENT = "doc";
		
		public static final String RESULT = "result";

		public class Form {

			public static final String JOB_ID = "Id";

			public static final String RECEIPT = "Receipt";

			public static final String RETURN_HOST = "ReturnHost";
			
			public static final String PIPELINE = "Pipeline";

			public static final String STAGE = "Stage";

		}

	}

	

}

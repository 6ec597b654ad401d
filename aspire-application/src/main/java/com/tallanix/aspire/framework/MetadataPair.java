package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class which represents a field to map. The basic function of the metadata mapper
 * is to find a field with the name stored in from in the set of metadata passed to it and
 * store it in a field in the document named to.
 */
public class MetadataPair {
	String from = null;
	String to = null;
	String dateTimeFormat = null;
	String dateFormat = null;
	/**
	 * Holds whichever format was set last; dateTimeFormat being non-null selects date-time output.
	 */
	SimpleDateFormat sdf = null;
	
	/**
	 * Constructor used in SimpleDigester 
	 */
	MetadataPair() {
	}
	
	/**
	 * Constructor 
	 * @param from
	 * @param to
	 * @param dateFmt
	 * @param dateTimeFmt
	 * @throws AspireException
	 */
	MetadataPair(String from, String to, String dateFmt, String dateTimeFmt) throws AspireException {
		// Only this constructor checks from and to; the digester path uses the no-arg constructor.
		if (StringUtilities.isEmpty(from) || StringUtilities.isEmpty(to)) {
			throw new AspireException("com.tallanix.framework.MetadataPair",
					"Metadata pair must include \"from\" and \"to\" values");
		}
		setFrom(from);
		setTo(to);
		setDateFormat(dateFmt);
		setDateTimeFormat(dateTimeFmt);
	}
	
	/**
	 * Constructor 
	 * @param from
	 * @param to
	 * @throws AspireException
	 */
	MetadataPair(String from, String to) throws AspireException {
		this(from, to, null, null);
	}
	
	
	/**
	 * Getter - retrieve from 
	 * @return
	 */
	public String getFrom() {
		return from;
	}
	/**
	 * Setter - set the from field name
	 * @param from
	 */
	public void setFrom(String from) {
		this.from = from;
	}
	/**
	 * Getter - get the to field name
	 * @return
	 */
	public String getTo() {
		return to;
	}
	/**
	 * Setter - set the to field name
	 * @param to
	 */
	public void setTo(String to) {
		this.to = to;
	}

	public boolean hasFormatting() {
		return sdf != null;
	}
	
	/**
	 * Set the date format string
	 * @param dateFormat
	 */
	public void setDateFormat(String dateFormat) throws AspireException {
		// Empty formats are ignored and leave any earlier formatter in place.
		if (StringUtilities.isEmpty(dateFormat)) return;
		this.dateFormat = dateFormat;
		this.sdf = new SimpleDateFormat(dateFormat);
	}
	
	/**
	 * @param dateTimeFormat the dateTimeFormat to set
	 */
	public void setDateTimeFormat(String dateTimeFormat) throws AspireException {
		if (StringUtilities.isEmpty(dateTimeFormat)) return;
		this.dateTimeFormat = dateTimeFormat;
		// Replaces a formatter built from a date format, since the constructor sets this one
		// second.
		sdf = new SimpleDateFormat(dateTimeFormat);
		// A quoted 'Z' is literal text and sets no zone, so such values are read as GMT.
		if (dateTimeFormat.endsWith("'Z'")) {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}
	
	
	/**
	 * @param inputS
	 * @return
	 * @throws ParseException
	 */
	public String parseFormat(String inputS) throws ParseException {
		Date d;
		// SimpleDateFormat is not thread-safe, and one pair is shared by every mapper of a
		// factory.
		synchronized (this) {
			d = sdf.parse(inputS);
		}
		if (dateTimeFormat != null) {
			return DateTimeUtilities.getDateAsISO8601DateTime(d);
		}
		else {
			return DateTimeUtilities.getDateAsISO8601Date(d);
		}
	}
	
}

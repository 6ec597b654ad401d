package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

/**
 *  {@link MavenInfo} can be used to represent a Maven artifact. Information to be represented can be: groupId, artefactId, packaging, version, and scope.
 *  This class also has a static field to represent a default packaging of "jar" -- See {@link #DEFAULT_PACKAGING}.
 */
public class MavenInfo {
	
	/** The default packaging is "jar". **/
	public static final String DEFAULT_PACKAGING = "jar";
	/**
	 * All fields stay null until set; null parts are left out of toString, toStringAll and
	 * addStatus.
	 */
	String groupId = null;
	String artifactId = null;
	String packaging = null;
	String version = null;
	String scope = null;
	
	/**
	 * Default constructor with no arguments.
	 */
	public MavenInfo() {
	}
	
	/**
	 * This constructor takes a Maven coordinates String and sets the appropriate values (groupId, artifactId, and version).
	 * 
	 * @param mavenCoordinates The Maven coordinates String to parse.
	 * @throws AspireException
	 */
	public MavenInfo(String mavenCoordinates) throws AspireException
	{
		setMavenCoordinates(mavenCoordinates);
	}
	
	/**
	 * Constructor taking the three attributes of a Maven artifact: groupId, artifactID and version. 
	 * 
	 * @param groupId
	 * @param artifactId
	 * @param version
	 */
	public MavenInfo(String groupId, String artifactId, String version) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}

	/**
	 * "a" sets only artifactId, "g:a" sets groupId and artifactId, and "g:a:1.0" sets all three;
	 * four or more parts raise AspireException. Fields not named keep their previous values. split
	 * drops trailing empty parts, so "g:a:" is read as "g:a".
	 */
	public void setMavenCoordinates( String mavenCoordinates ) throws AspireException
	{
		String[] components = mavenCoordinates.split(":");
		switch(components.length) {
		case 1:
			setArtifactId(components[0]);
			break;
		case 2:
			setGroupId( components[0] );
			setArtifactId( components[1] );
			break;
		case 3:
			setGroupId( components[0] );
			setArtifactId( components[1] );
			setVersion( components[2] );
			break;
		default:
			throw new AspireException("MavenInfo.bad-coordinates", "The Maven coordinates specified for a component are improperly formed. Valid formats: \"group:artifact:version\", \"group:artifact\", or \"artifact\".");
		}
	}

	/**
	 * Get the groupID of this Maven object.
	 * @return The groupID value.
	 */
	public String getGroupId() {
		return groupId;
	}
	
	/**
	 * Set the groupID value.
	 * @param groupId The groupID value.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Get the artifactID of this Maven object.
	 * @return The artifactID value.
	 */
	public String getArtifactId() 
	{
		return artifactId;
	}
	
	/**
	 * Set the artifactID value.
	 * @param artifactId The artifactID value.
	 */
	public void setArtifactId(String artifactId) 
	{
		this.artifactId = artifactId;
	}
	
	/**
	 * Get the packaging of this Maven object.
	 * @return The packaging value.
	 */
	public String getPackaging() 
	{
		return packaging;
	}
	
	/**
	 * Set the packaging value.
	 * @param packaging The packaging value.
	 */
	public void setPackaging(String packaging) 
	{
		this.packaging = packaging;
	}
	
	/**
	 * Get the version of this Maven object.
	 * @return The version value.
	 */
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * Set the version value.
	 * @param version The version value.
	 */
	public void setVersion(String version) 
	{
	
		this.version = version;
	}

	/**
	 * Get the scope of this Maven object.
	 * @return The scope value.
	 */
	public String getScope() {
		return scope;
	}
	
	/**
	 * Set the scope value.
	 * @param scope The scope value.
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Checks whether this artifact matches the target by artifactID, groupID
	 * and version ("LATEST" and "RELEASE" in the target match any version, "RELEASE" only non-hyphenated ones).
	 * @param mavenTarget
	 * @return true if this artifact matches the target, false otherwise.
	 */
	public boolean isMatchFor(MavenInfo mavenTarget) throws AspireException 
	{
		// Make sure its got the right values.
		checkForNull(this, getArtifactId(), "artifactId");
		// The target's version may be null, which matches any version; the other four values must
		// be set or AspireException is raised.
		checkForNull(this, mavenTarget.getArtifactId(), "artifactId");
		checkForNull(this, getGroupId(), "groupId");
		checkForNull(this, mavenTarget.getGroupId(), "groupId");
		checkForNull(this, getVersion(), "version");
		
		if(!getArtifactId().equals(mavenTarget.getArtifactId()))
			return false;
		if(!getGroupId().equals(mavenTarget.getGroupId()))
			return false;
		String miVersion = mavenTarget.getVersion();

		// For the match check, we want to reverse the "RELEASE" or "LATEST" to a checkVersion of null.
		boolean checkForRelease = false;
		// "LATEST" matches any version. "RELEASE" matches only versions without a hyphen, e.g.
		// 1.2.0 but not 1.2.0-SNAPSHOT.
		if(miVersion != null)
		{
			if(miVersion.equals("LATEST"))
				miVersion = null;
			else if(miVersion.equals("RELEASE"))
			{
				miVersion = null;
				checkForRelease = true;
			}
		}
		boolean releaseOk = true;
		if(checkForRelease && getVersion().contains("-"))
			releaseOk = false;
		
		if(miVersion == null)
			return releaseOk;
		// Otherwise versions must be equal strings, so "1.0" does not match "1.0.0".
		return getVersion().equals(miVersion);
	}

	private void checkForNull(MavenInfo mi, String fieldS, String fieldName) throws AspireException
	{
		if(fieldS != null)
			return;
		throw new AspireException("MavenInfo.check-components", "The %s in the Maven object %s is null when searching for " +
				"matching bundles. This is likely an internal error which points to a bug in the software.",
				fieldName, mi.toStringAll());
	}
	
	public int versionToInteger()
	{
		return versionToInteger(getVersion());
	}

	/**
	 * Packs a version into one int for ordering: major*100000 + minor*1000 + patch*10, plus 1
	 * unless it is a SNAPSHOT. For example, "2.3.4" gives 203041 and "2.3.4-SNAPSHOT" gives
	 * 203040, so a release sorts just above its snapshot. A non-numeric major gives -1, and parts
	 * past the third are ignored.
	 */
	public static int versionToInteger(String version)
	{
		// Dots and hyphens both split. "1.2-SNAPSHOT" gives [1, 2, SNAPSHOT], and the non-numeric
		// third part adds 0.
		String[] versionComponents = version.split("[\\.-]");
		
		int versionInt = 0;
		try {
			versionInt += (Integer.parseInt(versionComponents[0]) * 100000);
		} catch(Exception e) {
			return -1;
		}

		try {
			if(versionComponents.length > 1)
				versionInt += (Integer.parseInt(versionComponents[1]) * 1000);
		} catch(Exception e) {
		}
		
		try {
			if(versionComponents.length > 2)
				versionInt += (Integer.parseInt(versionComponents[2]) * 10);
		} catch(Exception e) {
		}
		
		// A case-sensitive match anywhere in the string.
		if(!version.contains("SNAPSHOT"))
			versionInt += 1;
		
		return versionInt;
	}
	
	/**
	 * Represents the current Maven object as a String.
	 */
	public String toString()
	{
		// For example "g:a:1.0"; with no groupId it is "a:1.0".
		return String.format("%s%s%s", 
				getGroupId() == null ? "" : getGroupId()+":", 
				getArtifactId() == null ? "" : getArtifactId(),
				getVersion() == null ? "" : ":" + getVersion());
	}

	/**
	 * Represents the current Maven object as a verbose String. It will include more data than just the toString method.
	 * @return The current MavenInfo "all" String object.
	 */
	public String toStringAll()
	{
		return String.format("%s%s%s", 
				getGroupId() == null ? "" : getGroupId()+":", 
				getArtifactId() == null ? "" : getArtifactId(),
				getVersion() == null ? "" : ":" + getVersion()
			) +
			(getScope() != null ? " scope="+getScope() : "") +
			(getPackaging() != null ? " packaging="+getPackaging() : "");
	}

	/**
	 * For a given AspireObject object, this method adds an artifact.
	 * @param status The AspireObject object.
	 */
	public void addStatus(AspireObject status) throws AspireException {
		// The artifact child is added even when all three values are null.
		AspireObject ao = status.add("artifact");
		if(getGroupId() != null)
			ao.setAttribute("groupId", getGroupId());
		if(getArtifactId() != null)
			ao.setAttribute("artifactId", getArtifactId());
		if(getVersion() != null)
			ao.setAttribute("version", getVersion());
	}
}

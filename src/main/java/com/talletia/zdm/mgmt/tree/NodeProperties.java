package com.talletia.zdm.mgmt.tree;

public class NodeProperties {
	
	/**
	 * The only format names setFormat accepts. Matching ignores case and the stored value is
	 * lower-cased, so "B64" is kept as "b64".
	 */
	public static final String[] FORMATS = {
		"b64",
		"bool",
		"chr",
		"float",
		"int",
		"node",
		"null",
		"xml",
		"date",
		"time"
	};
	/**
	 * Plain holders: no setter except setFormat checks its input.
	 */
	private String acl;
	private String format;
	private String name;
	private String size;
	private String title;
	private String tstamp;
	private String type;
	private String verNo;

	public NodeProperties(){
		
	}
	
	/**
	 * Returns acl.
	 * @return acl
	 */
	public String getAcl() {
		return acl;
	}

	/**
	 * Sets the value of acl.
	 * @param acl acl value
	 */
	public void setAcl(String acl) {
		this.acl = acl;
	}

	/**
	 * Returns format.
	 * @return format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Sets the value of format.
	 * @param format format value
	 */
	public void setFormat(String format) {
		
		// A format not in FORMATS, including null, throws. The previous format is then kept
		// unchanged.
		for (int i = 0; i < FORMATS.length; i++) {

			if (FORMATS[i].equalsIgnoreCase(format)) {
				
				// Stores the caller's string lower-cased, not the FORMATS entry.
				this.format = format.toLowerCase();
				return;
			}
		}

		throw new IllegalArgumentException("Format '" + format + "' is not valid");
		
	}

	/**
	 * Returns name.
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of name.
	 * @param name name value
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns size.
	 * @return size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * Sets the value of size.
	 * @param size size value
	 */
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Returns title.
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the value of title.
	 * @param title title value
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns tstamp.
	 * @return tstamp
	 */
	public String getTstamp() {
		return tstamp;
	}

	/**
	 * Sets the value of tstamp.
	 * @param tstamp tstamp value
	 */
	public void setTstamp(String tstamp) {
		this.tstamp = tstamp;
	}

	/**
	 * Returns type.
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of type.
	 * @param type type value
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns verNo.
	 * @return verNo
	 */
	public String getVerNo() {
		return verNo;
	}

	/**
	 * Sets the value of verNo.
	 * @param verNo verNo value
	 */
	public void setVerNo(String verNo) {
		this.verNo = verNo;
	}
	
	@Override
	public String toString(){
		
		StringBuilder builder = new StringBuilder();

		return builder.toString();
	}
	
}

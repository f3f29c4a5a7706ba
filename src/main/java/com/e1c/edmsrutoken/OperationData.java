/*
 * Holds one operation's inputs in public mutable fields: metadata and settings strings, byte and
 * string payloads and a PIN; the two-argument constructor leaves the last three null.
 */
package com.e1c.edmsrutoken;

class OperationData {

	public String jOpMetadata;
	public String jSettings;
	public byte[] data;
	public String sdata;
	public String pincode;

	public OperationData() {
		super();
	}

	public OperationData(String jOpMetadata, String jSettings, byte[] data, String sdata, String pincode) {
		this.jOpMetadata = jOpMetadata;
		this.jSettings = jSettings;
		this.data = data;
		this.sdata = sdata;
		this.pincode = pincode;
	}

	public OperationData(String jOpMetadata, String jSettings) {
		this.jOpMetadata = jOpMetadata;
		this.jSettings = jSettings;
	}
}

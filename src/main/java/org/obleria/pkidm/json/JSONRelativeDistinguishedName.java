/*
 * Plain JSON data holder with one public string field per named attribute; unset attributes stay
 * null.
 */
package org.obleria.pkidm.json;

public class JSONRelativeDistinguishedName {

	public String C;
	public String ST;
	public String O;
	public String OU;
	public String S;
	public String L;
	public String DC;
	public String T;
	public String G;
	public String SN;
	public String CN;
	public String SERIALNUMBER;
	public String DNQ;
	public String E;
	public String UID;
}

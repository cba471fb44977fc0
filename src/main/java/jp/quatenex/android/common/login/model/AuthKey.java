/*
 * Holds a key name with its nvalue and evalue strings, all empty by default, printable via
 * toString.
 */
package jp.quatenex.android.common.login.model;

public class AuthKey {
	public String keyName = "";
	public String nvalue = "";
	public String evalue = "";
	@Override
	public String toString() {
		return String.format("keyName = %s, nValue = %s, eValue = %s", keyName, nvalue, evalue);
	}
}

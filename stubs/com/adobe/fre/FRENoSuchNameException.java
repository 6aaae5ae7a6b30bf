// Stand-in for the Adobe AIR runtime's exception of this name (the AIR runtime is a host program that
// no registry serves); only what the extension catches.
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
	public FRENoSuchNameException(String message) {
		super(message);
	}
}

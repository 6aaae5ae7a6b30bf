// Stand-in for the Adobe AIR runtime's exception of this name (the AIR runtime is a host program that
// no registry serves); only what the extension catches.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
	public FREWrongThreadException(String message) {
		super(message);
	}
}

// Stand-in for the Adobe AIR runtime's FREObject: an ActionScript value held on the Java side, an int,
// a double, a String, or an object with named properties.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing here checks the calling thread or the object's validity, so FREWrongThreadException and
 * FREInvalidObjectException are never thrown, unlike the AIR runtime, which throws them for calls
 * off its thread or on an invalid object.
 */
public class FREObject {
	private final Object value;
	private final Map<String, FREObject> properties = new HashMap<String, FREObject>();

	/** Host side: a plain ActionScript Object with no properties yet. */
	public FREObject() {
		this(null);
	}

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(Integer.valueOf(value));
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject(Double.valueOf(value));
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof Double) {
			return (int) ((Double) value).doubleValue();
		}
		throw new FRETypeMismatchException("not a number: " + value);
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		throw new FRETypeMismatchException("not a number: " + value);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		if (value instanceof String) {
			return (String) value;
		}
		throw new FRETypeMismatchException("not a String: " + value);
	}

	public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
		synchronized (properties) {
			if (!properties.containsKey(name)) {
				throw new FRENoSuchNameException(name);
			}
			return properties.get(name);
		}
	}

	public void setProperty(String name, FREObject propertyValue) throws FRETypeMismatchException,
			FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREReadOnlyException,
			FREWrongThreadException {
		if (value != null) {
			throw new FREReadOnlyException("a " + value.getClass().getSimpleName() + " has no properties");
		}
		synchronized (properties) {
			properties.put(name, propertyValue);
		}
	}
}

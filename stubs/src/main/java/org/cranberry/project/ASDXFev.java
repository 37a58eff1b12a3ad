package org.cranberry.project;

/**
 * Stand-in for the authorisation library that gates scheduled actions and data extractors per
 * database. The gate is on and refuses every action.
 */
public class ASDXFev {

	public enum TYPE {
		job, expdata
	}

	public static boolean isOn() {
		return true;
	}

	public static ASDXFev get(TYPE type, String domain) {
		return new ASDXFev();
	}

	public boolean is(String uid) {
		return false;
	}
}

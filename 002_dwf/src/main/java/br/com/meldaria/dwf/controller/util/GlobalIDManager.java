/*
 * Generates a unique ID per launcher request and adds it to the outgoing parameters, either as a
 * query-string part or a map entry. It records the ID under the main session ID in a static map
 * shared by all threads. removeGlobalIDsForThisSession removes and returns a session's IDs, or
 * null if it has none.
 */
package br.com.meldaria.dwf.controller.util;

import com.meldaria.util.UIDGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GlobalIDManager {

	/**
	 * All reads and writes synchronize on this map.
	 */
	private final static Map<String, Collection<String>> globalIDsPerSessionID = new HashMap<String, Collection<String>>();

	public static void generateGlobalIDForFlexLauncher(String mainsSessionID,
			StringBuffer params) {
		// A null session ID or null params generates and records nothing.
		if (mainsSessionID == null || params == null) {
			return;
		}
		
		String globalID = generateID();
		
		params.append("&globalID=").append(globalID);
		
		registryGlobalIDForSession(mainsSessionID, globalID);
	}

	public static void generateGlobalIDForHtml5Launcher(String mainsSessionID,
			Map<String, String> params) {
		if (mainsSessionID == null || params == null){
			return;
		}
		
		String globalID = generateID();
		
		params.put("GLOBALID", globalID);
		
		registryGlobalIDForSession(mainsSessionID, globalID);
	}
	
	private static String generateID() {
		return UIDGenerator.getNextID();
	}

	private static void registryGlobalIDForSession(String sessionID,
			String globalID) {
		synchronized (globalIDsPerSessionID) {
			Collection<String> globalIDs = globalIDsPerSessionID.get(sessionID);
			
			// The first ID for a session creates its list; later IDs are appended to it.
			if (globalIDs == null){
				globalIDs = new ArrayList<String>();
				globalIDsPerSessionID.put(sessionID, globalIDs);
			}
			globalIDs.add(globalID);
		}
	}
	
	public static Collection<String> removeGlobalIDsForThisSession(String mainSessionID){
		synchronized (globalIDsPerSessionID) {
			return globalIDsPerSessionID.remove(mainSessionID);
		}
	}

}

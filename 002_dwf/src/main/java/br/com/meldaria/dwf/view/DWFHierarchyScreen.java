/*
 * Per-session registry that maps each detail screen code to its master screen code, stored in the
 * HTTP session under HIERARCHY_SCREEN.
 */
package br.com.meldaria.dwf.view;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DWFHierarchyScreen implements Serializable {
	private Map hierarchyScreens = new HashMap();

	private DWFHierarchyScreen() {
	}

	/**
	 * Needs a session bound to the current thread through ThreadLocalWrapper and throws otherwise;
	 * the first call in a session creates and stores the instance.
	 */
	public static DWFHierarchyScreen getInstance() {
		HttpSession session = ThreadLocalWrapper.getSession();
		if (session == null) {
			throw new IllegalStateException("Erro interno: N\u00e3o existe uma sess\u00e3o aberta.");
		}
		DWFHierarchyScreen hierarchyScreen = (DWFHierarchyScreen) session.getAttribute("HIERARCHY_SCREEN");
		if (hierarchyScreen == null) {
			hierarchyScreen = new DWFHierarchyScreen();
			session.setAttribute("HIERARCHY_SCREEN", hierarchyScreen);
		}
		return hierarchyScreen;
	}

	public void setMasterScreen(String codScreenDetail, String codScreenMaster) {
		hierarchyScreens.put(codScreenDetail, codScreenMaster);
	}

	public String getMasterScreen(String codScreenDetail) {
		return (String) hierarchyScreens.get(codScreenDetail);
	}

	/**
	 * True only when a non-null master was registered, so registering a null master marks the
	 * screen as not a detail.
	 */
	public boolean isDetail(String codScreenDetail) {
		return hierarchyScreens.get(codScreenDetail) != null;
	}
}

/*
 * DWR access control that rejects each remote call whose request fails
 * ValidaLoginSession.validaSessaoDwr. It does so by throwing IllegalArgumentException with the
 * marker message --loginCheckFail-- before the default checks run.
 */
package br.com.meldaria.dwf.controller.dwr;

import br.com.meldaria.dwf.controller.servlet.ValidaLoginSession;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import uk.ltd.getahead.dwr.Creator;
import uk.ltd.getahead.dwr.impl.DefaultAccessControl;

public class CheckLoginAccessControl extends DefaultAccessControl {

	@Override
	public String getReasonToNotExecute(HttpServletRequest req, Creator creator, String className, Method method) {
		if (!ValidaLoginSession.validaSessaoDwr(req))
			throw new IllegalArgumentException("--loginCheckFail--");
		// Only a request with a validated session reaches the default access rules.
		return super.getReasonToNotExecute(req, creator, className, method);
	}
}

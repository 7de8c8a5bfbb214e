package com.welreren.oms.invoker.auth;

import org.springframework.security.core.Authentication;

public interface SessionService {
	void unregisterSession(Authentication aAuthentication);
	SessionTokenAuthentication findSession(String aToken);
}

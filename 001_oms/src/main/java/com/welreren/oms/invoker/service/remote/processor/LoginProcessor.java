/*
 * Authenticates a connection from a login message. The credentials are wrapped in a Spring
 * UsernamePasswordAuthenticationToken and handed to the service's initUserSession, and the session
 * token it returns supplies the authorities, token and user name in the "login" reply. A
 * connection that already has a user session gets an error reply and keeps its session. On any
 * failed authentication the processor replies itself, closes the connection and returns null.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Handles login-message
 */
public class LoginProcessor implements RemoteMessageProcessor{
    private static final Log log=LogFactory.getLog("eoms.invoker.service.remote.processor.login");

    @Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    	// Both credential fields are read through getStringMandatory before the session check, so
    	// this happens even when the connection is already logged in.
    	String user=aMessage.getStringMandatory("user");
    	UsernamePasswordAuthenticationToken token=new  UsernamePasswordAuthenticationToken(
    			user,
    			aMessage.getStringMandatory("password")
    	);
    	
    	// This error is returned as an ordinary response and the connection stays open; only the
    	// failure paths below close it.
    	if(aService.getUserSession()!=null){
    		return new RemoteMessage()
    			.withType("error")
        		.withErrorCode("error.undefined")
        		.withErrorDetails("already.logged-in")
        		.withMessage("already logged in -> unable to login user["+user+"]")
        		.withCorrelationID(aMessage)
        	;
    	}
    	
    	try{
        	SessionTokenAuthentication authToken=aService.initUserSession(token);
        	return new RemoteMessage().withType("login")
        			.with("authorities", authToken.getAuthorities())
        			.with("authToken", authToken.getToken())
        			.with("userName", authToken.getPrincipal())
        			.withCorrelationID(aMessage)
        	;
    	}catch(BadCredentialsException e){
			// Bad credentials are logged as a warning without a stack trace, while any other
			// failure below is logged as an error with it; both send the same access-denied reply.
			log.warn("bad credentials for user["+user+"]");
			replyWithError(aService,aMessage,user);
			// Returns null because the error reply has already been sent directly through the
			// service.
			return null;
    	}catch(Throwable t){
    		log.error("can't process login-message",t);
			replyWithError(aService,aMessage,user);
			return null;
    	}
    }
    
    /**
     * Sends an access-denied error correlated with the login message, then closes the connection,
     * so a failed login also ends that connection.
     */
    private void replyWithError(RemoteMessageService aService,RemoteMessage aMessage,String aUser) throws Exception{
		aService.reply(new RemoteMessage().withType("error")
			.withErrorCode("error.access-denied")
			.withMessage("unable to login user ["+aUser+"]")
			.withCorrelationID(aMessage)
		);
		aService.closeConnection();
    }

}

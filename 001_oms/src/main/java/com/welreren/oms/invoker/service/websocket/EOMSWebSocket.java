/*
 * Serves one client connection over a WebSocket. Incoming text is parsed by Gson into a
 * RemoteMessage and checked against the login state. It is then dispatched through the shared
 * processor registry, and the reply is sent back carrying the request's correlation ID.
 * Per-connection state is the session, the login tokens, the lazily built client property map and
 * the periodic-update timestamp; a handshake with server name, version and client settings is sent
 * on connect. Processors call back into the RemoteMessageService methods for login, logout,
 * subscriptions, hold and resume, termination and worker control, and subscription output arrives
 * through accept and leaves through the same synchronized reply.
 */
package com.welreren.oms.invoker.service.websocket;

import com.google.gson.Gson;
import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.reactive.SubscriptionManager;
import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;
import com.welreren.oms.invoker.service.remote.processor.RemoteMessageProcessorException;
import com.welreren.oms.invoker.service.remote.processor.RemoteMessageProcessorRegistry;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerService;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class EOMSWebSocket implements RemoteMessageService, Consumer<RemoteMessage> {
    private static final long MS_TO_NANOS = 1000 * 1000L;
    /**
     * Kept in nanoseconds so it can be compared with System.nanoTime differences: 15000 ms ×
     * 1,000,000 = 15,000,000,000 ns, which is 15 seconds.
     */
    private static final long MIN_PERIODIC_UPDATE_INTERVAL = 15000 * MS_TO_NANOS;
    private static final String CLIENT_PROPERTIES_PREFIX = "oms.invoker.web-client.";
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("spooler.http.websocket");
    private final Gson gson;
    private final AuthenticationService authenticationService;
    private final RemoteMessageProcessorRegistry processorRegistry;
    private final SystemInfoService systemInfoService;
    private final SystemService systemService;
    private final WorkerService workerService;
    private final ProcessServiceRemote processService;
    private final SubscriptionManager subscriptionManager;
    private Session session;
    /**
     * System.nanoTime value of the last accepted periodic update; zero until the first one.
     */
    private long lastUpdateTimestamp;
    /**
     * Credentials given to initUserSession, kept for the principal shown by toString.
     */
    private UsernamePasswordAuthenticationToken authToken;
    /**
     * Null while nobody is logged in; processMessage then refuses every type except handshake and
     * login.
     */
    private SessionTokenAuthentication sessionToken;
    /**
     * Client settings taken from system properties with the prefix stripped, built on the first
     * handshake and reused after that.
     */
    private Map<String, Object> clientProperties;

    public EOMSWebSocket(Session aSession, EOMSWebSocketsService aWebSocketsService) {
        gson = aWebSocketsService.getGson();
        processorRegistry = aWebSocketsService.getProcessorRegistry();
        systemInfoService = aWebSocketsService.getSystemInfoService();
        authenticationService = aWebSocketsService.getAuthenticationService();
        workerService = aWebSocketsService.getWorkerService();
        processService = aWebSocketsService.getProcessService();
        systemService = aWebSocketsService.getSystemService();
        // The manager gets this socket as its consumer, so each message it emits goes through
        // accept and then reply to this client.
        subscriptionManager = aWebSocketsService.getSubscriptionManager(this);
        session = aSession;
    }

    public void onWebSocketMessage(Session aSession, String aTextMessage) {
        try {
            // Blank or whitespace-only frames are ignored and get no reply.
            if (aTextMessage.trim().length() > 0) {
                processMessage(gson.fromJson(aTextMessage, RemoteMessage.class));
            }
        } catch (Throwable t) {
            RemoteMessage errorMessage = getErrorMessage("unable to parse message", t, aTextMessage);
            log.error("client[" + toString() + "] " + errorMessage.get("message"), t);
            reply(errorMessage);
        }
    }

    private boolean requiresNoAuthorization(RemoteMessage aMessage) {
        String messageType = aMessage.getType();
        // The only two types accepted before a login.
        return "handshake".equals(messageType) || "login".equals(messageType);
    }

    private void processMessage(RemoteMessage aMessage) {
        RemoteMessage response = null;
        // For example, a subscribe sent before login gets error.access-denied, and the registry is
        // never consulted.
        if (!requiresNoAuthorization(aMessage) && sessionToken == null) {
            response = new RemoteMessage()
                    .withMessage("user is unauthorized")
                    .withType("error")
                    .withErrorCode("error.access-denied")
                    .withCorrelationID(aMessage);
        } else {
            try {
                response = processorRegistry.processMessage(this, aMessage);
            } catch (Throwable t) {
                response = getErrorMessage("unable to process message", t, aMessage);
                log.error("client[" + toString() + "] " + response.get("message"), t);
            }
        }
        // A processor may return null, in which case nothing is sent; otherwise the request's
        // correlation ID is copied onto the response here.
        if (response != null) {
            reply(response.withCorrelationID(aMessage));
        }
    }

    /**
     * The text is "reason -> throwable message". The code is error.invalid-message when the source
     * is raw text, the exception's own code and data for RemoteMessageProcessorException, and
     * error.undefined otherwise.
     */
    private RemoteMessage getErrorMessage(String aReason, Throwable aThrowable, Object aSourceMessage) {
        RemoteMessage errorMessage = new RemoteMessage()
                .withMessage(aReason + " -> " + aThrowable.getMessage())
                .withType("error")
                .with("sourceMessage", aSourceMessage);
        if (aSourceMessage instanceof String) {
            errorMessage.withErrorCode("error.invalid-message");
        } else if (aThrowable instanceof RemoteMessageProcessorException) {
            RemoteMessageProcessorException exception = (RemoteMessageProcessorException) aThrowable;
            errorMessage.withData(exception.getData()).withErrorCode(exception.getCode());
        } else {
            errorMessage.withErrorCode("error.undefined");
        }
        return errorMessage;
    }

    private RemoteMessage getHandshakeMessage() {
        String serverName = "UNKNOWN";
        String serverVersion = "UNKNOWN";
        // Each lookup is guarded on its own, so a failure leaves "UNKNOWN" for that field only and
        // the handshake is still built.
        try {
            serverName = systemInfoService.getServerDescriptor().getName();
        } catch (Throwable t) {
            log.error("can't obtain server name", t);
        }
        try {
            serverVersion = systemInfoService.getSystemVersion().getVersion();
        } catch (Throwable t) {
            log.error("can't obtain system version", t);
        }
        // Filled only on the first call. For example, key "oms.invoker.web-client.help-url" is
        // stored as "help-url"; later property changes are not seen by this connection.
        if (clientProperties == null) {
            clientProperties = new HashMap<>();
            for (Map.Entry<Object, Object> entry : systemInfoService.getProperties().entrySet()) {
                String key = entry.getKey().toString();
                if (key.startsWith(CLIENT_PROPERTIES_PREFIX)) {
                    clientProperties.put(key.substring(CLIENT_PROPERTIES_PREFIX.length()), entry.getValue());
                }
            }
        }
        RemoteMessage message = new RemoteMessage()
                .withType("handshake")
                .with("serverVersion", serverVersion)
                .withOptional("helpUrl", clientProperties.get("help-url"))
                .with("serverName", serverName);
        // The "false" default applies only when the key is absent; a key mapped to null gives null
        // and the field is left out. Any other value goes through Boolean.valueOf, so only a
        // case-insensitive "true" enables it.
        Object isRollbarEnabled = clientProperties.getOrDefault("rollbar-enabled", "false");
        return isRollbarEnabled == null ? message
                : message.with("rollbarEnabled", Boolean.valueOf(isRollbarEnabled.toString()));
    }

    /**
     * Ends the login on the authentication service if there is one; failures there are swallowed
     * so the disconnect is still logged.
     */
    public void onWebSocketClose(Session aSession, int aCloseCode, String aReason) {
        if (sessionToken != null) {
            try {
                authenticationService.unauthenticate(sessionToken);
            } catch (Throwable e) {
            }
        }
        log.info("client[" + toString() + "] disconnected"
                + " -> code " + aCloseCode + " [" + getCloseCodeString(aCloseCode) + "]"
                + ", " + (aReason == null ? "no reason specified" : "reason [" + aReason + "]"));
    }

    /**
     * Names the standard WebSocket close codes; 1004, 1014 and any other value give UNKNOWN.
     */
    private String getCloseCodeString(int aCloseCode) {
        switch (aCloseCode) {
            case 1000:
                return "NORMAL_CLOSURE";
            case 1001:
                return "GOING_AWAY";
            case 1002:
                return "PROTOCOL_ERROR";
            case 1003:
                return "CANNOT_ACCEPT";
            case 1005:
                return "NO_STATUS_CODE";
            case 1006:
                return "CLOSED_ABNORMALLY";
            case 1007:
                return "NOT_CONSISTENT";
            case 1008:
                return "VIOLATED_POLICY";
            case 1009:
                return "TOO_BIG";
            case 1010:
                return "NO_EXTENSION";
            case 1011:
                return "UNEXPECTED_CONDITION";
            case 1012:
                return "SERVICE_RESTART";
            case 1013:
                return "TRY_AGAIN_LATER";
            case 1015:
                return "TLS_HANDSHAKE_FAILURE";
        }
        return "UNKNOWN";
    }

    /**
     * Called once by the service when the session opens; it replaces the session given to the
     * constructor and sends the handshake.
     */
    public void onWebSocketConnect(Session aSession) {
        if (aSession == null) {
            throw new RuntimeException("session can't be null");
        }
        this.session = aSession;
        log.info("client[" + toString() + "] connected");
        reply(getHandshakeMessage());
    }

    public void onWebSocketError(Session aSession, Throwable aThrowable) {
        log.error("client[" + toString() + "] " + "received error", aThrowable);
    }

    public void performPeriodicUpdates() {
        long nowNano = System.nanoTime();
        // Throttle: returns early until at least 15 seconds have passed, and the timestamp moves
        // only when the check passes.
        if (nowNano - lastUpdateTimestamp < MIN_PERIODIC_UPDATE_INTERVAL) {
            return;
        }
        if (hasUser()) {
        }
        lastUpdateTimestamp = nowNano;
    }

    @Override
    public String toString() {
        // Used as the client tag in every log line: the principal after login, otherwise
        // ANONYMOUS, plus the host.
        return "web-socket: " + (authToken == null ? "ANONYMOUS" : authToken.getPrincipal()) + "@" + getHost();
    }

    public boolean isConnected() {
        return session.isOpen();
    }

    public RemoteEndpoint.Basic getRemote() {
        return session.getBasicRemote();
    }

    @Override
    public void broadcast(RemoteMessage aMessage) {
    }

    @Override
    public synchronized void reply(RemoteMessage aMessage) {
        if (!isConnected()) {
            return;
        }
        try {
            getRemote().sendText(gson.toJson(aMessage));
        } catch (Throwable t) {
            log.error("can't send message to client[" + toString() + "]", t);
        }
    }

    @Override
    public String getHost() {
        // Host from the request URI of the opening request.
        return session == null ? "not-connected" : session.getRequestURI().getHost();
    }

    @Override
    public void closeConnection() {
        // Only drops this connection's subscriptions; the session itself is left open.
        unsubscribeAll();
    }

    @Override
    public SessionTokenAuthentication initUserSession(UsernamePasswordAuthenticationToken aAuthToken) throws Exception {
        // Allowed once per connection. If authenticate throws, no field has been set yet, so the
        // client can try to log in again.
        if (getUserSession() != null) {
            throw new IllegalArgumentException("user can be set only once for each connection");
        }
        SessionTokenAuthentication token = authenticationService.authenticate(aAuthToken);
        authToken = aAuthToken;
        setUserSession(token);
        return token;
    }

    @Override
    public synchronized SessionTokenAuthentication getUserSession() {
        return sessionToken;
    }

    /**
     * Synchronized with getUserSession; replacing an existing token also clears the current
     * thread's security context.
     */
    private synchronized void setUserSession(SessionTokenAuthentication aToken) {
        if (sessionToken != null) {
            SecurityContextHolder.clearContext();
        }
        sessionToken = aToken;
    }

    private void restoreSecurityContext() {
        // Puts the session token on the current thread as the Spring Authentication so the process
        // service sees the caller; the caller must clear it afterwards.
        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
        ctx.setAuthentication(getUserSession());
        SecurityContextHolder.setContext(ctx);
    }

    private boolean hasUser() {
        return getUserSession() != null;
    }

    @Override
    public void closeUserSession() {
        // After this, every message except handshake and login is refused again until a new login.
        SessionTokenAuthentication token = getUserSession();
        if (token != null) {
            authenticationService.unauthenticate(token);
            setUserSession(null);
        }
    }

    @Override
    public synchronized String getSubscriptionId(String aTopic) {
        return subscriptionManager.getSubscriptionId(aTopic);
    }

    @Override
    public synchronized void subscribe(String aSubscriptionId, String aTopic, Map<String, Object> aParams) {
        subscriptionManager.subscribe(aSubscriptionId, aTopic, aParams);
    }

    @Override
    public synchronized void unsubscribe(String aSubscriptionId) throws Exception {
        subscriptionManager.unsubscribe(aSubscriptionId);
    }

    private synchronized void unsubscribeAll() {
        subscriptionManager.unsubscribeAll();
    }

    @Override
    public void accept(RemoteMessage aMessage) throws Exception {
        reply(aMessage);
    }

    @Override
    public boolean resumeProcessing() throws WorkerServiceException {
        workerService.resumeProcessing();
        // Returns the hold state read after the call, so true means processing is still on hold.
        return systemService.isProcessingOnHold();
    }

    @Override
    public boolean holdProcessing(boolean aForceHold) throws WorkerServiceException {
        workerService.holdProcessing(aForceHold);
        return systemService.isProcessingOnHold();
    }

    @Override
    public boolean terminateProcess(Long aProcessID, String aReason) {
        try {
            // The identity is set only for this call and cleared in finally so it does not stay on
            // the thread. Any failure is logged and reported as false.
            restoreSecurityContext();
            SecurityContext ctx = SecurityContextHolder.getContext();
            log.info("authenticated as: " + ctx.getAuthentication().getName());
            processService.terminateProcess(aProcessID, new HashMap(), aReason);
            return true;
        } catch (Throwable t) {
            log.error("can't terminate process [" + aProcessID + "]", t);
            return false;
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Override
    public WorkerDescriptor controlWorker(long aWorkerID, WorkerService.Command aCommand) throws Exception {
        return workerService.controlWorker(aWorkerID, aCommand);
    }

}

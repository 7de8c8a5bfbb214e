/*
 * Spring-configured hub that tracks open WebSocket connections by session ID and routes each
 * endpoint callback to that session's EOMSWebSocket. Its collaborators are injected through
 * setters and handed to every new socket through getters. The Gson instance and the message
 * processor registry are built lazily on first use and then shared by all sockets. Sessions are
 * added in onOpen and removed in onClose; message and error callbacks for a session that is not
 * registered throw IllegalStateException.
 */
package com.welreren.oms.invoker.service.websocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.monitoring.ProcessesMonitorData;
import com.welreren.oms.invoker.service.info.monitoring.SystemInfoMonitorData;
import com.welreren.oms.invoker.service.info.monitoring.WorkersMonitorData;
import com.welreren.oms.invoker.service.process.ProcessContainer;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.reactive.SubscriptionManager;
import com.welreren.oms.invoker.service.reactive.SubscriptionManagerFactory;
import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.json.IntegerAwareTypeAdapterFactory;
import com.welreren.oms.invoker.service.remote.json.ProcessAdapter;
import com.welreren.oms.invoker.service.remote.json.ProcessContainerAdapter;
import com.welreren.oms.invoker.service.remote.json.ProcessesMonitorDataAdapter;
import com.welreren.oms.invoker.service.remote.json.RemoteMessageAdapter;
import com.welreren.oms.invoker.service.remote.json.SystemInfoAdapter;
import com.welreren.oms.invoker.service.remote.json.SystemInfoMonitorDataAdapter;
import com.welreren.oms.invoker.service.remote.json.SystemMonitorDataAdapter;
import com.welreren.oms.invoker.service.remote.json.WorkerDescriptorAdapter;
import com.welreren.oms.invoker.service.remote.json.WorkerDescriptorContainerAdapter;
import com.welreren.oms.invoker.service.remote.json.WorkersMonitorDataAdapter;
import com.welreren.oms.invoker.service.remote.processor.EchoProcessor;
import com.welreren.oms.invoker.service.remote.processor.LoginProcessor;
import com.welreren.oms.invoker.service.remote.processor.LogoutProcessor;
import com.welreren.oms.invoker.service.remote.processor.ProcessingControlProcessor;
import com.welreren.oms.invoker.service.remote.processor.RemoteMessageProcessorRegistry;
import com.welreren.oms.invoker.service.remote.processor.SubscribeProcessor;
import com.welreren.oms.invoker.service.remote.processor.TerminateProcessesProcessor;
import com.welreren.oms.invoker.service.remote.processor.UnknownMessageProcessor;
import com.welreren.oms.invoker.service.remote.processor.UnsubscribeProcessor;
import com.welreren.oms.invoker.service.remote.processor.WorkerControlProcessor;
import com.welreren.oms.invoker.service.system.SystemMonitorData;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerService;

import io.reactivex.functions.Consumer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSWebSocketsService {

    private static final Log log = LogFactory.getLog("eoms.invoker.service.websocket.websockets-service");
    private SystemInfoService systemInfoService;
    private AuthenticationService authenticationService;
    private WorkerRegistry workerRegistry;
    private WorkerService workerService;
    private ProcessServiceRemote processServiceRemote;
    private SystemService systemService;
    private SubscriptionManagerFactory subscriptionManagerFactory;
    private Gson gson;
    private RemoteMessageProcessorRegistry processorRegistry;
    /**
     * Session ID to socket; an entry exists from a successful onOpen until onClose.
     */
    private final ConcurrentMap<String, EOMSWebSocket> sockets = new ConcurrentHashMap<>();

    public void start() {
    }

    public void stop() {
    }

    /**
     * A repeated session ID is refused. The socket is stored only after the connect step returns,
     * so if construction or the handshake throws, the session stays unregistered.
     */
    public void onOpen(Session aSession) {
        String sessionId = aSession.getId();
        if (sockets.containsKey(sessionId)) {
            throw new IllegalArgumentException("session with id[" + sessionId + "] is already registered");
        }
        EOMSWebSocket newSocket = createWebSocket(aSession);
        newSocket.onWebSocketConnect(aSession);
        sockets.put(aSession.getId(), newSocket);
    }

    public void onMessage(Session aSession, String aMessage) {
        getWebSocket(aSession.getId()).onWebSocketMessage(aSession, aMessage);
    }

    public void onError(Session aSession, Throwable aThrowable) {
        getWebSocket(aSession.getId()).onWebSocketError(aSession, aThrowable);
    }

    /**
     * The entry is removed before the socket is told, so a second close for the same ID throws
     * IllegalStateException.
     */
    public void onClose(Session aSession, CloseReason aCloseReason) {
        String sessionId = aSession.getId();
        EOMSWebSocket socket = sockets.remove(sessionId);
        if (socket == null) {
            throw new IllegalStateException("unknown session id[" + sessionId + "]");
        }
        // Only the numeric close code and the reason phrase reach the socket.
        socket.onWebSocketClose(aSession, aCloseReason.getCloseCode().getCode(), aCloseReason.getReasonPhrase());
    }

    private EOMSWebSocket createWebSocket(Session aSession) {
        return new EOMSWebSocket(aSession, this);
    }

    public void setSystemInfoService(SystemInfoService aSystemInfoService) {
        systemInfoService = aSystemInfoService;
    }

    public SystemInfoService getSystemInfoService() {
        return systemInfoService;
    }

    public void setSystemService(SystemService aSystemService) {
        systemService = aSystemService;
    }

    public SystemService getSystemService() {
        return systemService;
    }

    public void setAuthenticationService(AuthenticationService aAuthenticationService) {
        authenticationService = aAuthenticationService;
    }

    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    public void setWorkerService(WorkerService aWorkerService) {
        workerService = aWorkerService;
    }

    public WorkerService getWorkerService() {
        return workerService;
    }

    public void setWorkerRegistry(WorkerRegistry aWorkerRegistry) {
        workerRegistry = aWorkerRegistry;
    }

    public WorkerRegistry getWorkerRegistry() {
        return workerRegistry;
    }

    public void setProcessServiceRemote(ProcessServiceRemote aProcessServiceRemote) {
        processServiceRemote = aProcessServiceRemote;
    }

    public ProcessServiceRemote getProcessService() {
        return processServiceRemote;
    }

    public void setSubscriptionManagerFactory(SubscriptionManagerFactory aSubscriptionManagerFactory) {
        subscriptionManagerFactory = aSubscriptionManagerFactory;
    }

    /**
     * Called by each socket's constructor, so every connection gets a manager bound to its own
     * consumer.
     */
    public SubscriptionManager getSubscriptionManager(Consumer<RemoteMessage> aMessageConsumer) {
        return subscriptionManagerFactory.getSubscriptionManager(aMessageConsumer);
    }

    /**
     * Fails loudly rather than returning null for a session that was never opened or is already
     * closed.
     */
    private EOMSWebSocket getWebSocket(String aSessionId) {
        EOMSWebSocket socket = sockets.get(aSessionId);
        if (socket == null) {
            throw new IllegalStateException("unknown session id[" + aSessionId + "]");
        }
        return socket;
    }

    /**
     * Synchronized lazy build of one Gson shared by all sockets. Output is pretty-printed with
     * HTML escaping off, so characters such as < are sent as is. The RemoteMessage adapter also
     * covers subclasses, while each other adapter matches only its exact type.
     */
    final synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .disableHtmlEscaping()
                    .registerTypeAdapterFactory(new IntegerAwareTypeAdapterFactory())
                    .registerTypeHierarchyAdapter(RemoteMessage.class, new RemoteMessageAdapter())
                    .registerTypeAdapter(WorkerDescriptor.class, new WorkerDescriptorAdapter())
                    .registerTypeAdapter(WorkerDescriptorContainer.class, new WorkerDescriptorContainerAdapter())
                    .registerTypeAdapter(com.welreren.oms.invoker.service.process.Process.class, new ProcessAdapter())
                    .registerTypeAdapter(ProcessContainer.class, new ProcessContainerAdapter())
                    .registerTypeAdapter(SystemInfo.class, new SystemInfoAdapter())
                    .registerTypeAdapter(ProcessesMonitorData.class, new ProcessesMonitorDataAdapter())
                    .registerTypeAdapter(WorkersMonitorData.class, new WorkersMonitorDataAdapter())
                    .registerTypeAdapter(SystemMonitorData.class, new SystemMonitorDataAdapter())
                    .registerTypeAdapter(SystemInfoMonitorData.class, new SystemInfoMonitorDataAdapter())
                    .create();
        }
        return gson;
    }

    /**
     * Maps the message type string to its processor; any type not listed here goes to the
     * unknown-message processor. Built once under the lock and then shared by all sockets.
     */
    final synchronized RemoteMessageProcessorRegistry getProcessorRegistry() {
        if (processorRegistry == null) {
            RemoteMessageProcessorRegistry p = new RemoteMessageProcessorRegistry();
            p.addProcessor("echo", new EchoProcessor());
            p.addProcessor("login", new LoginProcessor());
            p.addProcessor("logout", new LogoutProcessor());
            p.addProcessor("subscribe", new SubscribeProcessor());
            p.addProcessor("unsubscribe", new UnsubscribeProcessor());
            p.addProcessor("terminate-processes", new TerminateProcessesProcessor());
            p.addProcessor("processing-control", new ProcessingControlProcessor());
            p.addProcessor("worker-control", new WorkerControlProcessor());
            p.setUnknownMessageProcessor(new UnknownMessageProcessor());
            processorRegistry = p;
        }
        return processorRegistry;
    }

}

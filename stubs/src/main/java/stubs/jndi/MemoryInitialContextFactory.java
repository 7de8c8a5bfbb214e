package stubs.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stands in for the JNDI provider of the application server that the JNDI servlet family
 * (SpringContextLocator, "java:oms/invoker") was made for. One flat name space per JVM, kept in
 * memory: bind, rebind, unbind and lookup by the full name; other operations are not supported.
 * Selected by java.naming.factory.initial (jndi.properties).
 */
public class MemoryInitialContextFactory implements InitialContextFactory {
    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

    @Override
    public Context getInitialContext(Hashtable<?, ?> aEnvironment) {
        final Hashtable<?, ?> environment = aEnvironment == null ? new Hashtable<>() : aEnvironment;
        InvocationHandler handler = (aProxy, aMethod, aArgs) -> {
            String name = aArgs == null || aArgs.length == 0 ? null : String.valueOf(aArgs[0]);
            switch (aMethod.getName()) {
                // An empty name throws NameNotFoundException unless it is bound, whereas the JNDI
                // Context contract returns a new instance of this context for it.
                case "lookup":
                    Object value = BINDINGS.get(name);
                    if (value == null)
                        throw new NameNotFoundException(name);
                    return value;
                case "bind":
                    // A null object makes ConcurrentHashMap throw NullPointerException, here and
                    // in rebind, whereas JNDI allows binding null.
                    if (BINDINGS.putIfAbsent(name, aArgs[1]) != null)
                        throw new NameAlreadyBoundException(name);
                    return null;
                case "rebind":
                    BINDINGS.put(name, aArgs[1]);
                    return null;
                case "unbind":
                    BINDINGS.remove(name);
                    return null;
                case "close":
                    return null;
                case "getEnvironment":
                    return environment;
                case "toString":
                    return "memory naming context";
                case "hashCode":
                    return System.identityHashCode(aProxy);
                case "equals":
                    return aProxy == aArgs[0];
                default:
                    throw new OperationNotSupportedException(aMethod.getName());
            }
        };
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class}, handler);
    }
}

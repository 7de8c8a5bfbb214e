/*
 * A string-keyed HashMap used as a remote protocol message, together with the constant key names
 * and type and error-code values. Readers find keys case-insensitively by scanning the entries and
 * convert values leniently, returning the caller's default when a value is missing or cannot be
 * converted. The Mandatory variants turn a null result into a RemoteMessageProcessorException
 * carrying the invalid-message error code. The with builders put entries and return this for
 * chaining: with rejects null, while withOptional skips null values.
 */
package com.welreren.oms.invoker.service.remote;

import com.welreren.oms.invoker.service.remote.processor.RemoteMessageProcessorException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteMessage extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Plain names are message keys. TYPE_ values go under the type key, and ERROR_CODE_ values go
     * under errorCode.
     */
    public static final String TYPE = "type";
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_ECHO = "echo";

    public static final String ID = "id";

    public static final String CORRELATION_ID = "correlationId";
    public static final String MESSAGE = "message";

    public static final String TYPE_HANDSHAKE = "handshake";

    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LOGOUT = "logout";
    public static final String USER_NAME = "userName";

    public static final String SERVER_NAME = "serverName";
    public static final String SERVER_VERSION = "serverVersion";
    public static final String HELP_URL = "helpUrl";
    public static final String ROLLBAR_ENABLED = "rollbarEnabled";

    public static final String TYPE_ERROR = "error";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_DETAILS = "errorDetails";
    public static final String ERROR_CODE_UNDEFINED = "error.undefined";
    public static final String ERROR_CODE_ACCESS_DENIED = "error.access-denied";
    public static final String ERROR_CODE_INVALID_MESSAGE = "error.invalid-message";
    public static final String ERROR_CODE_UNKNOWN_MESSAGE_TYPE = "error.unknown-message-type";
    public static final String ERROR_CODE_OPERATION_UNSUPPORTED = "error.unsupported";

    public static final String TYPE_SUBSCRIBE = "subscribe";
    public static final String TYPE_UNSUBSCRIBE = "unsubscribe";

    public static final String TYPE_PROCESSING_CONTROL = "processing-control";

    public static final String TYPE_WORKER_CONTROL = "worker-control";

    public static final String TYPE_TERMINATE_PROCESESS = "terminate-processes";

    /**
     * Any casing of the key matches, and a message without one reports "unknown".
     */
    public String getType() {
        return getString(TYPE, TYPE_UNKNOWN);
    }

    public String getCorrelationID() {
        return getString(CORRELATION_ID, null);
    }

    /**
     * A linear scan over the entries. If two keys differ only in case, such as "Type" and "TYPE",
     * whichever comes first in HashMap iteration order wins.
     */
    private Object getCaseInsensitive(String aKey) {
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (entry.getKey().equalsIgnoreCase(aKey)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Every case variant is removed before the put, so later case-insensitive reads can only see
     * aValue. For example, {"ID":1} with replaceByKey("id", 2) becomes {"id":2}. Plain put and
     * with do not remove variants.
     */
    public void replaceByKey(String aKey, Object aValue) {
        for (Iterator<Map.Entry<String, Object>> it = entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getKey().equalsIgnoreCase(aKey)) {
                it.remove();
            }
        }
        put(aKey, aValue);
    }

    public String getString(String aKey, String aDefault) {
        Object result = getCaseInsensitive(aKey);
        // Any non-null value is converted with toString, so the Integer 5 is read as "5".
        return result == null ? aDefault : result.toString();
    }

    public String getStringMandatory(String aKey) throws RemoteMessageProcessorException {
        String result = getString(aKey, null);
        if (result == null) {
            throw new RemoteMessageProcessorException("string with key[" + aKey + "] is required").withCode(ERROR_CODE_INVALID_MESSAGE);
        }
        return result;
    }

    public Integer getInt(String aKey, Integer aDefault) {
        Object result = getCaseInsensitive(aKey);
        try {
            // The value is parsed from its toString, so "42" and the Integer 42 both give 42,
            // while the Double 42.0 becomes "42.0", fails to parse and yields the default. A
            // missing key throws a NullPointerException here, which is caught and also yields the
            // default.
            return Integer.parseInt(result.toString());
        } catch (Throwable t) {
            return aDefault;
        }
    }

    public int getIntMandatory(String aKey) throws RemoteMessageProcessorException {
        Integer result = getInt(aKey, null);
        if (result == null) {
            throw new RemoteMessageProcessorException("int with key[" + aKey + "] is required").withCode(ERROR_CODE_INVALID_MESSAGE);
        }
        return result;
    }

    public Long getLong(String aKey, Long aDefault) {
        Object result = getCaseInsensitive(aKey);
        try {
            // Same rules as getInt: a missing key, an unparsable text or a value outside the long
            // range all give aDefault.
            return Long.parseLong(result.toString());
        } catch (Throwable t) {
            return aDefault;
        }
    }

    public long getLongMandatory(String aKey) throws RemoteMessageProcessorException {
        Long result = getLong(aKey, null);
        if (result == null) {
            throw new RemoteMessageProcessorException("long with key[" + aKey + "] is required").withCode(ERROR_CODE_INVALID_MESSAGE);
        }
        return result;
    }

    public Boolean getBoolean(String aKey, Boolean aDefault) {
        // Only "true" and "false" are recognised, in any case. "yes", "1" or an empty string give
        // aDefault.
        String result = getString(aKey, null);
        if (result == null) {
            return aDefault;
        } else if (result.equalsIgnoreCase("true")) {
            return true;
        } else if (result.equalsIgnoreCase("false")) {
            return false;
        }
        return aDefault;
    }

    public boolean getBooleanMandatory(String aKey) throws RemoteMessageProcessorException {
        Boolean result = getBoolean(aKey, null);
        if (result == null) {
            throw new RemoteMessageProcessorException("boolean with key[" + aKey + "] is required").withCode(ERROR_CODE_INVALID_MESSAGE);
        }
        return result;
    }

    public <T> T get(String aKey, T aDefaultValue, Class<T> aObjectClass) throws RemoteMessageProcessorException {
        T result = null;
        try {
            // A present value of the wrong class makes the cast throw, and that is swallowed. A
            // wrong type, a missing key and a null value therefore all return aDefaultValue.
            result = aObjectClass.cast(getCaseInsensitive(aKey));
        } catch (Throwable e) {
        }
        return result != null ? result : aDefaultValue;
    }

    public <T> T getMandatory(String aKey, Class<T> aObjectClass) throws RemoteMessageProcessorException {
        T result = get(aKey, null, aObjectClass);
        if (result == null) {
            // The message reports "required" even when a value is present but has the wrong class,
            // because get cannot tell the two cases apart.
            throw new RemoteMessageProcessorException("object type[" + aObjectClass + "] with key[" + aKey + "] is required").withCode(ERROR_CODE_INVALID_MESSAGE);
        }
        return result;
    }

    /**
     * Copies the request's correlation ID into this reply so the client can match them. When the
     * request has none, this message is left as it is.
     */
    public RemoteMessage withCorrelationID(RemoteMessage aMessage) {
        String id = aMessage.getCorrelationID();
        if (id != null) {
            put(CORRELATION_ID, id);
        }
        return this;
    }

    public RemoteMessage withType(String aType) {
        return with(TYPE, aType);
    }

    public RemoteMessage withErrorCode(String aErrorCode) {
        return with(ERROR_CODE, aErrorCode);
    }

    public RemoteMessage withErrorDetails(String aErrorDetails) {
        return with(ERROR_DETAILS, aErrorDetails);
    }

    public RemoteMessage withMessage(String aMessage) {
        return with(MESSAGE, aMessage);
    }

    /**
     * Keys keep their original case, so an entry like "Type" is added next to an existing "type"
     * instead of replacing it.
     */
    public RemoteMessage withData(Map<String, Object> aData){
        if (aData == null) {
            throw new IllegalArgumentException("data can't be null");
        }
        putAll(aData);
        return this;
    }

    /**
     * The withType, withErrorCode, withErrorDetails and withMessage helpers all pass through here,
     * so for example withMessage(null) throws IllegalArgumentException.
     */
    public RemoteMessage with(String aKey, Object aValue) {
        if (aKey == null) {
            throw new IllegalArgumentException("key can't be null");
        }
        if (aValue == null) {
            throw new IllegalArgumentException("key[" + aKey + "] value can't be null");
        }
        put(aKey, aValue);
        return this;
    }

    /**
     * A null value is skipped silently, which leaves any existing value for the key in place.
     */
    public RemoteMessage withOptional(String aKey, Object aValue) {
        if (aKey == null) {
            throw new IllegalArgumentException("key can't be null");
        }
        if (aValue != null) {
            put(aKey, aValue);
        }
        return this;
    }

}

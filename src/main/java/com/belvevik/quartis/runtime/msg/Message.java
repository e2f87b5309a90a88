/*
 * Holds a message as a map of named values: type code, sender and recipient sit under the keys
 * type, from and to, beside any extra params, while creation time in milliseconds is kept apart.
 * MessageFormat reads and fills this map directly.
 */
package com.belvevik.quartis.runtime.msg;

import java.util.HashMap;
import java.util.Map;

public class Message {
    protected final Map<String, Object> params = new HashMap<String, Object>();
    private final long when;

    public Message() {
        this(MessageType.MSG_UNKNOWM_MESSAGE, null, null, null);
    }

    public Message(MessageType type) {
        this(type, null, null, null);
    }

    public Message(MessageType type, String from) {
        this(type, from, null, null);
    }

    public Message(MessageType type, String from, String to) {
        this(type, from, to, null);
    }

    public Message(MessageType type, String from, String to, Map<String, Object> params) {
        this.params.put("type", type.toInt());
        this.params.put("from", from);
        this.params.put("to", to);
        // Copied last, so entries named type, from or to in this map replace the values just set.
        if (params != null) {
            this.params.putAll(params);
        }
        when = System.currentTimeMillis();
    }

    public MessageType getType() {
        // Going through String.valueOf accepts both the Integer stored here and a Long from parsed
        // JSON, e.g. 102 gives MSG_SERVER_STARTED_MESSAGE.
        return MessageType.fromInt(Integer.parseInt(String.valueOf(params.get("type"))));
    }

    public String getFrom() {
        return (String) params.get("from");
    }

    public String getTo() {
        return (String) params.get("to");
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    public long getWhen() {
        return when;
    }
}

/*
 * Converts a Message to a JSON object string and back, copying every entry of its params map as a
 * JSON key; parse returns null for text that isn't valid JSON or has no type key.
 */
package com.belvevik.quartis.runtime.msg;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MessageFormat {

    public String format(Message message) {
        JSONObject object = new JSONObject();
        for (String key : message.params.keySet()) {
            object.put(key, message.params.get(key));
        }
        return object.toJSONString();
    }

    public Message parse(String string) {
        JSONParser parser = new JSONParser();
        JSONObject object = null;
        try {
            object = (JSONObject) parser.parse(string);
        } catch (ParseException ex) {
            return null;
        }
        if (!object.containsKey("type")) {
            return null;
        }
        // The new message's when is the parse time, since the creation time is not written to the
        // JSON.
        Message message = new Message();
        for (Object key : object.keySet()) {
            message.params.put((String) key, object.get(key));
        }
        return message;
    }
}

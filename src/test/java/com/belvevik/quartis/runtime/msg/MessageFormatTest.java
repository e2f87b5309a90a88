/*
 * Checks MessageFormat's line encoding and MessageType's code mapping. A started message with a
 * pid and a null recipient must survive format then parse. Lines that are not messages must parse
 * to null. MessageType.fromInt must turn an unknown code into the unknown type and give known
 * codes back unchanged.
 */
package com.belvevik.quartis.runtime.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageFormatTest {

    private final MessageFormat messageFormat = new MessageFormat();

    @Test
    public void messageKeepsTypeSenderNullRecipientAndPidThroughTheWire() {
        Map<String, Object> params = new HashMap<>();
        // The pid is stored as an Integer and read back through String.valueOf and parseInt, so
        // the check passes whatever type parse gives it.
        params.put("pid", 4312);
        String line = messageFormat.format(new Message(MessageType.MSG_WEBINSTANCE_STARTED_MESSAGE, "web1", null, params));

        Message message = messageFormat.parse(line);

        assertEquals(MessageType.MSG_WEBINSTANCE_STARTED_MESSAGE, message.getType());
        assertEquals("web1", message.getFrom());
        assertNull(message.getTo());
        // what WebInstanceThread does with a parsed pid
        assertEquals(4312, Integer.parseInt(String.valueOf(message.getParam("pid"))));
    }

    @Test
    public void lineThatIsNoMessageParsesToNull() {
        // A Tomcat log line and a JSON object with only a from field must both give null rather
        // than throw, so readers can skip them.
        assertNull(messageFormat.parse("2026-12-17 10:00:00 INFO  - Starting service [Tomcat]"));
        assertNull(messageFormat.parse("{\"from\":\"web1\"}"));
    }

    @Test
    public void unknownCodeIsTheUnknownType() {
        assertEquals(MessageType.MSG_UNKNOWM_MESSAGE, MessageType.fromInt(999));
        assertEquals(MessageType.MSG_ACQ_MESSAGE, MessageType.fromInt(MessageType.MSG_ACQ_MESSAGE.toInt()));
    }
}

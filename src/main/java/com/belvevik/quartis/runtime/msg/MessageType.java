/*
 * Lists the message kinds with fixed integer codes, grouped by hundreds: 1xx for server messages,
 * 2xx for web instance process messages and 3xx for common ones. toInt gives the code that Message
 * stores, and fromInt maps a code back, falling back to MSG_UNKNOWM_MESSAGE for any code not
 * listed.
 */
package com.belvevik.quartis.runtime.msg;

public enum MessageType {

    /**
     * Code -1 has no case in the fromInt switch; it reaches the default, which returns this same
     * constant, so the round trip still holds.
     */
    MSG_UNKNOWM_MESSAGE(-1),
// SERVER MESSAGES
    MSG_SERVER_START_ACTION_MESSAGE(100),
    MSG_SERVER_STOP_ACTION_MESSAGE(101),
    MSG_SERVER_STARTED_MESSAGE(102),
    MSG_SERVER_STOPPED_MESSAGE(103),
    MSG_SERVER_ENQ_MESSAGE(104),
    MSG_SERVER_ACQ_MESSAGE(105),
    MSG_SERVER_INFO_MESSAGE(106),
    MSG_SERVER_WARNING_MESSAGE(107),
    MSG_SERVER_ERROR_MESSAGE(108),
// WEBINSTANCE PROCESS MESSAGES
    MSG_WEBINSTANCE_START_ACTION_MESSAGE(200),
    MSG_WEBINSTANCE_STOP_ACTION_MESSAGE(201),
    MSG_WEBINSTANCE_KILL_ACTION_MESSAGE(202),
    MSG_WEBINSTANCE_STARTED_MESSAGE(203),
    MSG_WEBINSTANCE_STOPPED_MESSAGE(204),
    MSG_WEBINSTANCE_ENQ_MESSAGE(205),
    MSG_WEBINSTANCE_ACQ_MESSAGE(206),
    MSG_WEBINSTANCE_PID_MESSAGE(207),
    MSG_WEBINSTANCE_INFO_MESSAGE(208),
    MSG_WEBINSTANCE_WARNING_MESSAGE(209),
    MSG_WEBINSTANCE_ERROR_MESSAGE(210),
// COMMON MESSAGES
    MSG_ENQ_MESSAGE(300),
    MSG_ACQ_MESSAGE(301);

    /**
     * The code written under the type key; it must stay matched to its case in fromInt, since the
     * switch lists codes by hand rather than searching values().
     */
    private final int type;

    private MessageType(int type) {
        this.type = type;
    }

    public int toInt() {
        return type;
    }

    /**
     * Each code from 100 to 108, 200 to 210 and 300 to 301 maps to one constant; anything else,
     * e.g. 109 or 0, yields MSG_UNKNOWM_MESSAGE, so a new constant needs its own case here.
     */
    public static MessageType fromInt(int type) {
        switch (type) {
            case 100:
                return MSG_SERVER_START_ACTION_MESSAGE;
            case 101:
                return MSG_SERVER_STOP_ACTION_MESSAGE;
            case 102:
                return MSG_SERVER_STARTED_MESSAGE;
            case 103:
                return MSG_SERVER_STOPPED_MESSAGE;
            case 104:
                return MSG_SERVER_ENQ_MESSAGE;
            case 105:
                return MSG_SERVER_ACQ_MESSAGE;
            case 106:
                return MSG_SERVER_INFO_MESSAGE;
            case 107:
                return MSG_SERVER_WARNING_MESSAGE;
            case 108:
                return MSG_SERVER_ERROR_MESSAGE;
            case 200:
                return MSG_WEBINSTANCE_START_ACTION_MESSAGE;
            case 201:
                return MSG_WEBINSTANCE_STOP_ACTION_MESSAGE;
            case 202:
                return MSG_WEBINSTANCE_KILL_ACTION_MESSAGE;
            case 203:
                return MSG_WEBINSTANCE_STARTED_MESSAGE;
            case 204:
                return MSG_WEBINSTANCE_STOPPED_MESSAGE;
            case 205:
                return MSG_WEBINSTANCE_ENQ_MESSAGE;
            case 206:
                return MSG_WEBINSTANCE_ACQ_MESSAGE;
            case 207:
                return MSG_WEBINSTANCE_PID_MESSAGE;
            case 208:
                return MSG_WEBINSTANCE_INFO_MESSAGE;
            case 209:
                return MSG_WEBINSTANCE_WARNING_MESSAGE;
            case 210:
                return MSG_WEBINSTANCE_ERROR_MESSAGE;
            case 300:
                return MSG_ENQ_MESSAGE;
            case 301:
                return MSG_ACQ_MESSAGE;
            default:
                return MSG_UNKNOWM_MESSAGE;
        }
    }
}

package com.drabenia.driver.Helper;

/**
 * The chat server's addresses. BASE points at this machine, where stubs/ChatServer.java listens.
 */
public class URLHelper {
    public static final String BASE = "http://localhost:8089/";
    public static final String CHAT = BASE + "api/provider/chat/send";
    public static final String GETMESSAGE = BASE + "api/provider/chat/messages";
}

/*
 * Process-wide static state: a public counter starting at zero plus package-visible receiver and
 * sender ids.
 */
package com.drabenia.driver.Activity;

public class Global {
    public static int counter = 0;
    static int receiverId;
    static int senderId;
}

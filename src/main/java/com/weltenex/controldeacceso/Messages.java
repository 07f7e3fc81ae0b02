/*
 * Holds one message's title, body and color code; the constructor leaves buttonId at zero.
 */
package com.weltenex.controldeacceso;

public class Messages {
    String messageTitle = "";
    String messageBody = "";
    String color = "";
    int buttonId = 0;
    public Messages(String title, String body ,String c){
        this.messageBody = body;
        this.messageTitle = title;
        color = c;
    }
}

/*
 * Carries a request code from a screen to MainActivity, plus an optional text; content stays null
 * unless setContent is called after construction.
 */
package com.alvoria;

/**
 * What the screens ask of MainActivity: 1 scan, 2 disconnect, 3 send a connect password, 4 send a
 * new password, 5 send settings. content carries the password digits.
 */
public class ConnectEvent {

    private int status;
    private String content;

    public ConnectEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

/*
 * Carries one chat message's sender id, display name and text, which PSD_InsertDataActivity writes
 * to the chat node.
 */
package com.garrirex.indianlovechatroom;

public class PSD_User {
    public String fb_id;
    public String message;
    public String name;

    public PSD_User() {
    }

    /**
     * The parameter order (fb_id, name, message) differs from the field order.
     */
    public PSD_User(String fb_id, String name, String message) {
        this.name = name;
        this.message = message;
        this.fb_id = fb_id;
    }
}

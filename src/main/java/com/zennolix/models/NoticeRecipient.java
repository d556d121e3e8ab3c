package com.zennolix.models;

/**
 * A user a notice can be sent to; id 0 stands for everyone.
 */
public class NoticeRecipient {

    public int id;
    public String name;

    public NoticeRecipient(int id, String name) {
        this.id = id;
        this.name = name;
    }

}

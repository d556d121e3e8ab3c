package com.zennolix.models;

import java.io.Serializable;

/**
 * A person in the feedback user lists: a staff member, or a parent with the student's details and
 * the class section of the conversation.
 */
public class ChatUser implements Serializable {

    public int userId;
    public String name;
    public String avatar;
    public int roleId;
    public String roleName;
    public String date;
    public int readStatus;
    public String studentName;
    public String studentDetail;
    public String studentImage;
    public int classSectionId;

    public ChatUser() {
    }

}

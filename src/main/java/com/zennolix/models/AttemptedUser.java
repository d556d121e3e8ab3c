package com.zennolix.models;

/**
 * A user who attempted an online question paper, as QuestionBank/qnsPaperAttemptedUsers lists it
 * (read by Gson, so the field names are the reply's keys).
 */
public class AttemptedUser {

    public String name;
    public String className;
    public String attemptDate;
    public String marks;

}

/*
 * Holds the trimmed name and ID number from the verification form. It is immutable and is built
 * only by DialogUtil's submit button.
 */
package com.example.swbindingsdk.bean;

/**
 * What the user typed into the verification form.
 */
public class UserAuthBean {
    private final String name;
    private final String num;

    public UserAuthBean(String name, String num) {
        this.name = name;
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }
}

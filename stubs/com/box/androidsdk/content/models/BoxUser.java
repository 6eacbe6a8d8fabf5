// Stands in for the Box Android Content SDK's BoxUser (not served): the local account.
package com.box.androidsdk.content.models;

public class BoxUser {
    private final String name;
    private final String login;

    public BoxUser(String name, String login) {
        this.name = name;
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }
}

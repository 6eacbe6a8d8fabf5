/*
 * Carries the type, display name and e-mail of a signed-in cloud account, all filled in by the
 * constructor.
 */
package com.obralix.filemanager.models;

/**
 * The account a cloud sign-in gave.
 */
public class UserAccount {
    public String type;
    public String name;
    public String email;

    public UserAccount(String type, String name, String email) {
        this.type = type;
        this.name = name;
        this.email = email;
    }
}

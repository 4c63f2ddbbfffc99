/*
 * Holds the signed-in user's id, user name and a single role string. It is Serializable, so it can
 * be put into an Intent extra or a Bundle.
 */
package com.synetia.plugin.data.domain.entity;

import java.io.Serializable;

/**
 * The signed-in user; role is the first role the login returned.
 */
public class UserEntity implements Serializable {
    /**
     * A fixed version number, so serialized copies stay readable while the fields are unchanged.
     */
    public static final long serialVersionUID = 1L;
    public Long id;
    public String username, role;

    public Long getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public String getUsername() {
        return username;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

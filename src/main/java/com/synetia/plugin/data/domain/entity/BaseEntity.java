/*
 * Root of the entity hierarchy: a serializable base that adds a single public bssId string, with a
 * getter and setter.
 */
package com.synetia.plugin.data.domain.entity;

import java.io.Serializable;

public abstract class BaseEntity implements Serializable {
    public static final long serialVersionUID = 6786471551586521266L;
    public String bssId;

    public String getBssId() {
        return bssId;
    }

    public void setBssId(String bssId) {
        this.bssId = bssId;
    }

}

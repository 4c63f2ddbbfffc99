/*
 * Holds the audit trail for a record: when it was created and last updated, and which user did
 * each. BaseAuditableEntity keeps one instance and forwards its create and update accessors to it.
 */
package com.synetia.plugin.data.domain.entity;

import java.io.Serializable;
import java.sql.Timestamp;

public class AuditStamp implements Serializable {
    public static final long serialVersionUID = -7957981100821916868L;
    /**
     * Both timestamps start null. The stamp itself never fills them, so they stay null until a
     * caller or the owning entity sets them.
     */
    public Timestamp createDate, updateDate;
    public UserEntity createUser, updateUser;

    public Timestamp getCreateDate() {
        return createDate;
    }

    public UserEntity getCreateUser() {
        return createUser;
    }

    public Timestamp getUpdateDate() {
        return updateDate;
    }

    public UserEntity getUpdateUser() {
        return updateUser;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }

    public void setCreateUser(UserEntity createUser) {
        this.createUser = createUser;
    }

    public void setUpdateDate(Timestamp updateDate) {
        this.updateDate = updateDate;
    }

    public void setUpdateUser(UserEntity updateUser) {
        this.updateUser = updateUser;
    }
}

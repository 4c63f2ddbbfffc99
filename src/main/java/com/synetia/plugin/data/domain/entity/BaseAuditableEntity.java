/*
 * Adds a Long id, an embedded AuditStamp and a newInstance flag to BaseEntity. Audit getters and
 * setters forward to the stamp. Setting the create date or create user also sets the matching
 * update value, so a record starts with identical create and update entries. Newness is judged by
 * a null id, which is separate from the newInstance flag.
 */
package com.synetia.plugin.data.domain.entity;

import java.sql.Timestamp;

public abstract class BaseAuditableEntity extends BaseEntity {
    public static final long serialVersionUID = 8929855886031344329L;
    public Long id;
    /**
     * Created eagerly so the forwarding accessors work at once; passing null to setAuditStamp
     * would make them throw NullPointerException.
     */
    public AuditStamp auditStamp = new AuditStamp();
    /**
     * Set only through its setter, and it does not affect isNewEntity.
     */
    public boolean newInstance = Boolean.FALSE;

    public AuditStamp getAuditStamp() {
        return auditStamp;
    }

    public Timestamp getCreateDate() {
        return auditStamp.getCreateDate();
    }

    public UserEntity getCreateUser() {
        return auditStamp.getCreateUser();
    }

    public Long getId() {
        return id;
    }

    public Timestamp getUpdateDate() {
        return auditStamp.getUpdateDate();
    }

    public UserEntity getUpdateUser() {
        return auditStamp.getUpdateUser();
    }

    /**
     * An entity counts as new exactly when no id has been assigned.
     */
    public boolean isNewEntity() {
        return getId() == null;
    }

    public boolean isNewInstance() {
        return newInstance;
    }

    public void setAuditStamp(AuditStamp auditStamp) {
        this.auditStamp = auditStamp;
    }

    public void setCreateDate(Timestamp createDate) {
        auditStamp.setCreateDate(createDate);
        // Copies the create date into the update date. A later setUpdateDate then changes only the
        // update value.
        setUpdateDate(createDate);
    }

    public void setCreateUser(UserEntity user) {
        auditStamp.setCreateUser(user);
        // Likewise marks the creating user as the latest updater.
        setUpdateUser(user);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNewInstance(boolean newInstance) {
        this.newInstance = newInstance;
    }

    public void setUpdateDate(Timestamp updateDate) {
        auditStamp.setUpdateDate(updateDate);
    }

    public void setUpdateUser(UserEntity user) {
        auditStamp.setUpdateUser(user);
    }
}

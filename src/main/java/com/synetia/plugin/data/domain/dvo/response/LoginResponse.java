/*
 * Carries login results: a clerk code, a licence code, the user entity and a list of privilege
 * strings. It extends the raw BaseResponse, so the inherited entity is untyped beyond BaseEntity.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class LoginResponse extends BaseResponse {
    public static final long serialVersionUID = -2975002643510991915L;
    public String clerkCode, userLicenceCode;
    public UserEntity user;
    /**
     * Starts as an empty list, so hasPrivilege works before any setter is called.
     */
    public List<String> privileges = new ArrayList<>();

    public String getClerkCode() {
        return clerkCode;
    }

    public List<String> getPrivileges() {
        return privileges;
    }

    public UserEntity getUser() {
        return user;
    }

    public String getUserLicenceCode() {
        return userLicenceCode;
    }

    /**
     * Uses an exact, case-sensitive List.contains match. The null check covers the case where the
     * public field was assigned null directly and the setter was bypassed.
     */
    public boolean hasPrivilege(String privilege) {
        return privileges != null && privileges.contains(privilege);
    }

    public void setClerkCode(String clerkCode) {
        this.clerkCode = clerkCode;
    }

    public void setPrivileges(List<String> privilegeList) {
        // Replaces a null argument with a fresh empty list, so later lookups return false instead
        // of failing. A non-null list is stored by reference.
        this.privileges = privilegeList == null ? new ArrayList<>() : privilegeList;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public void setUserLicenceCode(String userLicenceCode) {
        this.userLicenceCode = userLicenceCode;
    }
}

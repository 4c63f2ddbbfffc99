/*
 * Response to a department lookup. The getter and setter store and return the list reference as
 * is, without copying it, so a caller's changes show through the response.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.DepartmentEntity;

import java.util.List;

/**
 * Departments are carried in departmentList, which stays null until set.
 */
public class FindDepartmentResponse extends BaseResponse {
    public static final long serialVersionUID = 1L;
    public List<DepartmentEntity> departmentList;

    public List<DepartmentEntity> getDepartmentList() {
        return departmentList;
    }

    public void setDepartmentList(List<DepartmentEntity> departmentList) {
        this.departmentList = departmentList;
    }
}

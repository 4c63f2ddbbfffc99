/*
 * Returns a single department entity in its own field, which is separate from the untyped entity
 * field inherited from the raw BaseResponse.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.DepartmentEntity;

public class SaveDepartmentResponse extends BaseResponse {
    public static final long serialVersionUID = 8670929414576019943L;
    public DepartmentEntity departmentEntity;

    public DepartmentEntity getDepartmentEntity() {
        return departmentEntity;
    }

    public void setDepartmentEntity(DepartmentEntity departmentEntity) {
        this.departmentEntity = departmentEntity;
    }
}

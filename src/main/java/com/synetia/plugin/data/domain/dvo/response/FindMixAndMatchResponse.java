/*
 * Extends the raw BaseResponse, so the inherited entity field is typed only as BaseEntity. It adds
 * a list of mix-and-match entities, which the setter stores by reference without copying.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;

import java.util.List;

public class FindMixAndMatchResponse extends BaseResponse {
    public static final long serialVersionUID = 962169400462344624L;
    public List<MixMatchTypeOneEntity> mixMatchList;

    public List<MixMatchTypeOneEntity> getMixMatchList() {
        return mixMatchList;
    }

    public void setMixMatchList(List<MixMatchTypeOneEntity> mixMatchList) {
        this.mixMatchList = mixMatchList;
    }
}

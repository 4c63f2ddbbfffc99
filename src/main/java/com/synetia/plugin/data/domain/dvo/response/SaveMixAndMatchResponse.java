/*
 * Returns a single mix-and-match entity in its own field. The inherited entity field from the raw
 * BaseResponse is separate and is not filled by this setter.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;

public class SaveMixAndMatchResponse  extends BaseResponse{
    public static final long serialVersionUID = 1134663939456536854L;
    public MixMatchTypeOneEntity matchTypeOneEntity;

    public MixMatchTypeOneEntity getMatchTypeOneEntity() {
        return matchTypeOneEntity;
    }

    public void setMatchTypeOneEntity(MixMatchTypeOneEntity matchTypeOneEntity) {
        this.matchTypeOneEntity = matchTypeOneEntity;
    }
}

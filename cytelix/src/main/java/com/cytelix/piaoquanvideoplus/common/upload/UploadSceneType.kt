package com.cytelix.piaoquanvideoplus.common.upload

import androidx.annotation.IntDef

//上传业务场景
@IntDef(UPLOAD_SCENE_VIDEO, UPLOAD_SCENE_USER)
annotation class UploadSceneType

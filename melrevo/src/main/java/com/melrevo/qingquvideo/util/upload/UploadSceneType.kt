package com.melrevo.qingquvideo.util.upload

import android.support.annotation.IntDef

//上传业务场景
@IntDef(UPLOAD_SCENE_VIDEO, UPLOAD_SCENE_USER)
annotation class UploadSceneType

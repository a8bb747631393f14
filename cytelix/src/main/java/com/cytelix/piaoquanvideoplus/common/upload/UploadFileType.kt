package com.cytelix.piaoquanvideoplus.common.upload

import androidx.annotation.IntDef

//上传文件类型
@IntDef(UPLOAD_FILE_TYPE_PIC, UPLOAD_FILE_TYPE_VIDEO, UPLOAD_FILE_TYPE_VOICE, UPLOAD_FILE_TYPE_FILE, UPLOAD_FILE_TYPE_GIF)
annotation class UploadFileType

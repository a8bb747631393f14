package com.cytelix.piaoquanvideoplus.common

import androidx.annotation.IntDef

/** Where a share goes: WeChat chat or Moments. */
@IntDef(SHARE_TYPE_WECHAT, SHARE_TYPE_MOMENT)
@Retention(AnnotationRetention.SOURCE)
annotation class ShareType

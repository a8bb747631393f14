package com.cytelix.piaoquanvideoplus.http

import com.cytelix.piaoquanvideoplus.bean.ExtData

/** A successful answer's payload with its extData, as handed to the subscribers. */
class ResponseDataWrapper<T>(val result: T?, val extData: ExtData?)

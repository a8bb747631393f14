package com.cytelix.piaoquanvideoplus.util

/** A list item whose exposure is reported once. */
interface ExposureBean {
    var hasReportExposure: Boolean
}

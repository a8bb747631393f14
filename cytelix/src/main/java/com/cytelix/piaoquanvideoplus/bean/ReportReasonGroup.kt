/*
 * Groups a list of report reason texts under one numbered, titled heading.
 */
package com.cytelix.piaoquanvideoplus.bean

data class ReportReasonGroup(
    val groupId: Int,
    val groupTitle: String,
    val reasons: Array<String>
)

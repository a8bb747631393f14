package com.melrevo.qingquvideo.bean

data class ReportReasonGroup(val groupId: Int = 0, val groupTitle: String = "", val reasons: List<String> = listOf())

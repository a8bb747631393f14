package com.melrevo.qingquvideo.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A searched keyword; the newest has the highest id.
 */
@DatabaseTable
class SearchRecordModel() {
    @DatabaseField(generatedId = true)
    var id: Int = 0
    @DatabaseField(columnName = "KEYWORD")
    var keyword: String? = null

    constructor(keyword: String) : this() {
        this.keyword = keyword
    }
}

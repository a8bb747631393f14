/*
 * Reads and writes the drafts kept on this device through the shared table dao, which creates the
 * DraftBean table if it is missing.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.cytelix.piaoquanvideoplus.videocreate.db.tableDao
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IDraftLocalCache

/** The drafts kept on this device (table DraftBean). */
object DraftDataDao {
    private fun dao() = tableDao(DraftBean::class.java)

    object DraftLocalCacheImp : IDraftLocalCache {
        /** Every kept draft, the latest first. */
        fun queryDraftLists(): List<DraftBean>? =
            runCatching { dao().queryBuilder().orderBy("id", false).query() }.getOrNull()

        override fun queryDraftByMessageId(draftId: String?): DraftBean? =
            runCatching { dao().queryForEq("draftId", draftId).firstOrNull() }.getOrNull()

        // Unlike the queries, update and insert pass database errors on to the caller.
        override fun updateDraft(draftBean: DraftBean): Int = dao().update(draftBean)

        override fun insertDraftData(draftBean: DraftBean): Int = dao().create(draftBean)
    }
}

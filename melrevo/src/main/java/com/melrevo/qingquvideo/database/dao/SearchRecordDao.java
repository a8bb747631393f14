/*
 * Keeps recent search keywords in the SearchRecordModel table as a deduplicated history.
 * saveSearchRecordModel caps it at ten rows, and reads return it in descending id order. Each
 * method catches SQLException, prints it, and then returns an empty list or leaves the table
 * unchanged.
 */
package com.melrevo.qingquvideo.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.melrevo.qingquvideo.database.AppDatabaseHelper;
import com.melrevo.qingquvideo.database.model.SearchRecordModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchRecordDao {

    private static final long MAX_SEARCH_RECORD_SIZE = 10;

    public static List<SearchRecordModel> getSearchRecords() {
        try {
            Dao<SearchRecordModel, Integer> dao = AppDatabaseHelper.getHelper().getDao(SearchRecordModel.class);
            QueryBuilder<SearchRecordModel, Integer> builder = dao.queryBuilder();
            builder.orderBy("id", false);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static void saveSearchRecordModel(String keyWord) {
        SearchRecordModel model = new SearchRecordModel(keyWord);

        try {
            Dao<SearchRecordModel, Integer> dao = AppDatabaseHelper.getHelper().getDao(SearchRecordModel.class);
            DeleteBuilder<SearchRecordModel, Integer> deleteBuilder = dao.deleteBuilder();
            // Deleting any existing row with the same keyword first means a repeated search leaves
            // a single row, the newly inserted one.
            deleteBuilder.where().eq("KEYWORD", keyWord);
            deleteBuilder.delete();
            long count = dao.queryBuilder().countOf();
            // Trims rows with the lowest ids so that the insert below keeps the total at ten. With
            // 12 rows, the limit is 12-10+1=3, so three rows are removed, leaving 9 plus the new
            // one.
            if (count >= MAX_SEARCH_RECORD_SIZE) {
                QueryBuilder<SearchRecordModel, Integer> builder = dao.queryBuilder();
                builder.limit(count - MAX_SEARCH_RECORD_SIZE + 1);
                builder.orderBy("id", true);
                List<SearchRecordModel> deleteList = builder.query();
                dao.delete(deleteList);
            }
            dao.create(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void clearRecords() {
        try {
            Dao<SearchRecordModel, Integer> dao = AppDatabaseHelper.getHelper().getDao(SearchRecordModel.class);
            QueryBuilder<SearchRecordModel, Integer> builder = dao.queryBuilder();
            builder.orderBy("id", false);
            // Deletes every row by loading them all and deleting the list. The ordering has no
            // effect on what is removed.
            List<SearchRecordModel> deleteList = builder.query();
            dao.delete(deleteList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

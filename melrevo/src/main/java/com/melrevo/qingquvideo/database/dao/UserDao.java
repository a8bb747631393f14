/*
 * Treats the UserModel table as holding the current user. Reads return the first row or null,
 * updates insert or overwrite the row by its id field, and clearing deletes every row. Database
 * errors are printed and swallowed.
 */
package com.melrevo.qingquvideo.database.dao;

import com.j256.ormlite.dao.Dao;
import com.melrevo.qingquvideo.database.AppDatabaseHelper;
import com.melrevo.qingquvideo.database.model.UserModel;

import java.sql.SQLException;
import java.util.List;

public class UserDao {

    public static UserModel getCurrentUser() {
        UserModel userModel = null;
        try {
            Dao<UserModel, Integer> dao = AppDatabaseHelper.getHelper().getDao(UserModel.class);
            userModel = dao.queryBuilder().queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userModel;
    }

    public static void updateCurrentUser(UserModel userModel) {
        try {
            Dao<UserModel, Integer> dao = AppDatabaseHelper.getHelper().getDao(UserModel.class);
            dao.createOrUpdate(userModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void clearCurrentUser() {
        try {
            Dao<UserModel, Integer> dao = AppDatabaseHelper.getHelper().getDao(UserModel.class);
            // Loads all rows, then deletes them as one list.
            List<UserModel> deleteList = dao.queryBuilder().query();
            dao.delete(deleteList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}

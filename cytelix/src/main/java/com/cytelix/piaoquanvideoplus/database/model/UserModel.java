/*
 * ORMLite maps this entity to the user table, with one column per private field. Callers read and
 * write each column only through its getter and setter pair.
 */
package com.cytelix.piaoquanvideoplus.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** The logged-in user as the login answer gives it and the app keeps it (one row). */
@DatabaseTable(tableName = "user")
public class UserModel {
    /**
     * The uid is the primary key, and the code sets it rather than the database. Two rows cannot
     * share a uid, and an unset uid is 0.
     */
    @DatabaseField(id = true)
    private int uid;
    /**
     * TokenInterceptor reads this through getCurrentUser and adds it to requests as the token
     * field when it is non-empty.
     */
    @DatabaseField
    private String accessToken;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private String avatarUrl;
    @DatabaseField
    private String phoneNumber;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
}

/*
 * Holds string constants for the table and column names of the lead and lead_reply tables, so SQL
 * code can refer to them by name.
 */
package pt.taltero.adlabdealer.sqlite;

public class DBN {


    public static final String LEAD_DB_TABLE = "lead";
    public static final String LEAD_OWNER_ID = "owner_id";
    public static final String LEAD_AD_TITLE = "ad_title";
    public static final String LEAD_AD_PHOTO = "ad_photo";
    public static final String LEAD_AUTHOR_NAME = "author_name";
    public static final String LEAD_AD_ID = "ad_id";
    public static final String LEAD_AD_PRICE = "ad_price";
    public static final String LEAD_EMAIL = "email";
    public static final String LEAD_N_REPLIES = "n_replies";
    public static final String LEAD_VIEWED = "viewed";
    /**
     * These three have no table prefix.
     */
    public static final String INTERNAL_ID = "internal_id";
    public static final String ID = "id";
    public static final String CREATED_ON = "createdon";

    public static final String LEAD_REPLY_DB_TABLE = "lead_reply";
    public static final String LEAD_REPLY_LEAD_ID = "lead_id";
    /**
     * Same string as LEAD_AUTHOR_NAME, and LEAD_REPLY_VIEWED likewise equals LEAD_VIEWED.
     */
    public static final String LEAD_REPLY_AUTHOR_NAME = "author_name";
    public static final String LEAD_REPLY_IS_DEALER = "is_dealer";
    public static final String LEAD_REPLY_MSG = "msg";
    public static final String LEAD_REPLY_VIEWED = "viewed";
}

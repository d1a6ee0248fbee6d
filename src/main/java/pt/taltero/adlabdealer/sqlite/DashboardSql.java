package pt.taltero.adlabdealer.sqlite;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.taltero.adlabdealer.utils.Util;

/**
 * The dashboard counts. Each uses the conditions of the list its circle opens.
 */
public class DashboardSql {

	private AdlabdealerSqlHelper dbHelper;
	private SQLiteDatabase database;
	private Context c;

	public DashboardSql(Context context) {
		dbHelper = AdlabdealerSqlHelper.getInstance(context);
		c = context;
	}

	public void open() throws SQLException {
		database = dbHelper.openDatabase();
	}

	public void close() {
		dbHelper.closeDatabase();
	}

	/**
	 * Leads with an unanswered message (n_replies > 0), among those LeadsFragment lists
	 * (LeadSql.getAllLeadsByUserId: the stored user's leads whose ad is stored).
	 */
	public int get_leadsToReply() {
		int owner_id = c.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE)
				.getInt("pt.taltero.adlabdealer.userid", -1);
		return count("lead", "owner_id = ? and n_replies > 0 and ad_id in (select id from " + AdSql.TABLE_ADS + ")",
				String.valueOf(owner_id));
	}

	/** As AdSql.getUserAdsSync (ListAdsSyncFragment). */
	public int get_adsToSync() {
		return count(AdSql.TABLE_ADS, "edited = 1 and ready_to_sync = 1");
	}

	/** As AdSql.getUserAdsIncomplete (ListAdsManageFragment, INCOMPLETE_ACTION). */
	public int getIncompleteAds() {
		return count(AdSql.TABLE_ADS, "edited = 1 and ready_to_sync = 0");
	}

	/** As AdSql.getUserAdsPageGreaterThan (BumpAdsFragment): running ads past the first page. */
	public int get_adsToBump() {
		return count(AdSql.TABLE_ADS, "page > ? and active = 1", String.valueOf(Util.get_ads_per_page(c)));
	}

	private int count(String table, String selection, String... args) {
		return (int) DatabaseUtils.queryNumEntries(database, table, selection, args);
	}
}

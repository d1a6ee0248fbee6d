package pt.taltero.adlabdealer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.sqlite.AdSql;

import stubserver.ApiServer;
import stubserver.State;

/** Tests that start on the dashboard of the seeded dealer, whom they set paid, against a fresh replacement server. */
public abstract class OnDashboard {

	protected ApiServer server;
	protected final AppDriver app = new AppDriver();

	@Before
	public void login() throws Exception {
		server = AppDriver.freshServer();
		app.loginPaid(server);
	}

	/** The session cookie the app holds. */
	public static String cookie() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pt.taltero.adlabdealer", 0).getString("pt.taltero.adlabdealer.cookie", "");
	}

	/** A draft as PaaActivity starts one (type 1, category 11); returns its internal id. */
	public static int draft() {
		AdSql sql = new AdSql(RuntimeEnvironment.getApplication());
		sql.open();
		int iid = sql.create_new_ad_paa(11, 1);
		sql.close();
		return iid;
	}

	/** The phone's copy of the ad with that internal id. */
	public static Ad localAd(int iid) {
		AdSql sql = new AdSql(RuntimeEnvironment.getApplication());
		sql.open();
		Ad ad = sql.getAdInternal(iid);
		sql.close();
		return ad;
	}

	/** A buyer's new message on the server. */
	public static void message(ApiServer server, int id, int adId, String name, String email, String msg) {
		synchronized (server.state()) {
			State.Lead l = new State.Lead();
			l.id = id;
			l.adId = adId;
			l.ownerId = 42;
			l.name = name;
			l.email = email;
			l.msg = msg;
			l.senton = State.date(System.currentTimeMillis());
			server.state().leads.add(l);
		}
	}

	/** The replacement server's record of the ad with that id. */
	public static State.Ad serverAd(ApiServer server, int id) {
		synchronized (server.state()) {
			for (State.Ad a : server.state().ads)
				if (a.id == id)
					return a;
		}
		throw new AssertionError("no ad " + id);
	}
}

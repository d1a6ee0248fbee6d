package pt.taltero.adlabdealer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import pt.taltero.adlabdealer.R;
import pt.taltero.mvlib.util.ActivityUtil;

/**
 * First-run intro, shown once before the first login with the texts of the init data. Continue
 * opens MainActivity afresh, whose SyncFragment then goes on to LoginFragment.
 */
public class IntroActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		SharedPreferences prefs = getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.tv_intro_main)).setText(prefs.getString("pt.taltero.adlabdealer.text_intro_main", ""));
		((TextView) findViewById(R.id.tv_dealer_type)).setText(prefs.getString("pt.taltero.adlabdealer.text_dealer_type", ""));
		// read by SyncFragment: from now on it opens the login instead of this screen
		prefs.edit().putBoolean("pt.taltero.adlabdealer.intro_already_show", true).apply();

		findViewById(R.id.btn_intro_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.startActivityAndClearBackStack(IntroActivity.this, MainActivity.class);
				finish();
			}
		});
	}
}

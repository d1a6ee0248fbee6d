package pt.taltero.adlabdealer.paa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaFieldsArrayAdapter;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.models.PAAfield;
import pt.taltero.adlabdealer.sqlite.AdAttrSql;
import pt.taltero.adlabdealer.sqlite.AdSql;

/** Test helper: the ad form's screens as a user works them (lists, field rows, dialogs, menu actions). */
class PaaScreens {
	final AppDriver app = new AppDriver();

	PaaActivity paa() {
		return (PaaActivity) app.current;
	}

	void settle() {
		app.settle(300, 15000);
	}

	/** From the dashboard: "+ NEW AD", then the category path, then the form's help overlay. */
	void newAd(String... path) {
		app.click(R.id.tv_new_ad).settle();
		for (String p : path)
			pick(p);
		overlay();
	}

	/** Closes the form's first-time help overlay. */
	void overlay() {
		View got = app.view(R.id.dismiss_dialog);
		if (got != null && got.isShown())
			app.click(R.id.dismiss_dialog).settle();
	}

	/** From the dashboard: the ad list, the ad's row, its "Edit". */
	void editAd(String title) {
		app.click(R.id.tv_ads_count).settle();
		ExpandableListView lv = (ExpandableListView) list();
		for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++)
			if (texts(lv.getExpandableListAdapter().getGroupView(i, false, null, lv)).contains(title)) {
				lv.expandGroup(i);
				break;
			}
		settle();
		app.click(R.id.clickable_edit).settle();
		overlay();
	}

	/** The device's back key. */
	void back(int times) {
		for (int i = 0; i < times; i++) {
			paa().onBackPressed();
			settle();
		}
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v) && v.isShown())
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	/** The list on top (an editor added over the form comes last). */
	ListView list() {
		List<ListView> l = all(app.current.getWindow().getDecorView(), ListView.class, new ArrayList<>());
		return l.get(l.size() - 1);
	}

	static View row(AbsListView lv, int i) {
		View c = lv.getChildAt(i - lv.getFirstVisiblePosition());
		return c != null ? c : lv.getAdapter().getView(i, null, lv);
	}

	/** Taps the row of the list on top (or of the dialog's list) that shows the text. */
	void pick(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		AbsListView lv = d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null ? ((AlertDialog) d).getListView() : list();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (texts(row(lv, i)).contains(text)) {
				lv.performItemClick(row(lv, i), i, lv.getAdapter().getItemId(i));
				settle();
				return;
			}
		throw new AssertionError("no " + text + " in " + texts(lv));
	}

	List<String> listed() {
		List<String> out = new ArrayList<>();
		ListView lv = list();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.addAll(texts(row(lv, i)));
		return out;
	}

	/** Swipes to the field's group and returns its row. */
	View field(String label) {
		ViewPager pager = app.view(R.id.paafieldpager);
		for (int g = 0; g < paa().getGroups().size(); g++)
			for (PAAfield f : paa().getFieldsByGroupId(paa().getGroups().get(g).getId()))
				if (f.getLabel().equals(label)) {
					pager.setCurrentItem(g);
					settle();
					for (ListView lv : all(pager, ListView.class, new ArrayList<>()))
						for (int i = 0; lv.getAdapter() instanceof PaaFieldsArrayAdapter && i < lv.getCount(); i++)
							if (lv.getAdapter().getItem(i) == f)
								return row(lv, i);
				}
		throw new AssertionError("no field " + label);
	}

	void tap(String label) {
		field(label).performClick();
		settle();
	}

	/** Types into the open text dialog (null: leaves it) and presses its positive button. */
	void ok(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (text != null)
			((TextView) d.findViewById(R.id.textEdit)).setText(text);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Taps the visible text's clickable row. */
	void clickText(String text) {
		for (TextView t : all(app.current.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
			if (t.getText().toString().equals(text)) {
				View v = t;
				while (!v.hasOnClickListeners())
					v = (View) v.getParent();
				v.performClick();
				settle();
				return;
			}
		throw new AssertionError("no " + text);
	}

	void menu(int id) {
		shadowOf(app.current).clickMenuItem(id);
		settle();
	}

	String feedback() {
		return ((TextView) app.view(R.id.tv_feedback_publish)).getText().toString();
	}

	void assertShown(String text) {
		assertTrue(text + " not in " + app.texts(), app.texts().contains(text));
	}

	Ad_attr attr(String key) {
		AdAttrSql s = new AdAttrSql(app.current);
		s.open();
		Ad_attr a = s.getAdAttrs(paa().get_ad_id()).get(key);
		s.close();
		return a;
	}

	/** "value / friendly value" as stored. */
	String stored(String key) {
		Ad_attr a = attr(key);
		return a == null ? null : a.getValue() + " / " + a.getFriendly_value();
	}

	Ad ad(int internalId) {
		AdSql s = new AdSql(RuntimeEnvironment.getApplication());
		s.open();
		Ad ad = s.getAdInternal(internalId);
		s.close();
		return ad;
	}

	/** A small picture file, as the gallery or the camera leaves one. */
	static String picture(File f) throws IOException {
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f.getAbsolutePath();
	}
}

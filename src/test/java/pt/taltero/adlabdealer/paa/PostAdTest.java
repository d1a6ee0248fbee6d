/*
 * Drives the ad form through a shared PaaScreens helper. Each test logs in as a paid dealer on a
 * fresh server, then taps fields, answers dialogs and picks list rows, and checks what the form
 * stored and showed. One test picks a category path and checks the draft prefilled from the
 * dealer's profile. One fills a field of every kind, and one adds, re-orders and deletes photos.
 * The last two publish an edited ad, and leave a new ad by discarding or keeping it. Most actions
 * are followed by settle, so the form's posted work has run before the next check.
 */
package pt.taltero.adlabdealer.paa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.fragments.ListPaaCatsFragment;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.services.PublishAdsService;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;

/** Jobs 19-23: post or edit an ad step by step, as the seeded dealer (set paid) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class PostAdTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so every test gets its own PaaScreens and
	 * shares no screen state with another.
	 */
	final PaaScreens s = new PaaScreens();

	@Before
	public void login() throws Exception {
		// Each test starts from the same seeded data, because a fresh server is created and logged
		// into before it runs.
		s.app.loginPaid(AppDriver.freshServer());
	}

	@Test
	public void chooseCategoryCreatesDraftPrefilledFromUser() {
		s.app.click(R.id.tv_new_ad).settle();
		// The new-ad button lists the four top-level categories in this order.
		assertEquals(Arrays.asList("Cars", "Motorbikes", "Boats", "Horses"), s.listed());
		ListPaaCatsFragment cats = (ListPaaCatsFragment) s.paa().getSupportFragmentManager().findFragmentByTag("ListPaaCatsFragment");
		// The fragment's query listener is called directly instead of typing into the search view;
		// "mo" leaves one row.
		cats.onQueryTextChange("mo");
		s.settle();
		assertEquals(Arrays.asList("Motorbikes"), s.listed());
		// the filter's worker half leaves the shown list alone: only its result, published on the UI thread, replaces it
		AppDriver.performFiltering(((Filterable) s.list().getAdapter()).getFilter(), "m");
		assertEquals(Arrays.asList("Motorbikes"), s.listed());
		// An empty query brings back the full list, so that "Cars" can be picked.
		cats.onQueryTextChange("");
		s.settle();
		s.pick("Cars");
		s.pick("Sedan");
		// The picks go category, then subcategory, then make; after "Sedan" only two makes are
		// offered.
		assertEquals(Arrays.asList("BMW", "Volkswagen"), s.listed());
		s.pick("BMW");
		s.app.click(R.id.dismiss_dialog);
		s.settle();

		// The draft is read back by the activity's ad id. Type 1 and category 11 follow from the
		// Cars and Sedan picks, and the ad is already marked edited.
		Ad ad = s.ad(s.paa().get_ad_id());
		assertEquals(1, ad.getType_id());
		assertEquals(11, ad.getCat_id());
		assertTrue(ad.isEdited());
		// stored(key) reads back two parts of an attribute joined by " / ", here make id 201 with
		// its shown name. Name, country, city and reply-me are filled in from the logged-in dealer
		// with no typing.
		assertEquals("201 / BMW", s.stored("make_name"));
		assertEquals("Rita@@Santos / Rita@@Santos", s.stored("name"));
		assertEquals("1 / Portugal", s.stored("country"));
		assertEquals("11 / Lisboa", s.stored("city_name"));
		assertEquals("1 / 1", s.stored("reply_me"));
		// The form already reports the first missing required field.
		assertEquals("Model is required", s.feedback());
	}

	@Test
	public void fillFieldsOfEveryKindThenContinue() {
		s.newAd("Cars", "Sedan", "BMW");
		// Publishing with Model still empty keeps the field pager on page index 0 and repeats the
		// feedback.
		s.app.click(R.id.tv_publish);
		s.settle();
		assertEquals(0, ((ViewPager) s.app.view(R.id.paafieldpager)).getCurrentItem());
		assertEquals("Model is required", s.feedback());

		// Each kind of field answers with a different dialog: text fields end with ok,
		// single-choice lists with pick, and the colour's "Other" choice is followed by free text
		// stored with code -2.
		s.tap("Model");
		s.ok("320d");
		s.tap("Year");
		s.ok("2019");
		s.tap("Fuel");
		s.pick("Diesel");
		s.tap("Gearbox");
		assertEquals(Arrays.asList("Automatic", "Manual"), s.listed());
		s.pick("Automatic");
		s.tap("Colour");
		s.pick("Other");
		s.ok("Bronze");
		// Months given to date are zero-based, as DatePickerDialog takes them. So (2019, 2, 1) is
		// stored as 2019-03 and (2026, 10, 15) as 2026-11-15.
		date("First registration", 2019, 2, 1);
		date("Next inspection", 2026, 10, 15);
		// Extras is a multi-check screen saved from its menu. The two checked items are stored as
		// codes joined by "|", and the row later reads "2 selected".
		s.tap("Extras");
		s.clickText("ABS");
		s.clickText("Air conditioning");
		s.menu(R.id.action_save);
		// Warranty is a checkbox inside the field row itself, so it is clicked there with no
		// dialog and is stored as 1.
		s.field("Warranty").findViewById(R.id.paaCheckbox).performClick();
		s.tap("YouTube video");
		s.ok("https://youtu.be/abc");
		// Description opens a text area that is saved from the menu, not with an ok button.
		s.tap("Description");
		((TextView) s.app.view(R.id.paa_textarea)).setText("One owner.");
		s.menu(R.id.action_save);
		s.tap("Price (€)");
		s.ok("12500");
		// Name has two inputs. The second box is set before ok, so both parts are stored joined by
		// "@@".
		s.tap("Name");
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textEdit2)).setText("Silva");
		s.ok("Ana");
		s.tap("City");
		// City opens a searchable list. As with the categories, running only the filter's worker
		// half leaves the one-row result of "rt" unchanged.
		assertEquals(Arrays.asList("Braga", "Faro", "Lisboa", "Porto"), s.listed());
		// The city list belongs to the fragment tagged "PAAtextAreaFragment", which is cast to its
		// query listener.
		SearchView.OnQueryTextListener cities = (SearchView.OnQueryTextListener) s.paa().getSupportFragmentManager().findFragmentByTag("PAAtextAreaFragment");
		cities.onQueryTextChange("rt");
		s.settle();
		assertEquals(Arrays.asList("Porto"), s.listed());
		AppDriver.performFiltering(((Filterable) s.list().getAdapter()).getFilter(), "r");
		assertEquals(Arrays.asList("Porto"), s.listed());
		cities.onQueryTextChange("");
		s.settle();
		// The city is stored as id|name with the bare name as shown text, giving "12|Porto /
		// Porto".
		s.pick("Porto");
		s.tap("Password to edit the ad on the website");
		s.ok("pw1234");
		assertTrue(PaaScreens.texts(s.field("Extras")).contains("2 selected"));

		// With every required field set, publish moves on: the Contact section and the photo
		// reminder are shown.
		s.app.click(R.id.tv_publish);
		s.settle();
		s.assertShown("Contact");
		s.assertShown(s.paa().getString(R.string.paa_remember_photos));
		// Every field's pair goes into one list, so a single assertion shows all mismatches at
		// once.
		List<String> got = new ArrayList<>();
		for (String k : new String[]{"model", "year", "fuel", "gearbox", "colour", "registration", "inspection_date", "extras", "warranty",
				"video", "description", "price_original", "name", "city_name", "ad_password"})
			got.add(k + "=" + s.stored(k));
		assertEquals("[model=320d / 320d, year=2019 / 2019, fuel=2 / Diesel, gearbox=A / Automatic, colour=-2 / Bronze, "
				+ "registration=2019-03 / 2019-03, inspection_date=2026-11-15 / 2026-11-15, extras=3|1 / 3|1, warranty=1 / 1, "
				+ "video=https://youtu.be/abc / https://youtu.be/abc, description=One owner. / One owner., price_original=12500 / 12500, "
				+ "name=Ana@@Silva / Ana@@Silva, city_name=12|Porto / Porto, ad_password=pw1234 / pw1234]", got.toString());
	}

	/**
	 * Opens a date field's picker, sets the date and confirms with the positive button; m is
	 * zero-based.
	 */
	private void date(String label, int y, int m, int d) {
		s.tap(label);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(y, m, d);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.settle();
	}

	@Test
	public void addPhotosFromGalleryAndCameraSetMainAndDelete() throws Exception {
		s.newAd("Cars", "Sedan", "BMW");
		Activity paa = s.paa();
		// Test pictures are written under the form's cache dir, where the picker's copies must
		// also land.
		File dir = paa.getCacheDir();
		s.tap("Photos");
		// With no photos yet, the empty-gallery text opens the source chooser.
		s.app.click(R.id.no_pics_text);
		s.settle();
		s.pick(paa.getString(R.string.choose_gallery));
		// Choosing the gallery starts the app's own multiple-pick activity for a result,
		// recognised by its custom action.
		IntentForResult pick = shadowOf(paa).getNextStartedActivityForResult();
		assertEquals("com.fridaymediagroup.adlabdealer.boatshop24dealer.luminous.ACTION_MULTIPLE_PICK", pick.intent.getAction());
		// The second returned path is kept for the final check, because the first photo is deleted
		// later.
		String[] picked = pickInPlatformPicker(paa, pick.intent, PaaScreens.picture(new File(dir, "a.png")), PaaScreens.picture(new File(dir, "b.png")));
		String b = picked[1];
		s.settle();
		assertEquals("2 photos / 2 photos", s.stored("JQPhotos"));

		// A camera activity is registered for ACTION_IMAGE_CAPTURE, so the package manager
		// resolves the capture intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(paa.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// MediaScanner is installed under MediaStore.AUTHORITY, so the content Uri handed to the
		// camera can be mapped back to its file.
		MediaScanner media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		s.tap("Photos");
		// Once photos exist, the add item in the menu opens the source chooser instead of the
		// empty-gallery text.
		s.menu(R.id.action_add);
		s.pick(paa.getString(R.string.take_photo));
		IntentForResult shot = shadowOf(paa).getNextStartedActivityForResult();
		// The capture intent's EXTRA_OUTPUT Uri was handed out by MediaScanner.call, so its map
		// gives the file to fill. PaaScreens.picture writes a picture there and returns its path.
		String c = PaaScreens.picture(media.files.get((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// The camera answers OK with no data intent, and the stored count rises to 3.
		shadowOf(paa).receiveResult(shot.intent, Activity.RESULT_OK, null);
		s.settle();
		assertEquals("3 photos / 3 photos", s.stored("JQPhotos"));

		s.tap("Photos");
		GridView grid = s.app.view(R.id.photoGallery);
		// Grid positions 0 to 2 hold the two gallery photos and then the camera shot. Item 2 plus
		// "set main" makes the shot main, and item 0 plus "delete" removes the first gallery
		// photo.
		grid.performItemClick(PaaScreens.row(grid, 2), 2, 0);
		s.pick(paa.getString(R.string.set_main));
		grid.performItemClick(PaaScreens.row(grid, 0), 0, 0);
		s.pick(paa.getString(R.string.ddelete));
		// The remaining rows are read straight from the local photo table: the second gallery
		// photo, then the shot flagged main. The ad's own photo follows the new main.
		AdPicsSql sql = new AdPicsSql(paa);
		sql.open();
		List<String> rows = new ArrayList<>();
		for (Ad_photo p : sql.getAdPics(s.paa().get_ad_id(), false))
			rows.add(p.getLocal_path() + (p.isMain_photo() ? " main" : ""));
		sql.close();
		assertEquals(Arrays.asList(b, c + " main"), rows);
		assertEquals(c, s.ad(s.paa().get_ad_id()).getPhoto());
		assertEquals("2 photos / 2 photos", s.stored("JQPhotos"));
	}

	/**
	 * The platform's media store as far as the camera needs it: at target SDK 23 the platform scans the
	 * file that the app hands to the camera and gives the camera a content Uri for it.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Maps each content Uri handed out to the file path it was given.
		 */
		final Map<Uri, File> files = new HashMap<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Uris are numbered from 1 by the map's size, so the first call gives .../media/1 and
			// each later call a new number, since entries are never removed.
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, new File(arg));
			Bundle out = new Bundle();
			// The new Uri is returned in the result Bundle under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		/**
		 * Returning true from onCreate reports the provider as loaded. The remaining operations
		 * are inert.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * Lets the app's picker answer its intent, plays the platform picker's part with these images
	 * and hands the picker's result back to the ad form; returns the paths it gave.
	 */
	private String[] pickInPlatformPicker(Activity paa, Intent intent, String... images) throws Exception {
		// The app's picker activity is resolved for the intent and built from a copy of it.
		ResolveInfo found = paa.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Activity picker = Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), new Intent(intent)).setup().get();
		// The app's picker must ask the platform for content with EXTRA_ALLOW_MULTIPLE set.
		IntentForResult platform = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, platform.intent.getAction());
		assertTrue(platform.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		ClipData clip = null;
		for (int i = 0; i < images.length; i++) {
			// Each image gets a content Uri numbered from 0. Its stream yields the image's bytes,
			// which are read once up front.
			Uri uri = Uri.parse("content://media/external/images/media/" + i);
			byte[] bytes = Files.readAllBytes(Paths.get(images[i]));
			shadowOf(picker.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
			// The first Uri creates the ClipData and each later Uri is added as an item, so the
			// result lists the images in order.
			if (clip == null)
				clip = ClipData.newRawUri("", uri);
			else
				clip.addItem(new ClipData.Item(uri));
		}
		Intent chosen = new Intent();
		chosen.setClipData(clip);
		shadowOf(picker).receiveResult(platform.intent, Activity.RESULT_OK, chosen);
		// After the platform's result, the picker finishes. Its "all_path" extra must hold one
		// path per image, each under the form's cache dir and byte-equal to its source.
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		String[] paths = result.getStringArrayExtra("all_path");
		assertEquals(images.length, paths.length);
		for (int i = 0; i < images.length; i++) {
			assertTrue(paths[i].startsWith(paa.getCacheDir().getPath()));
			assertArrayEquals(Files.readAllBytes(Paths.get(images[i])), Files.readAllBytes(Paths.get(paths[i])));
		}
		// The picker's result code and intent go back to the form as the answer to its original
		// request.
		shadowOf(paa).receiveResult(intent, shadowOf(picker).getResultCode(), result);
		return paths;
	}

	@Test
	public void changePublishedAdPriceAndPublish() {
		// Opens an already published seeded ad for editing, showing its price of 24500.
		s.editAd("BMW 320d");
		int id = s.paa().get_ad_id();
		assertTrue(PaaScreens.texts(s.field("Price (€)")).contains("24500"));
		s.tap("Price (€)");
		s.ok("23000");
		s.app.click(R.id.tv_publish);
		s.settle();
		// A valid publish shows the form's completion page.
		s.assertShown(s.paa().getString(R.string.paa_complete));
		// Services started so far are drained, so the next getNextStartedService returns only what
		// the second publish starts.
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		while (shadowApp.getNextStartedService() != null);

		// Publish on the completion page shows the sync toast. It marks the ad ready to sync with
		// state 1, starts PublishAdsService, opens MainActivity on menu section 0 and finishes the
		// form.
		s.app.click(R.id.tv_publish);
		assertEquals(s.paa().getString(R.string.publish_ad_go_sync), ShadowToast.getTextOfLatestToast());
		Ad ad = s.ad(id);
		assertTrue(ad.isReadyToSync());
		assertEquals(1, ad.getState());
		assertEquals("23000 / 23000", s.stored("price_original"));
		assertEquals(PublishAdsService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		Intent main = shadowApp.peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("menu_section", -1));
		assertTrue(s.paa().isFinishing());
	}

	@Test
	public void leaveNewAdDiscardsOrKeepsTheDraft() {
		// The dashboard is kept so it can be shown again after the first form closes.
		Activity dashboard = s.app.current;
		s.newAd("Cars", "Sedan", "BMW");
		PaaActivity first = s.paa();
		// Backing out of the form brings up the confirmation for an unsaved ad.
		s.back(4);
		s.assertShown(first.getString(R.string.ad_not_saved_confirmation));
		// The negative button deletes the draft, so no ad remains under its id.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(s.ad(first.get_ad_id()));
		assertTrue(first.isFinishing());

		s.app.show(dashboard);
		s.newAd("Horses");
		PaaActivity second = s.paa();
		s.back(2);
		// The positive button keeps the draft: it stays edited and holds the prefilled name
		// attribute.
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.ad(second.get_ad_id()).isEdited());
		assertEquals("Rita@@Santos", s.attr("name").getValue());
		assertTrue(second.isFinishing());
	}

	/**
	 * Clicks a button of the latest AlertDialog, then settles so its handler's effects have run.
	 */
	private void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		s.settle();
	}
}

/*
 * Works the ad form (PaaActivity) through PaaScreens as a user would, after logging in a paid
 * dealer against a fresh stub server before each test. Results are checked on screen and in the
 * local database, where s.stored returns "value / friendly value". The tests cover validation that
 * keeps the old value, required fields that block publishing, a category with only a type, and a
 * category chosen again that changes the fields, values and checklist shown.
 */
package pt.taltero.adlabdealer.paa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Group;
import pt.taltero.adlabdealer.models.PAAfield;
import pt.taltero.adlabdealer.sqlite.PAAComboSql;

/** The rules the ad form rests on: field validation, required fields per group, stored formats, category and sequence lookups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class AdFormRulesTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own driver.
	 */
	final PaaScreens s = new PaaScreens();

	@Before
	public void login() throws Exception {
		// A fresh server keeps one test's edits out of the next.
		s.app.loginPaid(AppDriver.freshServer());
	}

	@Test
	public void invalidTextIsRefusedWithTheFieldsMessageInBothPartsOfAMultiplefield() {
		s.newAd("Cars", "Sedan", "BMW");
		s.tap("Year");
		s.ok("19");
		s.assertShown("Enter a 4-digit year.");
		// ok(null) only closes the error; the year stays unset.
		s.ok(null);
		assertNull(s.attr("year"));
		s.tap("E-mail");
		s.ok("rita.example.com");
		s.assertShown("Enter a valid e-mail.");
		s.ok(null);
		// The refused address leaves the earlier stored e-mail in place.
		assertEquals("dealer@example.com", s.attr("email").getValue());

		// a two-part field as the server may declare it, with a rule for both parts
		PAAfield name = new PAAfield(531, "Name", "name", "Multiplefield", true, "", 13, 0, "", "^[A-Za-z]+$", "Letters only.", "");
		for (String last : new String[]{"S1lva", "Silva"}) {
			name.drawRow(LayoutInflater.from(s.paa()), new FrameLayout(s.paa()), s.paa()).performClick();
			((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textEdit2)).setText(last);
			// The second part is set before ok, because ok types only the first part.
			s.ok("Ana");
			// "S1lva" fails letters-only, so the stored value keeps "Rita@@Santos"; the parts are
			// joined by "@@".
			if (last.equals("S1lva")) {
				s.assertShown("Letters only.");
				s.ok(null);
				assertEquals("Rita@@Santos", s.attr("name").getValue());
			}
		}
		assertEquals("Ana@@Silva", s.attr("name").getValue());

		// a refused text area stays open with its text, to be corrected
		PAAfield about = new PAAfield(521, "Description", "description", "Textarea", true, "", 12, 0, "", "^.{10,}$", "Ten characters at least.", "");
		about.drawRow(LayoutInflater.from(s.paa()), new FrameLayout(s.paa()), s.paa()).performClick();
		s.settle();
		((TextView) s.app.view(R.id.paa_textarea)).setText("Good");
		s.menu(R.id.action_save);
		s.assertShown("Ten characters at least.");
		s.ok(null);
		TextView area = s.app.view(R.id.paa_textarea);
		assertTrue(area != null && area.isShown());
		assertEquals("Good", area.getText().toString());
		area.setText("Good as new");
		s.menu(R.id.action_save);
		assertEquals("Good as new", s.attr("description").getValue());
		// No text area left means the editor closed after a valid save.
		assertNull(s.app.view(R.id.paa_textarea));
	}

	@Test
	public void missingRequiredFieldIsCountedOnItsGroupAndBlocksPublishing() {
		s.editAd("BMW 320d");
		int id = s.paa().get_ad_id();
		s.app.click(R.id.tv_publish);
		s.settle();
		s.pick("Description and price");
		s.tap("Description");
		((TextView) s.app.view(R.id.paa_textarea)).setText("");
		s.menu(R.id.action_save);
		// One back returns to the group list, where the missing required field is counted.
		s.back(1);
		s.assertShown("1 " + s.paa().getString(R.string.paa_required_singular));

		s.app.click(R.id.tv_publish);
		assertEquals("Can't publish", ShadowToast.getTextOfLatestToast());
		// The refused publish must not mark the ad ready to sync.
		assertFalse(s.ad(id).isReadyToSync());
		s.pick("Description and price");
		assertEquals("Description " + s.paa().getString(R.string.paa_required_empty), s.feedback());
	}

	@Test
	public void typeOnlyCategoryUsesItsSequenceAndEditorsStoreTheirFormats() {
		s.newAd("Horses");
		Ad ad = s.ad(s.paa().get_ad_id());
		assertEquals(4, ad.getType_id());
		// Horses has type 4 and no category (0), so its groups come from the type's sequence.
		assertEquals(0, ad.getCat_id());
		List<String> groups = new ArrayList<>();
		for (Group g : s.paa().getGroups())
			groups.add(g.getLabel());
		assertEquals("[Horse, Description and price, Contact]", groups.toString());

		s.tap("Breed");
		s.pick("Arabian");
		assertEquals("2|Arabian / Arabian", s.stored("breed"));
		s.tap("Breed");
		s.menu(R.id.action_custom);
		s.ok("Pinto");
		// A custom entry is stored with id 0 in place of a list id such as 2.
		assertEquals("0|Pinto / Pinto", s.stored("breed"));
		s.tap("Age");
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.yearPicker)).setValue(5);
		((NumberPicker) d.findViewById(R.id.monthPicker)).setValue(3);
		s.ok(null);
		// Five years and three months are stored in months: 5 * 12 + 3 = 63.
		assertEquals("63 / 63", s.stored("age"));
		assertTrue(PaaScreens.texts(s.field("Age")).contains("5 years and 3 months"));
		s.tap("Pedigree");
		((TextView) s.app.view(R.id.sire)).setText("Xaquiro");
		((TextView) s.app.view(R.id.dam)).setText("Hortense");
		s.menu(R.id.action_save);
		// All seven sire and dam pairs are stored, empty ones too; the friendly value lists only
		// the names given.
		assertEquals("sire1:Xaquiro;dam1:Hortense;sire2:;dam2:;sire3:;dam3:;sire4:;dam4:;sire5:;dam5:;sire6:;dam6:;sire7:;dam7:; / Xaquiro, Hortense",
				s.stored("progeny"));
		s.tap("Height");
		((TextView) s.app.view(R.id.paa_metric_units)).setText("16");
		s.clickText(s.paa().getString(R.string.feets));
		s.menu(R.id.action_save);
		assertEquals("16|feets / 16|feets", s.stored("height"));
		s.field("Send buyers' messages to my e-mail").findViewById(R.id.paaCheckbox).performClick();
		// The tap turns the checkbox off, stored as "0".
		assertEquals("0 / 0", s.stored("reply_me"));
	}

	@Test
	public void rechosenCategoryIsSavedAndTypeFiltersFieldsValuesAndChecklist() {
		s.newAd("Cars", "Sedan", "BMW");
		int id = s.paa().get_ad_id();
		// Three backs leave the form and the car category path, back to the type list.
		s.back(3);
		s.pick("Motorbikes");
		s.pick("Sport");
		s.pick("Honda");
		Ad ad = s.ad(id);
		assertEquals(2, ad.getType_id());
		assertEquals(21, ad.getCat_id());
		assertEquals("206 / Honda", s.stored("make_name"));
		List<String> vehicle = new ArrayList<>();
		for (PAAfield f : s.paa().getFieldsByGroupId(10))
			vehicle.add(f.getLabel());
		// Group 10 shows only the motorbike's fields, so there is no Gearbox.
		assertFalse(vehicle.contains("Gearbox"));
		s.tap("Make");
		assertEquals("[Honda, Yamaha]", s.listed().toString());
		s.back(1);
		// numeric labels by value and before text labels, whichever pairs the sort compares
		PAAComboSql combos = new PAAComboSql(s.paa());
		combos.open();
		// Adds fuel values 9001 to 9003 with the labels "10", "2a" and "9".
		int combo = 9000;
		for (String label : new String[] {"10", "2a", "9"})
			combos.createPAAComboIfDoentExists(++combo, "fuel", "" + combo, label, "", 0, 0, 505);
		combos.close();
		s.tap("Fuel");
		// Numeric labels sort by value (9 before 10) and come before text ones; "2a" counts as
		// text.
		assertEquals("[9, 10, 2a, Diesel, Electric, Hybrid, Petrol]", s.listed().toString());
		s.back(1);

		s.tap("Extras");
		assertTrue(s.app.texts().contains("Top case"));
		assertFalse(s.app.texts().contains("Heated seats"));
		s.clickText("Top case");
		s.menu(R.id.action_save);
		assertEquals("6 / 6", s.stored("extras"));
		s.tap("Extras");
		s.clickText("Top case");
		s.menu(R.id.action_save);
		// Tapping the same item again clears it, leaving an empty value.
		assertEquals(" / ", s.stored("extras"));
		s.tap("Extras");
		s.clickText("ABS");
		s.menu(R.id.action_save);
		assertEquals("3 / 3", s.stored("extras"));
		assertTrue(PaaScreens.texts(s.field("Extras")).contains("1 selected"));
	}
}

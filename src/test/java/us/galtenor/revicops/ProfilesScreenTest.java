/*
 * Drives ProfilesActivity under Robolectric the way a user would: tapping the trailing new-profile
 * row, expanding a row's firearm and ammo sections, typing into labelled setting rows, picking
 * from popup menus, pressing dialog buttons and long-pressing headers to rename. After each action
 * the test reads the result back from the SharedPreferences file "ProfileList", where each profile
 * is stored as JSON under its name. The helpers share the current activity controller and its
 * RecyclerView, and every gesture ends in layout(), so the next row(position) lookup finds a bound
 * holder. Some tests seed profiles with store() before start(), since the activity reads the
 * stored profiles only as it is built.
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile jobs, driven through ProfilesActivity's rows as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesScreenTest {
    /**
     * The activity under test; start() replaces it and restart() tears it down first.
     */
    private ActivityController<ProfilesActivity> screen;
    /**
     * The profile list of the current activity, refreshed on every start() because a rebuilt
     * activity has its own views.
     */
    private RecyclerView list;
    /**
     * The "ProfileList" preferences, keyed by profile name, which both the activity and these
     * assertions read.
     */
    private SharedPreferences stored;

    /**
     * Runs before each test, ahead of any start(), so every activity is built under the same unit
     * setting and sees the same preferences file.
     */
    @Before
    public void setUp() {
        // Fixes the global unit system to the same value for every test, so one test's setting
        // cannot leak into the next.
        UnitSettings.setUnitSystem(2);
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("ProfileList", Context.MODE_PRIVATE);
    }

    // ---- the user's hands ----

    private void start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; a null intent
        // opens the full list, while an intent carrying a "Profile" extra shows one profile.
        screen = Robolectric.buildActivity(ProfilesActivity.class, intent).setup();
        list = screen.get().findViewById(R.id.profile_list);
        // Lays the list out at once, so callers can fetch row holders directly after starting.
        layout();
    }

    /**
     * Simulates leaving and reopening the screen: the old activity is fully destroyed and the new
     * one must rebuild everything from preferences.
     */
    private void restart() {
        screen.pause().stop().destroy();
        start(null);
    }

    /**
     * The first idle runs posted work such as adapter notifications. The measure and layout then
     * give the list a 20000-pixel-tall viewport, so every row gets a view holder, and the second
     * idle runs work that the layout posted.
     */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProfileAdapter.ProfileViewHolder row(int position) {
        // Returns null for a position that has no laid-out holder, which the tall layout in
        // layout() is there to prevent.
        return (ProfileAdapter.ProfileViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private void clickNewProfile() {
        // The new-profile entry is the adapter's last position, which is why item counts in the
        // tests are one more than the number of profiles.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
        layout();
    }

    /**
     * Finds a settings row by its visible label text, in child order; a label that no row shows
     * fails the test with an AssertionError.
     */
    private static LinearLayout field(SettingsTable table, String label) {
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView name = table.getChildAt(i).findViewById(R.id.dialog_row_label);
            if (name.getText().toString().equals(label)) return (LinearLayout) table.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    private static String shown(SettingsTable table, String label) {
        LinearLayout r = field(table, label);
        // Joins the value and the unit label with a space, so an empty value with unit "g" reads "
        // g", and a unitless BC of 0.3 reads "0.3 ".
        return ((TextView) r.findViewById(R.id.dialog_row_edittext)).getText() + " "
                + ((TextView) r.findViewById(R.id.dialog_row_units)).getText();
    }

    /** Opens the section if closed (Manual in the ammo picker), then types each label/value pair. */
    private void type(int position, boolean firearm, String... pairs) {
        // Walks the arguments two at a time as label and value. An odd count would read past the
        // end of the array on the last label.
        for (int k = 0; k < pairs.length; k += 2) {
            // The holder is fetched again after each edit and expansion, because saving or
            // renaming can rebind or reorder rows.
            ProfileAdapter.ProfileViewHolder h = row(position);
            if (firearm && !h.firearmExpandable.isExpanded()) h.firearmContainer.performClick();
            // Expanding an ammo section may open the ammo picker instead; choosing Manual there is
            // what opens an empty ammo section for typing.
            if (!firearm && !h.ammoExpandable.isExpanded()) {
                h.ammoContainer.performClick();
                if (popupShowing()) pick("Manual");
            }
            layout();
            h = row(position);
            EditText edit = field(firearm ? h.firearmSettings : h.ammoSettings, pairs[k])
                    .findViewById(R.id.dialog_row_edittext);
            // The field must take focus before the editor action, because the action is delivered
            // to the focused row.
            assertTrue(edit.requestFocus());
            edit.setText(pairs[k + 1]);
            // Masking the field's IME options yields its configured action (Next, Done and so on),
            // which commits the value the same way the keyboard would.
            edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
            layout();
        }
    }

    private static boolean popupShowing() {
        // Robolectric tracks the latest popup created in the app, so a popup that has since been
        // dismissed still counts as not showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing();
    }

    private static RecyclerView menu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is not part of the activity's layout pass, so its list is measured
        // and laid out here at 800 by 4000 pixels before its children exist.
        RecyclerView items = popup.getContentView().findViewById(R.id.menu_list);
        items.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 800, 4000);
        return items;
    }

    private static List<String> menuLabels() {
        RecyclerView items = menu();
        List<String> labels = new ArrayList<>();
        // The labels come out in child order, which after layout matches the menu's adapter order.
        for (int i = 0; i < items.getChildCount(); i++) labels.add(((TextView) items.getChildAt(i)).getText().toString());
        return labels;
    }

    private void pick(String label) {
        RecyclerView items = menu();
        // A label missing from the menu gives index -1, and getChildAt(-1) returns null, so the
        // click throws and fails the test.
        items.getChildAt(menuLabels().indexOf(label)).performClick();
        layout();
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog, even if it has since been dismissed; tests check
        // isShowing() for that.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog d, int which) {
        // which is one of the DialogInterface BUTTON constants; the layout afterwards lets any
        // rebinding caused by the button appear in the rows.
        d.getButton(which).performClick();
        layout();
    }

    private static String message(AlertDialog d) {
        // Reads the AlertDialog's message view by the platform id.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void rename(InlineEditText edit, View header, String name) {
        // A long press on the header must be consumed and must move focus into its inline name
        // field; only then is the typed name committed with Done.
        assertTrue(header.performLongClick());
        assertTrue(edit.isFocused());
        edit.setText(name);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        layout();
    }

    private Profile saved(String name) {
        // Reads back the JSON saved under that exact name, so a profile that has been renamed must
        // be looked up by its new name.
        return Profile.fromJson(stored.getString(name, null));
    }

    private int savedCounter() {
        // The stored id counter; -1 means the activity never wrote one.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ProfilesActivity", Context.MODE_PRIVATE)
                .getInt("ProfileId", -1);
    }

    /** A profile complete in US units: .308, 168 gr at 2650 fps. */
    private static Profile complete(int id, String name) {
        // The SI twins are the exact US conversions: 0.308 in is 7.62 mm, 100 yd is 91.44 m, 1.5
        // in is 3.81 cm and 10 in is 25.4 cm.
        Profile p = new Profile(id);
        p.name = name;
        // A name that does not start with "Profile" is marked as chosen by the user.
        p.renamed = !name.startsWith("Profile");
        p.firearm.caliber = 0.308; p.firearm.caliberSI = 7.62;
        p.firearm.zero = 100.0; p.firearm.zeroSI = 91.44; p.firearm.zeroOffsetSI = 0.0;
        p.firearm.scopeHeight = 1.5; p.firearm.scopeHeightSI = 3.81;
        p.firearm.twistRate = 10.0; p.firearm.twistRateSI = 25.4;
        p.ammo.muzzleVelocity = 2650.0; p.ammo.bulletWeight = 168.0; p.ammo.bulletLength = 1.2;
        p.ammo.coefficients.put("G7", 0.3);
        return p;
    }

    private void store(Profile... profiles) throws Exception {
        // commit() writes synchronously, so the values are on disk before the next start() reads
        // them.
        for (Profile p : profiles) stored.edit().putString(p.name, p.toJson()).commit();
    }

    // ---- the jobs ----

    @Test
    public void newProfileTakesNextFreeIdAndFirstFreeNameAndSurvivesRestart() {
        start(null);
        // Two taps make two profiles; the first takes id 1 and the bare name "Profile", the second
        // takes id 2 and "Profile 2".
        clickNewProfile();
        clickNewProfile();
        assertEquals(1, saved("Profile").id);
        assertEquals(2, saved("Profile 2").id);
        restart();
        assertEquals(2, savedCounter());
        // Three items after restart: the two reloaded profiles plus the new-profile row.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Profile", row(0).nameEdit.getText().toString());
        assertEquals("Profile 2", row(1).nameEdit.getText().toString());

        // Renaming frees the name "Profile", so the next new profile reuses it while its id moves
        // on to 3.
        rename(row(0).nameEdit, row(0).profileContainer, "Alpha");
        clickNewProfile();
        assertEquals(3, saved("Profile").id);
        // A counter behind the stored ids skips the ids that profiles hold.
        screen.pause().stop().destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences("ProfilesActivity", Context.MODE_PRIVATE)
                .edit().putInt("ProfileId", 1).commit();
        start(null);
        clickNewProfile();
        // Traced: the counter is reset to 1, but ids 2 and 3 are held, so the new profile gets 4;
        // the names "Profile" and "Profile 2" are taken, so it becomes "Profile 3".
        assertEquals(4, saved("Profile 3").id);
    }

    @Test
    public void firearmAndAmmoValuesAreSavedAndPowderNeedsBothOrNone() {
        start(null);
        clickNewProfile();
        // The caliber is typed as 308 and saved as 0.308 in; 100 yd zero saves 91.44 m, 1.5 in
        // scope height 3.81 cm and 10 in twist 25.4 cm.
        type(0, true, "Caliber", "308", "Zero", "100", "Scope Height", "1.5", "Twist Rate", "10");
        // The arrow's tag records which drawable it shows; the open arrow marks a complete
        // firearm.
        assertEquals(R.drawable.ic_arrow_open, row(0).firearmArrow.getTag());
        Firearm f = saved("Profile").firearm;
        assertEquals(0.308, f.caliber, 1e-9);
        assertEquals(91.44, f.zeroSI, 1e-9);
        assertEquals(3.81, f.scopeHeightSI, 1e-9);
        assertEquals(25.4, f.twistRateSI, 1e-9);

        type(0, false, "Muzzle Velocity", "2650", "Powder Factor", "1.5");
        AlertDialog info = dialog();
        assertTrue(info.isShowing());
        assertEquals("Either fill in both \"Powder\" parameters or leave them empty.", message(info));
        press(info, DialogInterface.BUTTON_NEGATIVE);
        // The negative button empties the powder factor field, which then shows only its "fps/f"
        // unit.
        assertEquals(" fps/f", shown(row(0).ammoSettings, "Powder Factor"));
        // EMPTY saves both powder values cleared, with no further edit.
        assertNull(saved("Profile").ammo.powderFactor);
        assertNull(saved("Profile").ammo.powderTemperature);
        type(0, false, "Bullet Weight", "168");
        // The same dialog object is still the latest one, so an edit after the powder pair was
        // cleared does not warn again.
        assertEquals(info, dialog());

        type(0, false, "Powder Factor", "1.5");
        // Back cancels the dialog; the next edit with one powder value warns again.
        dialog().onBackPressed();
        type(0, false, "Bullet Weight", "168");
        assertTrue(dialog().isShowing());
        // The neutral button moves focus to the missing Powder Temp field, so the user can fill it
        // in at once.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(field(row(0).ammoSettings, "Powder Temp").findViewById(R.id.dialog_row_edittext).isFocused());
        type(0, false, "Powder Temp", "59");
        assertFalse(dialog().isShowing());
        AmmoProfile a = saved("Profile").ammo;
        assertEquals(1.5, a.powderFactor, 1e-9);
        // 1.5 fps per °F saves as 0.82296 m/s per °C (1.5 × 0.3048 × 1.8), and 59 °F saves as 15
        // °C.
        assertEquals(0.82296, a.powderFactorSI, 1e-9);
        assertEquals(15.0, a.powderTemperatureSI, 1e-9);
        assertEquals(2650.0, a.muzzleVelocity, 1e-9);
        // 168 gr saves as about 10.886 g.
        assertEquals(10.886, a.bulletWeightSI, 1e-3);
    }

    @Test
    public void completeProfileIsRenamedToCaliberWeightVelocityWithFreeSuffix() throws Exception {
        Profile last = complete(3, "Profile");
        // Clearing the G7 value leaves this profile incomplete, so it keeps the default name until
        // BC is typed in.
        last.ammo.coefficients.put("G7", null);
        store(complete(1, "308-168-2650"), complete(2, "308-168-2650.1"), last);
        start(null);
        assertEquals("Profile", row(2).nameEdit.getText().toString());
        type(2, false, "BC", "0.25");
        // The derived name joins caliber digits, bullet weight and velocity; "308-168-2650" and
        // ".1" are taken, so the first free suffix is ".2".
        assertEquals("Profile renamed to 308-168-2650.2", ShadowToast.getTextOfLatestToast());
        // Renaming moves the entry: the old key is removed and the id stays 3.
        assertNull(stored.getString("Profile", null));
        assertEquals(3, saved("308-168-2650.2").id);
        assertEquals(0.25, saved("308-168-2650.2").ammo.coefficients.get("G7"), 1e-9);
        assertEquals("308-168-2650.2", row(2).nameEdit.getText().toString());
    }

    @Test
    public void aDerivedNameStaysAndItsSectionsStayOpenWhileEdited() throws Exception {
        store(complete(1, "308-168-2650"));
        start(null);
        row(0).firearmContainer.performClick();
        layout();
        assertTrue(row(0).firearmExpandable.isExpanded());
        // Editing a profile whose name is already derived neither renames it nor shows a toast,
        // and the open section stays open.
        type(0, true, "Zero", "200");
        assertTrue(row(0).firearmExpandable.isExpanded());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(200.0, saved("308-168-2650").firearm.zero, 1e-9);
        row(0).ammoContainer.performClick();
        layout();
        assertTrue(row(0).ammoExpandable.isExpanded());
    }

    @Test
    public void longPressRenamesProfileFirearmAndAmmoAndRefusesTakenName() {
        start(null);
        clickNewProfile();
        clickNewProfile();
        // "Profile 2" belongs to the other profile, so the rename is refused with a snackbar and
        // the old name and id remain.
        rename(row(0).nameEdit, row(0).profileContainer, "Profile 2");
        View message = screen.get().findViewById(R.id.snackbar_text);
        assertEquals("Profile name already exists.", ((TextView) message).getText().toString());
        assertEquals("Profile", row(0).nameEdit.getText().toString());
        assertEquals(1, saved("Profile").id);

        // A key's pre-IME pass leaves it to the input method; the field does not take it there.
        assertTrue(row(0).profileContainer.performLongClick());
        // false means the field leaves the key for the input method to handle, and the name text
        // is unchanged.
        assertFalse(row(0).nameEdit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("Profile", row(0).nameEdit.getText().toString());
        rename(row(0).nameEdit, row(0).profileContainer, "Zulu");
        assertNull(stored.getString("Profile", null));
        assertTrue(saved("Zulu").renamed);
        // The list stays sorted, so new profiles still find the free names.
        clickNewProfile();
        clickNewProfile();
        assertEquals(4, stored.getAll().size());
        assertEquals(2, saved("Profile 2").id);
        assertEquals(4, saved("Profile 3").id);
        assertEquals("Zulu", row(3).nameEdit.getText().toString());

        // The firearm and ammo headers rename the firearm and ammo names inside the profile, not
        // the profile itself.
        rename(row(3).firearmNameEdit, row(3).firearmContainer, "Rifle");
        rename(row(3).ammoNameEdit, row(3).ammoContainer, "Load");
        assertEquals("Rifle", saved("Zulu").firearm.name);
        assertEquals("Load", saved("Zulu").ammo.name);
    }

    @Test
    public void deletedProfileComesBackWithUndo() throws Exception {
        store(complete(1, "Alpha"), complete(2, "Bravo"));
        start(null);
        // Deleting removes the stored entry at once, leaving one profile plus the new-profile row.
        row(0).deleteButton.performClick();
        layout();
        assertNull(stored.getString("Alpha", null));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Profile deleted.",
                ((TextView) screen.get().findViewById(R.id.snackbar_text)).getText().toString());
        // The snackbar's Undo puts the profile back with its old id and in its sorted place.
        screen.get().findViewById(R.id.snackbar_action).performClick();
        layout();
        assertEquals(1, saved("Alpha").id);
        assertEquals("Alpha", row(0).nameEdit.getText().toString());
        assertEquals("Bravo", row(1).nameEdit.getText().toString());
    }

    @Test
    public void pickersOfferCaliberAmmoAndKnownFirearmsAndCopyTheChoice() throws Exception {
        Profile known = complete(1, "Alpha");
        known.firearm.name = "Rifle";
        known.firearm.caliber = 0.224;
        store(known);
        start(null);
        clickNewProfile();
        row(1).ammoContainer.performClick();
        // Ammo choices depend on the caliber, so with none set the ammo section refuses to open
        // and explains why.
        assertEquals("You must enter a caliber for the firearm prior to selecting the ammo.", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(row(1).ammoExpandable.isExpanded());
        row(1).firearmContainer.performClick();
        // The firearm picker offers "New Firearm" first, then the named firearms of stored
        // profiles.
        assertEquals(Arrays.asList("New Firearm", "Rifle"), menuLabels());
        pick("Rifle");
        Firearm copied = saved("Profile").firearm;
        assertEquals("Rifle", copied.name);
        assertEquals(0.224, copied.caliber, 1e-9);
        assertEquals("0.224 in", shown(row(1).firearmSettings, "Caliber"));

        row(1).ammoContainer.performClick();
        // With a 0.224 caliber copied in, the ammo picker lists Manual followed by the library
        // loads offered for that caliber.
        assertEquals(Arrays.asList("Manual", ".223 Rem 77gr Match", "5.56 NATO 62gr M855"), menuLabels());
        pick(".223 Rem 77gr Match");
        // Choosing a load completes the profile, which is renamed from caliber 224, 77 gr and 2750
        // fps; the new name sorts first, so the profile is now row 0.
        AmmoProfile ammo = saved("224-77-2750").ammo;
        assertEquals(".223 Rem 77gr Match", ammo.name);
        assertEquals(0.19, ammo.coefficients.get("G7"), 1e-9);
        // The copy is edited, the library entry is not.
        type(0, false, "Muzzle Velocity", "2000");
        assertEquals(2000.0, saved("224-77-2750").ammo.muzzleVelocity, 1e-9);
        clickNewProfile();
        row(2).firearmContainer.performClick();
        pick("Rifle");
        row(2).ammoContainer.performClick();
        pick(".223 Rem 77gr Match");
        // A fresh pick of the same load still gives 2750 fps, so the earlier edit changed only the
        // profile's own copy; the second profile gets suffix ".1".
        assertEquals(2750.0, saved("224-77-2750.1").ammo.muzzleVelocity, 1e-9);
    }

    @Test
    public void aKnownFirearmEditedHereKeepsItsNameWhenTheScreenComesBack() throws Exception {
        Profile p = complete(1, "Alpha");
        p.firearm.name = "Rifle";
        store(p);
        start(null);
        type(0, true, "Zero", "200");
        // Pausing and resuming rebinds the screen, which must not replace the edited firearm's
        // stored name.
        screen.pause().resume();
        layout();
        assertEquals("Rifle", saved("Alpha").firearm.name);
        assertEquals(200.0, saved("Alpha").firearm.zero, 1e-9);
    }

    @Test
    public void manualInAnSiProfileOpensTheAmmoSectionInItsUnits() throws Exception {
        Profile p = new Profile(1);
        p.name = "Alpha";
        // metric 1 is the value the unit button saves for SI, as the unit-button test shows.
        p.metric = 1;
        p.firearm.caliber = 0.308;
        store(p);
        start(null);
        row(0).ammoContainer.performClick();
        pick("Manual");
        assertTrue(row(0).ammoExpandable.isExpanded());
        // The empty Bullet Weight row shows grams, the SI unit, rather than grains.
        assertEquals(" g", shown(row(0).ammoSettings, "Bullet Weight"));
    }

    @Test
    public void unitButtonShowsEachProfileInItsOwnUnits() throws Exception {
        store(complete(1, "Alpha"), complete(2, "Bravo"), complete(3, "Charlie"));
        start(null);
        // The button switches only this profile to SI and saves metric 1; the rows then show the
        // SI twins set by complete().
        row(0).unitButton.performClick();
        layout();
        assertEquals("SI", row(0).unitButton.getText().toString());
        assertEquals(1, saved("Alpha").metric);
        assertEquals("7.62 mm", shown(row(0).firearmSettings, "Caliber"));
        assertEquals("91.44 m", shown(row(0).firearmSettings, "Zero"));
        assertEquals("25.4 cm", shown(row(0).firearmSettings, "Twist Rate"));
        assertEquals(" g", shown(row(0).ammoSettings, "Bullet Weight"));
        // Rows rebound on recycled holders show each profile in its own units.
        clickNewProfile();
        row(1).unitButton.performClick();
        layout();
        String[] units = {"SI", "SI", "US", "US"};
        String[] caliber = {"7.62 mm", "7.62 mm", "0.308 in", " in"};
        for (int i = 0; i < 4; i++) {
            assertEquals(units[i], row(i).unitButton.getText().toString());
            assertEquals(caliber[i], shown(row(i).firearmSettings, "Caliber"));
            assertEquals(i < 2 ? " g" : (i == 2 ? "168 gr" : " gr"), shown(row(i).ammoSettings, "Bullet Weight"));
        }
    }

    @Test
    public void profileExtraShowsThatProfileAloneToEdit() throws Exception {
        store(complete(1, "Alpha"), complete(2, "Bravo"));
        // The "Profile" extra names the one profile to show.
        start(new Intent(RuntimeEnvironment.getApplication(), ProfilesActivity.class).putExtra("Profile", "Bravo"));
        assertEquals("EDIT PROFILE", ((TextView) screen.get().findViewById(R.id.action_bar_title)).getText().toString());
        // Only that profile is shown, with no new-profile row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bravo", row(0).nameEdit.getText().toString());
    }

    // ---- issue 3: FirearmSettings through the profile screen ----

    @Test
    public void firearmRowsCompleteTheFirearmInUsAndSiAndRefuseOutOfRange() {
        start(null);
        clickNewProfile();
        clickNewProfile();
        // Row 1 is switched to SI, so the same labels are typed in US units on row 0 and in SI
        // units on row 1.
        row(1).unitButton.performClick();
        layout();
        type(0, true, "Caliber", "0.9");
        AlertDialog range = dialog();
        assertEquals("Please enter a value between 0.17 and 0.7.", message(range));
        // A refused value is not saved, so the caliber stays null.
        assertNull(saved("Profile").firearm.caliber);
        press(range, DialogInterface.BUTTON_NEUTRAL);

        EditText offset = field(row(0).firearmSettings, "Zero Offset").findViewById(R.id.dialog_row_edittext);
        // Zero Offset accepts signed decimals, so a negative offset can be typed.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                offset.getInputType());
        type(0, true, "Caliber", "224", "Zero", "200", "Zero Offset", "-1.5", "Scope Height", "2", "Twist Rate", "8");
        Spinner direction = field(row(0).firearmSettings, "Twist Direction").findViewById(R.id.dialog_row_spinner);
        // Spinner index 1 selects Left.
        direction.setSelection(1);
        layout();
        Firearm us = saved("Profile").firearm;
        assertTrue(us.isComplete());
        assertEquals(0.224, us.caliber, 1e-9);
        // 0.224 in saves as 5.6896 mm, 200 yd as 182.88 m, -1.5 in as -3.81 cm and 8 in as 20.32
        // cm.
        assertEquals(5.6896, us.caliberSI, 1e-9);
        assertEquals(182.88, us.zeroSI, 1e-9);
        assertEquals(-3.81, us.zeroOffsetSI, 1e-9);
        assertEquals(20.32, us.twistRateSI, 1e-9);
        assertEquals(Firearm.TwistDirection.Left, us.twistDirection);
        assertEquals(0, (int) us.zeroUnitModified);

        type(1, true, "Caliber", "5.45", "Zero", "100", "Zero Offset", "0", "Scope Height", "4", "Twist Rate", "20");
        assertEquals(R.drawable.ic_arrow_open, row(1).firearmArrow.getTag());
        Firearm si = saved("Profile 2").firearm;
        assertTrue(si.isComplete());
        assertEquals(0.221, si.caliber, 1e-9);
        // The SI entries convert back to US: 100 m is about 109.361 yd, 4 cm about 1.5748 in and
        // 20 cm about 7.874 in.
        assertEquals(109.361, si.zero, 1e-3);
        assertEquals(1.5748, si.scopeHeight, 1e-4);
        assertEquals(7.874, si.twistRate, 1e-3);
        assertEquals(Firearm.TwistDirection.Right, si.twistDirection);

        // The Zero label toggles to yds; the number and its range are then yards, and the unit
        // counts as modified.
        field(row(1).firearmSettings, "Zero").findViewById(R.id.dialog_row_units).performClick();
        type(1, true, "Zero", "1000");
        si = saved("Profile 2").firearm;
        assertEquals(1000.0, si.zero, 1e-9);
        // 1000 yd saves 914.4 m in zeroSI, and zeroUnitModified changes from 0 to 2.
        assertEquals(914.4, si.zeroSI, 1e-9);
        assertEquals(2, (int) si.zeroUnitModified);
        assertEquals("1000 yds", shown(row(1).firearmSettings, "Zero"));
        type(1, true, "Zero", "9.5");
        // The range in yards is 10 to 1000, so 9.5 is refused and the zero is cleared.
        assertEquals("Please enter a value between 10.0 and 1000.0.", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertNull(saved("Profile 2").firearm.zero);

        // A cleared row leaves the firearm incomplete.
        type(1, true, "Scope Height", "");
        assertNull(saved("Profile 2").firearm.scopeHeight);
        assertEquals(R.drawable.ic_incomplete, row(1).firearmArrow.getTag());
    }

    @Test
    public void dragFunctionShowsItsOwnCoefficientAndBcIsSavedForIt() throws Exception {
        Profile p = complete(1, "Alpha");
        p.ammo.coefficients.put("G1", 0.5);
        store(p);
        start(null);
        // Typing here opens the ammo section, so the drag spinner and BC row exist.
        type(0, false, "Muzzle Velocity", "2600");
        Spinner drag = field(row(0).ammoSettings, "Drag Function").findViewById(R.id.dialog_row_spinner);
        // BC shows the coefficient of the selected drag model, G7 first; there is no unit, hence
        // the trailing space.
        assertEquals("0.3 ", shown(row(0).ammoSettings, "BC"));
        // Spinner index 0 is G1, whose stored 0.5 then appears in BC.
        drag.setSelection(0);
        layout();
        assertEquals("G1", drag.getSelectedItem());
        assertEquals("0.5 ", shown(row(0).ammoSettings, "BC"));
        assertEquals(AmmoProfile.DragModel.G1, saved("Alpha").ammo.dragFunction);
        type(0, false, "BC", "0.4");
        AmmoProfile a = saved("Alpha").ammo;
        // The BC edit goes into the selected model's entry only; G7 keeps 0.3 and the earlier
        // velocity edit remains.
        assertEquals(0.4, a.coefficients.get("G1"), 0);
        assertEquals(0.3, a.coefficients.get("G7"), 0);
        assertEquals(2600.0, a.muzzleVelocity, 0);
    }
}

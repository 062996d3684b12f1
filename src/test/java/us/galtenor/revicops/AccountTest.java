/*
 * Robolectric tests of signing in and out and of the profiles that travel with the account. reset
 * signs out, resets the remote-config server and deletes the "users" node before and after every
 * test, so no test sees another's account or cloud data. signIn builds the sign-in screen, fills
 * it, taps Sign In and idles the main looper so the completion listener has run. The tests cover
 * the drawer's label switching, the refusal of empty fields, and a profile written by Sync and
 * later restored on a fresh install.
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.RemoteConfigServer;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import us.galtenor.revicops.host.AndroidHost;
import us.galtenor.revicops.host.StorageServer;

/** Sign in and out through FirebaseActivity, and the cloud profiles that come with the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    Application app;

    /**
     * Running both before and after each test means even a failing test leaves no signed-in user
     * or cloud data behind.
     */
    @Before
    @After
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signOut();
        RemoteConfigServer.reset();
        // A null value in updateChildren deletes the node, which removes every user's data.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.singletonMap("users", null));
    }

    /**
     * Runs the tasks queued on the main looper, which is where these tests receive sign-in and
     * database callbacks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The drawer's first entry is the sign-in or sign-out item, and its label shows the current
     * state.
     */
    static String drawerLabel(HomeActivity home) {
        return (String) ((ListView) home.findViewById(R.id.nav_list)).getAdapter().getItem(0);
    }

    /** Fills in the sign-in screen, taps Sign In and returns the screen. */
    static FirebaseActivity signIn(Intent intent, String email, String password) {
        // setup runs create, start and resume, so the views can be found and clicked.
        FirebaseActivity screen = Robolectric.buildActivity(FirebaseActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.firebase_email)).setText(email);
        ((EditText) screen.findViewById(R.id.firebase_password)).setText(password);
        screen.findViewById(R.id.firebase_sign_in).performClick();
        idle();
        return screen;
    }

    @Test
    public void signInFromTheDrawerThenSignOutReturnsToSignIn() throws Exception {
        StorageServer storage = new StorageServer(StorageServer.defaultRoot());
        AndroidHost.prepare(app, storage.getBaseUrl());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals("Sign In", drawerLabel(home));
        // Tapping entry 0 while signed out gives the intent that the sign-in screen is then built
        // from.
        Intent intent = CloudStorageTest.drawerItem(home, 0);
        // Home is paused and stopped as if covered by the sign-in screen; restarting and resuming
        // it refreshes the drawer label.
        controller.pause().stop();
        // isFinishing is true only when sign-in succeeded, since that is the only path that calls
        // finish.
        assertTrue(signIn(intent, "shooter@example.com", "secret").isFinishing());
        controller.restart().resume();
        assertEquals("Sign Out", drawerLabel(home));

        // Set to true so the test can show that signing out clears it. getBoolean's default of
        // true below means a missing key would fail too.
        app.getSharedPreferences("ProfilesActivity", 0).edit().putBoolean("InternalFeatures", true).commit();
        CloudStorageTest.drawerItem(home, 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Sign In", drawerLabel(home));
        assertFalse(app.getSharedPreferences("ProfilesActivity", 0).getBoolean("InternalFeatures", true));
        storage.stop();
    }

    @Test
    public void anEmptyEmailOrPasswordIsRefused() {
        // The two cases are an email of only a space, which trimming empties, and an empty
        // password.
        for (String[] entry : new String[][] {{" ", "secret"}, {"shooter@example.com", ""}}) {
            assertFalse(signIn(null, entry[0], entry[1]).isFinishing());
            assertEquals("Enter your email and password.", ShadowToast.getTextOfLatestToast());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    @Test
    public void aSyncedProfileIsRestoredOnAFreshInstall() throws Exception {
        // Every firearm and ammo field is filled in both systems, so the JSON comparisons below
        // cover them all.
        Profile profile = new Profile(7);
        profile.name = "308-175-2700";
        Firearm f = profile.firearm;
        f.name = "Rifle";
        f.caliber = 0.308;
        f.caliberSI = UnitConverter.inToMm(f.caliber);
        f.zero = 100.0;
        f.zeroSI = UnitConverter.ydToM(f.zero);
        f.zeroOffset = 0.25;
        f.zeroOffsetSI = UnitConverter.inToCm(f.zeroOffset);
        f.scopeHeight = 1.5;
        f.scopeHeightSI = UnitConverter.inToCm(f.scopeHeight);
        f.twistRate = 10.0;
        f.twistRateSI = UnitConverter.inToCm(f.twistRate);
        f.twistDirection = Firearm.TwistDirection.Left;
        AmmoProfile a = profile.ammo;
        a.muzzleVelocity = 2700.0;
        a.muzzleVelocitySI = UnitConverter.ftToM(a.muzzleVelocity);
        a.powderFactor = 1.25;
        a.powderFactorSI = UnitConverter.fpsPerFToMpsPerC(a.powderFactor);
        a.powderTemperature = 59.0;
        a.powderTemperatureSI = UnitConverter.fToC(a.powderTemperature);
        a.bulletWeight = 175.0;
        a.bulletWeightSI = UnitConverter.grainsToGrams(a.bulletWeight);
        a.bulletLength = 1.24;
        a.bulletLengthSI = UnitConverter.inToCm(a.bulletLength);
        a.chronoDistance = 15.0;
        a.chronoDistanceSI = UnitConverter.inToM(a.chronoDistance);
        a.coefficients.put("G1", 1.0);
        a.coefficients.put("G7", 0.243);
        app.getSharedPreferences("ProfileList", 0).edit().putString(profile.name, profile.toJson()).commit();

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        idle();
        RecyclerView rows = profiles.findViewById(R.id.profile_list);
        // Signed out, Sync neither says the profile is synced nor writes it.
        rows.getChildAt(0).findViewById(R.id.list_sync_profile).performClick();
        idle();
        assertNull(profiles.findViewById(R.id.snackbar_text));
        // Starts true so that the assertion proves the read ran and found no users node.
        final boolean[] written = {true};
        FirebaseDatabase.getInstance().getReference().child("users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) { written[0] = snapshot.exists(); }
            @Override
            public void onCancelled(DatabaseError error) { }
        });
        idle();
        assertFalse(written[0]);

        signIn(null, "shooter@example.com", "secret");
        // Signed in now, so Sync writes the profile to the cloud.
        rows.getChildAt(0).findViewById(R.id.list_sync_profile).performClick();

        // A fresh install: no saved preferences, signed out.
        app.getSharedPreferences("ProfileList", 0).edit().clear().commit();
        app.getSharedPreferences("ProfilesActivity", 0).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        signIn(null, "shooter@example.com", "secret");
        idle();

        Profile back = Profile.fromJson(app.getSharedPreferences("ProfileList", 0).getString(profile.name, null));
        assertEquals(profile.metric, back.metric);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yy");
        // Dates are compared only to the day, in MM/dd/yy.
        assertEquals(day.format(profile.date), day.format(back.date));
        assertEquals(new JSONObject(f.toJson()).toString(), new JSONObject(back.firearm.toJson()).toString());
        a.caliber = f.caliber; // the cloud keeps one caliber, the firearm's
        a.caliberSI = f.caliberSI;
        assertEquals(new JSONObject(a.toJson()).toString(), new JSONObject(back.ammo.toJson()).toString());

        // Signing in again leaves the profile that is now saved as it is.
        FirebaseAuth.getInstance().signOut();
        signIn(null, "shooter@example.com", "secret");
        idle();
        // A single entry shows no duplicate was added, and the unchanged id shows the saved
        // profile was not rewritten.
        assertEquals(1, app.getSharedPreferences("ProfileList", 0).getAll().size());
        assertEquals(back.id, Profile.fromJson(app.getSharedPreferences("ProfileList", 0).getString(profile.name, null)).id);
    }
}

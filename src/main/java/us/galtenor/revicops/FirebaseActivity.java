/*
 * Signs the user in with email and password and pulls their cloud profiles into local storage.
 * signIn checks the fields and calls FirebaseAuth. On success it starts restoreCloudProfiles with
 * the application context and then closes the screen. restoreCloudProfiles reads the user's
 * profile node once, and saveCloudProfiles merges its children into the "ProfileList" preferences
 * keyed by name, moving the id counter forward in the "ProfilesActivity" preferences. A profile
 * already saved under the same name is never overwritten.
 */
package us.galtenor.revicops;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;

import java.util.Date;
import java.util.HashSet;

/**
 * Email and password sign-in. On success the screen closes, and the user's cloud profiles are
 * read once; each one whose name is not saved yet is added to the saved profiles.
 */
public class FirebaseActivity extends BaseActivity {
    private static final String TAG = "FirebaseActivity";

    private EditText emailText;
    private EditText passwordText;

    private void signIn() {
        // The email is trimmed but the password is not, so an email of only spaces counts as
        // empty.
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter your email and password.", Toast.LENGTH_SHORT).show();
            return;
        }

        AppUtils.hideKeyboard(this);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The application context is passed because this screen finishes on
                            // the next line.
                            restoreCloudProfiles(getApplicationContext());
                            finish();
                        } else {
                            Toast.makeText(FirebaseActivity.this, "Sign in failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Reads users/uid/profile, the node ProfilesActivity.onSyncRequested writes. The answer may
     * come after this screen has closed, so only the application context is used.
     */
    private static void restoreCloudProfiles(final Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, nothing is read.
        if (user == null) return;

        FirebaseDatabase.getInstance().getReference().child("users/" + user.getUid() + "/profile")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        saveCloudProfiles(context, snapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.d(TAG, "Cloud profiles not read: " + error);
                    }
                });
    }

    /**
     * Saves each cloud profile whose name (its key, and the saved profiles' key) is not saved yet,
     * under the next free id, in ProfilesActivity's format, and stores the id counter back.
     */
    private static void saveCloudProfiles(Context context, DataSnapshot snapshot) {
        SharedPreferences prefs = context.getSharedPreferences("ProfileList", Activity.MODE_PRIVATE);
        SharedPreferences idPrefs = context.getSharedPreferences("ProfilesActivity", Activity.MODE_PRIVATE);
        // The counter defaults to 0, so the first id handed out is 1.
        int lastProfileId = idPrefs.getInt("ProfileId", 0);

        // Ids already saved are collected so that new ids never reuse them, even if the stored
        // counter is behind.
        HashSet<Integer> usedIds = new HashSet<>();
        for (Object value : prefs.getAll().values()) {
            Profile saved = Profile.fromJson(value.toString());
            if (saved != null) {
                usedIds.add(saved.id);
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        for (DataSnapshot child : snapshot.getChildren()) {
            String name = child.getKey();
            // A name already saved is skipped, so the local profile is kept over its cloud copy; a
            // child with a null key is skipped too.
            if (name == null || prefs.contains(name)) continue;

            // Ids run from 1 to 0xFFFF and wrap back to 1, skipping those already taken.
            do {
                lastProfileId++;
                if (lastProfileId > 0xFFFF) {
                    lastProfileId = 1;
                }
            } while (usedIds.contains(lastProfileId));

            try {
                // If the child cannot be parsed, the exception skips only this child; the others
                // are still saved.
                Profile profile = new Profile(child, lastProfileId);
                // toJson needs a date; an unreadable DateCreated leaves it null.
                if (profile.date == null) {
                    profile.date = new Date();
                }
                editor.putString(profile.name, profile.toJson());
                // Added at once, so the next cloud profile in this same pass gets a different id.
                usedIds.add(profile.id);
            } catch (JSONException | RuntimeException e) {
                Log.d(TAG, "Cloud profile " + name + " not saved: " + e);
            }
        }
        // All new profiles are written with one asynchronous apply.
        editor.apply();

        // Stored so that the next id handed out continues past the last one used here.
        idPrefs.edit().putInt("ProfileId", lastProfileId).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_firebase);
        super.onCreate(savedInstanceState);

        emailText = findViewById(R.id.firebase_email);
        passwordText = findViewById(R.id.firebase_password);

        findViewById(R.id.firebase_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }
}

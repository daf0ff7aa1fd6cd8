/*
 * Picks how to open MainActivity by comparing the installed version code with the one stored in
 * default shared preferences. With no stored code it asks for the drawer hint, with the same code
 * it starts plainly, and with a different one it runs cleanup for older stored codes and passes an
 * update message. The current version code is then stored.
 */
package net.zennedor.app.scarlettmusician;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private void startMainWithMessage(String message) {
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.putExtra("update_message", message);
        startActivity(startIntent);
        finish();
    }

    @SuppressLint("ApplySharedPref")
    private void checkVersionAndLaunch() {
        // Get installed app version
        int installedVersionCode;
        try {
            // If the lookup fails the method returns without starting MainActivity or storing a
            // version.
            installedVersionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String notes = "";
        String version = "";
        // -1 marks that no version was stored yet, which is treated as a first install.
        int storedVersionCode = preferences.getInt("version_code", -1);
        if (storedVersionCode == -1) {
            // First install
            startMainWithDrawerHint();
        } else if (storedVersionCode == installedVersionCode) {
            // No change, just launch
            startMain();
        } else {
            // The thresholds are cumulative: stored code 30 clears both preferences and deletes
            // the database, 50 only deletes the database, and 60 does neither. commit writes the
            // removals synchronously.
            if (storedVersionCode <= 38) {
                // Remove old set list and metronome state
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .remove(getString(R.string.pref_key_set_list))
                        .remove(getString(R.string.pref_key_metronome_state))
                        .commit();
            }

            if (storedVersionCode <= 57) {
                // Delete old database
                getApplicationContext().deleteDatabase("musician-database");
            }

            // Only an upgrade fills notes and version; with a stored code above the installed one
            // both stay empty when the message is formatted.
            if (storedVersionCode < installedVersionCode) {
                notes += "\u2022 Fixed internet-related bug in lower Android versions.\n";
                version = "2.1.2";
            }

            // For an upgrade this gives "New in v2.1.2:" followed by the bulleted note line.
            startMainWithMessage(String.format("New in v%s:\n%s", version, notes));
        }

        // Save current app version
        preferences.edit().putInt(
                "version_code",
                installedVersionCode).apply();
    }

    private void startMainWithDrawerHint() {
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.putExtra("open_drawer_as_hint", true);
        startActivity(startIntent);
        finish();
    }

    private void startMain() {
        Intent startIntent = new Intent(this, MainActivity.class);
        startActivity(startIntent);
        finish();
    }

    // region Overridden methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkVersionAndLaunch();
    }

    // endregion
}

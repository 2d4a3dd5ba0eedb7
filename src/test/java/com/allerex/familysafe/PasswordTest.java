/*
 * Drives the password screens under Robolectric and checks how they guard the family list. When no
 * password is stored, FamilySafe fills its list at once. Otherwise it starts EnterPassword for a
 * result and fills the list only after RESULT_OK is fed back through receiveResult. NewPassword
 * saves only when both fields agree, shows a match or mismatch status and icon as the fields
 * change, and stores a hex digest rather than the typed text. Tests that need a stored password
 * call savePassword first, before they build the activity they check.
 */
package com.allerex.familysafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Seeds a stored password through the real save screen: the same text in both fields, then
     * Save, so the match rule is met.
     */
    static void savePassword(String password) {
        NewPassword screen = Robolectric.buildActivity(NewPassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.repeatpassword)).setText(password);
        screen.findViewById(R.id.savebutton).performClick();
    }

    @Test
    public void withoutAPasswordTheListShowsAtOnce() {
        // With no password seeded, this test expects the list to be filled straight away and no
        // other screen to be started.
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNotNull(list.getListAdapter());
    }

    @Test
    public void theRightPasswordOpensTheList() {
        savePassword("secret");
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        // While a password is stored, the list stays without an adapter until the password screen
        // reports success.
        assertNull(list.getListAdapter());
        ShadowActivity.IntentForResult ask = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EnterPassword.class.getName(), ask.intent.getComponent().getClassName());

        // The password screen is built from the exact intent the list sent, so the result can be
        // matched back to that request.
        EnterPassword enter = Robolectric.buildActivity(EnterPassword.class, ask.intent).setup().get();
        ((EditText) enter.findViewById(R.id.password)).setText("secret");
        enter.findViewById(R.id.okbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());
        // Hands EnterPassword's result and data to the list's result handling, as Android would on
        // return; only then does the adapter appear.
        shadowOf(list).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(enter).getResultIntent());
        assertNotNull(list.getListAdapter());
    }

    @Test
    public void theEnterKeyChecksThePasswordAndAWrongOneIsCleared() {
        savePassword("secret");
        EnterPassword enter = Robolectric.buildActivity(EnterPassword.class).setup().get();
        EditText field = (EditText) enter.findViewById(R.id.password);
        field.setText("wrong");
        // A full key press, down then up, stands in for the Enter key on a real keyboard.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("Password incorrect", ShadowToast.getTextOfLatestToast());
        // A wrong entry shows a toast, empties the field and leaves the screen open for another
        // try.
        assertEquals("", field.getText().toString());
        assertTrue(!enter.isFinishing());

        field.setText("secret");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(enter.isFinishing());
        // On success the result intent carries the typed text under the "password" extra.
        assertEquals("secret", shadowOf(enter).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void exitClosesTheApp() {
        savePassword("secret");
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        Intent ask = shadowOf(list).getNextStartedActivityForResult().intent;
        EnterPassword enter = Robolectric.buildActivity(EnterPassword.class, ask).setup().get();
        enter.findViewById(R.id.exitbutton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enter).getResultCode());
        // A cancelled password screen sends no data, and the list then closes itself.
        shadowOf(list).receiveResult(ask, shadowOf(enter).getResultCode(), null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void newPasswordShowsWhetherTheFieldsMatchAndSavesTheMd5Hash() {
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        // The list's password button opens NewPassword for a result, and that result is fed back
        // below.
        list.findViewById(R.id.passwordbutton).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        NewPassword screen = Robolectric.buildActivity(NewPassword.class, open).setup().get();
        TextView status = (TextView) screen.findViewById(R.id.status);
        ImageView icon = (ImageView) screen.findViewById(R.id.statusicon);
        ((EditText) screen.findViewById(R.id.password)).setText("secret");
        assertEquals("Passwords differ", status.getText().toString());
        // getCreatedFromResId tells which drawable resource the status icon was set from, here the
        // mismatch icon.
        assertEquals(android.R.drawable.ic_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.savebutton).performClick();
        // Save with mismatched fields must neither close the screen nor store anything.
        assertFalse(screen.isFinishing());
        FamilySafeDbHelper unchanged = new FamilySafeDbHelper(screen).open();
        // The empty string still passes the check, which shows that the mismatched save wrote no
        // password.
        assertTrue(unchanged.checkPassword(""));
        unchanged.close();
        ((EditText) screen.findViewById(R.id.repeatpassword)).setText("secret");
        assertEquals("Passwords match", status.getText().toString());
        assertEquals(R.drawable.green_check, shadowOf(icon.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.savebutton).performClick();

        // Opens the app's database file named "data" directly and read-only, so the raw stored
        // column is seen without the helper's checks.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("data").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor stored = db.rawQuery("select password from password", null);
        stored.moveToFirst();
        // The column must hold this fixed 32-character hex digest, not the text "secret".
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", stored.getString(0));
        stored.close();
        db.close();

        // Once the list gets NewPassword's result, it starts the password screen and keeps its
        // list empty until that screen succeeds.
        shadowOf(list).receiveResult(open, shadowOf(screen).getResultCode(), null);
        Intent ask = shadowOf(list).getNextStartedActivity();
        assertEquals(EnterPassword.class.getName(), ask.getComponent().getClassName());
        assertNull(list.getListAdapter());
    }

    @Test
    public void cancelChangesNothing() {
        savePassword("secret");
        NewPassword screen = Robolectric.buildActivity(NewPassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.password)).setText("other");
        ((EditText) screen.findViewById(R.id.repeatpassword)).setText("other");
        // Cancel closes the screen with RESULT_CANCELED even though both fields match.
        screen.findViewById(R.id.cancelbutton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        FamilySafeDbHelper db = new FamilySafeDbHelper(screen).open();
        // The earlier password must still be the one that passes.
        assertTrue(db.checkPassword("secret"));
        db.close();
    }
}

/*
 * Robolectric tests for the family list and its helpers. They cover row order and pictures, the
 * empty view, the modal dialog activity's results, the ad banner, and the options menu entries for
 * help and password. Rows are written directly through the database helper before the list is
 * built, and the tests drive the list's adapter and menu directly.
 */
package com.allerex.familysafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FamilyListTest {

    @Test
    public void rowsAreSortedByNameWithThumbnailOrPlaceholder() throws Exception {
        // Three rows are added out of name order, and only Amy gets a picture.
        FamilySafeDbHelper db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
        db.createFamilyEntry("Zed", "person", 1, 1, 1980, "female", 0, 64, 120, "White", "Brown", "Blue",
                "", "", "", "", "", "", "");
        long amy = db.createFamilyEntry("Amy", "person", 1, 1, 1980, "male", 0, 64, 120, "White", "Brown",
                "Blue", "", "", "", "", "", "", "");
        db.createFamilyEntry("Kit", "cat", 1, 1, 2010, "male", 0, 10, 9, "Persian", "Gray", "Green",
                "", "", "", "", "", "", "");
        File picture = new File(Environment.getExternalStorageDirectory(), "Amy.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A real 128 by 96 PNG, so the list has something it can decode into a thumbnail.
        Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        db.updateFamilyPic(amy, picture.getPath());
        db.close();

        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        ListView listView = list.getListView();
        ListAdapter rows = list.getListAdapter();
        String[] names = {"Amy", "Kit", "Zed"};
        // Amy shows her decoded picture, which has no resource id and reads -1. Kit falls back to
        // the cat drawable, and Zed, a female person, to the adult female one.
        int[] placeholders = {-1, R.drawable.cat, R.drawable.adult_female};
        for (int i = 0; i < 3; i++) {
            View row = rows.getView(i, null, listView);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.text1)).getText().toString());
            ImageView image = (ImageView) row.findViewById(R.id.picture);
            assertEquals(placeholders[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        ImageView thumbnail = (ImageView) rows.getView(0, null, listView).findViewById(R.id.picture);
        // The 128 pixel wide picture must be shown as a thumbnail 32 pixels wide.
        assertEquals(32, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anEmptyListShowsTheNoFamilyText() {
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        // With no rows, the list's empty view must be visible and show the no-family text.
        TextView empty = (TextView) list.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.no_family), empty.getText().toString());
        // Measuring and laying out the window at 320 by 900 checks that the empty view really
        // takes up space, not just that it is marked visible.
        View decor = list.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 320, 900);
        assertTrue(empty.getHeight() > 0);
    }

    @Test
    public void dialogReturnsThePressedButtonAndTheRemainingExtras() {
        // Title, message and three button labels configure the dialog; _id and name are extra
        // values that must come back in the result.
        Intent intent = new Intent().putExtra(ModalDialog.TITLE, "Delete entry").putExtra(ModalDialog.MESSAGE, "Sure?")
                .putExtra(ModalDialog.BUTTON, "Yes").putExtra(ModalDialog.BUTTON2, "No")
                .putExtra(ModalDialog.BUTTON3, "Later").putExtra("_id", 5L).putExtra("name", "Zoe");
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // A new dialog is built for each button, since each click finishes its activity. Positive,
        // negative and neutral must give result codes 1, 2 and 3, keep the other extras and drop
        // the title.
        for (int i = 0; i < 3; i++) {
            ModalDialog dialog = Robolectric.buildActivity(ModalDialog.class, intent).setup().get();
            AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(box.isShowing());
            box.getButton(buttons[i]).performClick();
            // Idling the main looper runs whatever the click posted before the result is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialog.isFinishing());
            assertEquals(i + 1, shadowOf(dialog).getResultCode());
            Intent result = shadowOf(dialog).getResultIntent();
            assertEquals(5L, result.getLongExtra("_id", 0));
            assertEquals("Zoe", result.getStringExtra("name"));
            assertFalse(result.hasExtra(ModalDialog.TITLE));
        }
    }

    @Test
    public void backOnTheDialogGivesCanceled() {
        ModalDialog dialog = Robolectric.buildActivity(ModalDialog.class,
                new Intent().putExtra(ModalDialog.BUTTON, "Yes")).setup().get();
        // Backing out of the dialog must finish the activity with RESULT_CANCELED rather than a
        // button code.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    @Test
    public void oneAdBannerThatNeverStacks() {
        // The list starts with one banner in the ad container, and a second call to getAdMobAd
        // must not add another.
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        LinearLayout ad = (LinearLayout) list.findViewById(R.id.ad);
        assertEquals(1, ad.getChildCount());
        Util.getAdMobAd(list);
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof AdView);
        // Spaces become plus signs, and a null input gives null.
        assertEquals("family+safe+app", Util.getAdString("family safe app"));
        assertNull(Util.getAdString(null));
    }

    /**
     * Reports a package name ending in noads, the case in which the list must show no banner.
     */
    public static class NoAdsList extends FamilySafe {
        @Override
        public String getPackageName() {
            return "com.allerex.familysafe.noads";
        }
    }

    @Test
    public void aNoadsPackageShowsNoBanner() {
        NoAdsList list = Robolectric.buildActivity(NoAdsList.class).setup().get();
        assertEquals(0, ((LinearLayout) list.findViewById(R.id.ad)).getChildCount());
    }

    @Test
    public void helpFromTheMenuClosesOnBackAndOpensTheWebsite() {
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        // The options menu is built into a RoboMenu and items are chosen by position: Help is
        // first and Password second.
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertEquals("Help", menu.getItem(0).getTitle().toString());
        // Selecting Help starts the Help activity with a plain start, not for a result.
        list.onMenuItemSelected(0, menu.getItem(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Help.class.getName(), open.getComponent().getClassName());

        ActivityController<Help> help = Robolectric.buildActivity(Help.class, open).setup();
        // The help screen must have text. Its website button opens the website string as a view
        // intent, and its back button finishes the screen.
        assertTrue(((TextView) help.get().findViewById(R.id.helptext)).getText().length() > 0);
        help.get().findViewById(R.id.website).performClick();
        Intent browse = shadowOf(help.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(help.get().getString(R.string.website)), browse.getData());
        help.get().findViewById(R.id.back).performClick();
        assertTrue(help.get().isFinishing());
    }

    @Test
    public void thePasswordMenuItemOpensNewPassword() {
        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertEquals("Password", menu.getItem(1).getTitle().toString());
        list.onMenuItemSelected(0, menu.getItem(1));
        // Password starts NewPassword for a result.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(NewPassword.class.getName(), open.getComponent().getClassName());
    }
}

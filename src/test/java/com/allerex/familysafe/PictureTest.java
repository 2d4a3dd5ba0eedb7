package com.allerex.familysafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /* The device's media store: Android asks it to scan the camera's file:// output before the camera starts */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Returns true so the provider counts as ready once registered.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        /**
         * The remaining provider methods are inert: no rows, no type, no inserts, and zero rows
         * changed.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    /* Opens NewPicture from the edit screen's camera button, for a new entry of this name */
    private NewPicture openFromEdit(String name) {
        // An edit screen for a new entry of species "person", with only the name typed in.
        FamilyEdit edit = Robolectric.buildActivity(FamilyEdit.class,
                new Intent().putExtra("species", "person")).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        // Each test looks the entry up by name right after this, so the row exists by the time
        // NewPicture is open.
        edit.findViewById(R.id.camerabutton).performClick();
        Intent open = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(NewPicture.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(NewPicture.class, open).setup().get();
    }

    private static File writeImage(File file, Bitmap.CompressFormat format) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Writes a 20 by 10 bitmap in the given format at quality 90, which gives real image bytes
        // to copy and compare.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        out.close();
        return file;
    }

    /**
     * Reads the entry's picture path by name; a fresh entry gives the empty string, as one test
     * below expects.
     */
    private String picfile(String name) {
        FamilySafeDbHelper db = new FamilySafeDbHelper(app).open();
        Cursor row = db.fetchFamilyEntry(name);
        String picfile = row.getString(row.getColumnIndex("picfile"));
        db.close();
        return picfile;
    }

    @Test
    public void galleryCopiesThePictureAndMovesTheDateAMonthAhead() throws Exception {
        NewPicture screen = openFromEdit("Ann");
        // An empty file is recorded as Ann's current picture, so the test can check below that a
        // new pick deletes it.
        File old = new File(storage, "old.png");
        old.createNewFile();
        FamilySafeDbHelper db = new FamilySafeDbHelper(app).open();
        db.updateFamilyPic(db.fetchFamilyEntry("Ann").getLong(0), old.getPath());
        // Rebuilds the screen with the same intent so that it loads the row that now has the old
        // picture path.
        screen = Robolectric.buildActivity(NewPicture.class, screen.getIntent()).setup().get();
        // Clears the record of services started so far, so the service check below sees only the
        // one started by the pick.
        shadowOf(app).clearStartedServices();

        screen.findViewById(R.id.gallerybutton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The gallery button starts a chooser, and the real request is the GET_CONTENT intent
        // inside its EXTRA_INTENT.
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        File chosen = writeImage(new File(storage, "chosen.jpg"), Bitmap.CompressFormat.JPEG);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

        // The copy is named after the entry and keeps the source's extension: "chosen.jpg" for Ann
        // becomes FamilySafe/Ann.jpg.
        File copy = new File(storage, "FamilySafe/Ann.jpg");
        Cursor row = db.fetchFamilyEntry("Ann");
        assertEquals(copy.getPath(), row.getString(row.getColumnIndex("picfile")));
        assertArrayEquals(Files.readAllBytes(chosen.toPath()), Files.readAllBytes(copy.toPath()));
        assertFalse(old.exists());
        // The expected date is built the way Calendar.add gives it; from December this means
        // January of the next year.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        assertEquals(next.get(Calendar.MONTH), row.getInt(row.getColumnIndex("picmonth")));
        assertEquals(next.get(Calendar.YEAR), row.getInt(row.getColumnIndex("picyear")));
        // A new picture restarts the reminder service.
        assertEquals(PicAlerterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        db.close();
    }

    @Test
    public void cameraSavesAPngUnderTheNextFreeNumber() throws Exception {
        NewPicture screen = openFromEdit("Bob");
        // FamilySafe/Bob.png already exists, so the camera picture must go to the next free name,
        // Bob1.png.
        new File(storage, "FamilySafe/Bob.png").createNewFile();
        screen.findViewById(R.id.camerabutton).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is asked to write to a file Uri given in EXTRA_OUTPUT, and the test writes
        // that file itself as the camera would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = writeImage(new File(output.getPath()), Bitmap.CompressFormat.PNG);
        byte[] bytes = Files.readAllBytes(taken.toPath());
        // The result intent is empty, so the picture can only come from the output file, and it is
        // copied byte for byte.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());

        File saved = new File(storage, "FamilySafe/Bob1.png");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getPath(), picfile("Bob"));
    }

    @Test
    public void cameraBitmapIsSavedAsPng() throws Exception {
        NewPicture screen = openFromEdit("Cy");
        screen.findViewById(R.id.camerabutton).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Here the camera returns only a bitmap in the "data" extra, and the app must write it out
        // itself as Cy.png.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        File saved = new File(storage, "FamilySafe/Cy.png");
        assertTrue(saved.length() > 0);
        assertEquals(saved.getPath(), picfile("Cy"));
    }

    @Test
    public void aPickThatIsNoImageOrACaptureWithoutAPictureKeepsTheOldPicture() throws Exception {
        NewPicture screen = openFromEdit("Gus");
        // Gus starts with a real PNG as his recorded picture.
        File old = writeImage(new File(storage, "FamilySafe/Gus.png"), Bitmap.CompressFormat.PNG);
        FamilySafeDbHelper db = new FamilySafeDbHelper(app).open();
        db.updateFamilyPic(db.fetchFamilyEntry("Gus").getLong(0), old.getPath());
        db.close();
        File text = new File(storage, "notes.txt");
        Files.write(text.toPath(), "no picture".getBytes());
        // Each pass rebuilds the screen and tries one source: first the gallery, then the camera.
        for (int button : new int[] {R.id.gallerybutton, R.id.camerabutton}) {
            screen = Robolectric.buildActivity(NewPicture.class, screen.getIntent()).setup().get();
            screen.findViewById(button).performClick();
            Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
            new File(storage, "FamilySafe.png").delete();   // the camera leaves no picture
            // The result points at a text file, which the gallery pick must reject and the camera
            // pass must ignore; either way the old file and path stay.
            shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
            assertTrue(old.exists());
            assertEquals(old.getPath(), picfile("Gus"));
        }
    }

    @Test
    public void aCancelledPickKeepsTheScreenOpenAndTheRowUnchanged() {
        NewPicture screen = openFromEdit("Dee");
        screen.findViewById(R.id.gallerybutton).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled pick sends no data, the screen stays open for another choice, and the row
        // keeps its empty path.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        assertEquals("", picfile("Dee"));
    }

    @Test
    public void aMonthCountPastDecemberGivesJanuaryOfTheNextYear() {
        FamilySafeDbHelper db = new FamilySafeDbHelper(app).open();
        // A fresh entry, whose picture date the next line moves relative to today.
        long id = db.createFamilyEntry("Eve", "person", 1, 1, 1990, "female", 0, 60, 100, "", "", "", "", "",
                "", "", "", "", "");
        Calendar now = Calendar.getInstance();
        // Calendar months run from 0, so adding 12 minus the current month always lands on month
        // 12; for example, in March (2) adding 10 gives January of the next year.
        db.updateFamilyPicDate(id, Calendar.MONTH, 12 - now.get(Calendar.MONTH));
        Cursor row = db.fetchFamilyEntry(id);
        assertEquals(Calendar.JANUARY, row.getInt(row.getColumnIndex("picmonth")));
        assertEquals(now.get(Calendar.YEAR) + 1, row.getInt(row.getColumnIndex("picyear")));
        db.close();
    }

    @Test
    public void theReminderNamesTheEntryWithTheOldestPicture() throws Exception {
        ActivityController<FamilyEdit> edit = Robolectric.buildActivity(FamilyEdit.class,
                new Intent().putExtra("species", "dog")).setup();
        ((EditText) edit.get().findViewById(R.id.name)).setText("Rex");
        // Pausing the edit screen saves Rex, and the test expects it to start the reminder
        // service.
        edit.pause();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PicAlerterService.class.getName(), start.getComponent().getClassName());
        FamilySafeDbHelper db = new FamilySafeDbHelper(app).open();
        long rex = db.fetchFamilyEntry("Rex").getLong(0);
        long sam = db.createFamilyEntry("Sam", "cat", 1, 1, 2000, "male", 0, 10, 9, "", "", "", "", "", "",
                "", "", "", "");
        // Sam's picture date goes back one year and Rex's back two, so Rex has the oldest picture
        // and must be the one named.
        db.updateFamilyPicDate(sam, Calendar.YEAR, -1);
        db.updateFamilyPicDate(rex, Calendar.YEAR, -2);
        db.close();

        ServiceController<PicAlerterService> service =
                Robolectric.buildService(PicAlerterService.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The notification comes from the service's timer, not at once, so the test polls up to
        // 100 times at 50 ms, about five seconds.
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            Thread.sleep(50);
            posted = shadowOf(manager).getAllNotifications();
        }
        Notification notification = posted.get(0);
        assertEquals("New FamilySafe picture needed", notification.tickerText.toString());
        assertEquals("FamilySafe: Rex", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's pending intent must open NewPicture for Rex's row id.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewPicture.class.getName(), open.getComponent().getClassName());
        assertEquals(rex, open.getExtras().getLong("_id"));

        /* A cancelled timer takes no more tasks, so none of its earlier ones runs again */
        Field timer = PicAlerterService.class.getDeclaredField("timer");
        // The timer field is private, so reflection is needed to read it before and after a second
        // start.
        timer.setAccessible(true);
        Timer first = (Timer) timer.get(service.get());
        // A second start puts a new Timer in the field; the loop below checks the first as well as
        // the second.
        service.startCommand(0, 2);
        Timer second = (Timer) timer.get(service.get());
        service.destroy();
        for (Timer each : new Timer[] {first, second}) {
            try {
                // Timer.schedule throws IllegalStateException on a cancelled timer, so reaching
                // fail means a timer was still live after destroy.
                each.schedule(new TimerTask() { public void run() { } }, 3600000);
                fail("the timer still runs");
            } catch (IllegalStateException cancelled) {
            }
        }
    }
}

/*
 * Robolectric tests of the database helper's backup and upgrade paths. Each test opens a fresh
 * helper with mounted fake external storage and no backup file. The tests compare export and
 * import results with the helper's status constants. They check that an import replaces the
 * current rows, that an absent or damaged backup leaves the rows alone, that a version 1 schema
 * still gives usable rows after opening, and that a name with a quote can be looked up.
 */
package com.allerex.familysafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * Path the helper exports to and imports from; the tests also write and delete it directly.
     */
    private final File backup = new File(FamilySafeDbHelper.SDDBFILENAME);
    private FamilySafeDbHelper db;

    @Before
    public void setUp() {
        // The folder must exist for the test that writes its own non-database file there. Deleting
        // any leftover backup keeps the missing-file case reliable from one test to the next.
        backup.getParentFile().mkdirs();
        backup.delete();
        // Export and import depend on the storage state, so it is mounted here and set to removed
        // only in the test that expects the no-storage results.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        db.close();
        backup.delete();
    }

    /**
     * Adds a row with fixed details apart from name and species, with birthmarks "spot" and empty
     * car fields, and returns the new row id.
     */
    private long add(String name, String species) {
        return db.createFamilyEntry(name, species, 2, 3, 2001, "female", 0, 40, 50, "Persian", "Gray",
                "Green", "spot", "fish", "none", "", "", "", "");
    }

    @Test
    public void exportThenImportRestoresTheEntriesWhichOpenInEveryScreen() {
        add("Ann", "person");
        add("Kit", "cat");
        assertEquals(FamilySafeDbHelper.EXPORTSUCCESS, db.exportDatabaseToSd());
        // The backup is opened as a plain SQLite file to check that the export wrote a version
        // table whose first row holds 4.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor version = file.rawQuery("select version from version", null);
        version.moveToFirst();
        assertEquals(4, version.getInt(0));
        version.close();
        file.close();

        // Removing Ann and adding Zed after the export shows that import replaces the current
        // contents: afterwards the list holds exactly the two exported entries, with no Zed.
        db.deleteFamilyEntry(db.fetchFamilyEntry("Ann").getLong(0));
        add("Zed", "dog");
        assertEquals(FamilySafeDbHelper.IMPORTSUCCESS, db.importDatabaseFromSd());

        FamilySafe list = Robolectric.buildActivity(FamilySafe.class).setup().get();
        assertEquals(2, list.getListAdapter().getCount());
        for (String name : new String[] {"Ann", "Kit"}) {
            // Ids are looked up again by name after the import, so the test does not depend on
            // whether restored rows keep their ids.
            long id = db.fetchFamilyEntry(name).getLong(0);
            FamilyView view = Robolectric.buildActivity(FamilyView.class, new Intent().putExtra("_id", id)).setup().get();
            assertEquals(name, ((TextView) view.findViewById(R.id.name)).getText().toString());
            assertEquals("spot", ((TextView) view.findViewById(R.id.birthmarks)).getText().toString());
            FamilyEdit edit = Robolectric.buildActivity(FamilyEdit.class, new Intent().putExtra("_id", id)).setup().get();
            assertEquals(name, ((TextView) edit.findViewById(R.id.name)).getText().toString());
        }
    }

    @Test
    public void withoutExternalStorageBothFail() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(FamilySafeDbHelper.EXPORTFAIL_NOSD, db.exportDatabaseToSd());
        assertEquals(FamilySafeDbHelper.IMPORTFAIL_NOSD, db.importDatabaseFromSd());
    }

    @Test
    public void importWithoutAFileOrFromAFileThatIsNoDatabaseFailsAndKeepsTheEntries() throws Exception {
        add("Ann", "person");
        assertEquals(FamilySafeDbHelper.IMPORTFAIL_NOFILE, db.importDatabaseFromSd());
        FileOutputStream out = new FileOutputStream(backup);
        // Text longer than a header makes the file exist but not open as a database, which must
        // give the bad-database status rather than the missing-file one, with Ann still stored.
        out.write("this is no database, only some text that fills more than a header's worth of bytes".getBytes());
        out.close();
        assertEquals(FamilySafeDbHelper.IMPORTFAIL_BADDB, db.importDatabaseFromSd());
        assertEquals(1, db.fetchFamilyEntry("Ann").getCount());
    }

    @Test
    public void aVersionOneDatabaseKeepsItsEntriesAsPersonsWithAPassword() {
        // The helper is closed so its database file, named data here, can be deleted and rebuilt
        // with the old schema before the helper reopens it.
        db.close();
        File path = RuntimeEnvironment.getApplication().getDatabasePath("data");
        RuntimeEnvironment.getApplication().deleteDatabase("data");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Old schema: no species or car columns, and no password storage.
        old.execSQL("create table family (_id integer primary key autoincrement, name text not null, "
                + "dobmonth integer, dobday integer, dobyear integer, gender text not null, meassys integer, "
                + "height integer, weight integer, ethnicity text not null, haircolor text not null, "
                + "eyecolor text not null, birthmarks text, allergies text, specialneeds text, picmonth integer, "
                + "picday integer, picyear integer, picfile text)");
        old.execSQL("insert into family (name, dobmonth, dobday, dobyear, gender, meassys, height, weight, ethnicity, "
                + "haircolor, eyecolor, birthmarks, allergies, specialneeds, picmonth, picday, picyear, picfile) "
                + "values ('Old Tom', 4, 5, 1950, 'male', 0, 68, 160, 'White', 'Gray', 'Blue', '', '', '', 1, 2, 2010, '')");
        // Marking the file as version 1 gives the reopened helper an older version than its own.
        // The assertions expect species person, the height kept, empty car fields and an empty
        // password accepted.
        old.setVersion(1);
        old.close();

        db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
        Cursor row = db.fetchFamilyEntry("Old Tom");
        assertEquals("person", row.getString(row.getColumnIndex("species")));
        assertEquals(68, row.getInt(row.getColumnIndex("height")));
        assertEquals("", row.getString(row.getColumnIndex("carmake")));
        assertEquals("", row.getString(row.getColumnIndex("carlicense")));
        assertTrue(db.checkPassword(""));
        FamilyView view = Robolectric.buildActivity(FamilyView.class,
                new Intent().putExtra("_id", row.getLong(0))).setup().get();
        assertEquals("Old Tom", ((TextView) view.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aNameWithAnApostropheIsFound() {
        // An apostrophe in the name checks that lookup by name copes with a quote character.
        add("O'Brien", "person");
        Cursor row = db.fetchFamilyEntry("O'Brien");
        assertEquals(1, row.getCount());
        assertEquals("O'Brien", row.getString(row.getColumnIndex("name")));
    }
}

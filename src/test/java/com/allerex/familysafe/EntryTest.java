/*
 * Robolectric tests that drive the entry screens as a user would. They cover adding from the list
 * through the species chooser into the edit screen, editing and saving, unit conversion, how the
 * view screen labels and formats each species, the e-mail intent, and deletion behind a
 * confirmation dialog. Static helpers store rows directly through the database helper and attach
 * picture files, so most tests open a screen on a known row through its _id extra. Saves are
 * observed by running the edit screen's lifecycle through pause and then reading the row back.
 */
package com.allerex.familysafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /* Adds an entry of this species from the list, as the user does, and returns to the list */
    static void addFromList(ActivityController<FamilySafe> list, String species, String name) {
        // The add button starts the chooser for a result. Robolectric only records started
        // intents, so each next screen is built by hand from the recorded intent.
        list.get().findViewById(R.id.addbutton).performClick();
        Intent chooserIntent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(SpeciesChooser.class.getName(), chooserIntent.getComponent().getClassName());
        SpeciesChooser chooser = Robolectric.buildActivity(SpeciesChooser.class, chooserIntent).setup().get();
        // Maps the species name to its chooser button; any unknown name falls to the other button.
        int button = species.equals("person") ? R.id.person : species.equals("cat") ? R.id.cat
                : species.equals("dog") ? R.id.dog : R.id.other;
        chooser.findViewById(button).performClick();
        // The chooser finishes itself as soon as it starts the edit screen, so it does not stay
        // between the list and the edit screen.
        assertTrue(chooser.isFinishing());
        // The edit screen is started with a plain start, not for a result, because the chooser
        // passes its own pending result on to it.
        Intent editIntent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(species, editIntent.getStringExtra("species"));
        // The edit screen gets the species extra the chooser set; the typed name is the only field
        // filled in.
        ActivityController<FamilyEdit> edit = Robolectric.buildActivity(FamilyEdit.class, editIntent).setup();
        ((EditText) edit.get().findViewById(R.id.name)).setText(name);
        edit.get().findViewById(R.id.savebutton).performClick();
        // Running the lifecycle to destroy lets the edit screen do whatever it does on pause,
        // which the unit test below shows is when the row is written.
        edit.pause().stop().destroy();
        // Because the result is forwarded, the list gets the edit screen's result code under the
        // chooser's request. It is delivered by hand against the chooser intent so that the
        // request codes match.
        shadowOf(list.get()).receiveResult(chooserIntent, shadowOf(edit.get()).getResultCode(), null);
    }

    /**
     * Stores a complete row and returns its id. The view test shows month 6 as July, so months
     * count from zero. With meassys 0, height and weight are taken as inches and pounds; with 1,
     * as centimeters and kilograms. The other species gets Ferret as its type so the view test can
     * check that value.
     */
    static long store(String name, String species, int meassys, int height, int weight) {
        FamilySafeDbHelper db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
        long id = db.createFamilyEntry(name, species, 6, 15, 1990, "male", meassys, height, weight,
                species.equals("other") ? "Ferret" : "White", "Brown", "Blue", "scar", "nuts", "none",
                "Ford", "Focus", "Red", "ABC123");
        db.close();
        return id;
    }

    /* Stores an empty picture file in this folder for the entry and returns it */
    static File attachPicture(long id, File folder, String name) throws Exception {
        // An empty file is enough for tests that check only the stored path, renaming and
        // deletion; it holds no image data.
        folder.mkdirs();
        File picture = new File(folder, name + ".png");
        picture.createNewFile();
        FamilySafeDbHelper db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
        // The path is stored exactly as given, so tests can compare it with File.getPath results.
        db.updateFamilyPic(id, picture.getPath());
        db.close();
        return picture;
    }

    /**
     * Also works for edit fields, since EditText extends TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addPersonAndDogFromTheList() {
        ActivityController<FamilySafe> list = Robolectric.buildActivity(FamilySafe.class).setup();
        addFromList(list, "person", "Zoe");
        addFromList(list, "dog", "Rex");
        ListAdapter rows = list.get().getListAdapter();
        assertEquals(2, rows.getCount());
        Cursor first = (Cursor) rows.getItem(0);
        // Rex comes first although it was added second, because rows are ordered by name.
        assertEquals("Rex", first.getString(first.getColumnIndex("name")));
        assertEquals("dog", first.getString(first.getColumnIndex("species")));
    }

    @Test
    public void anEmptyNameStoresNothingAndKeepsSaveDisabled() {
        // Nothing is saved here. The name is filled in and then emptied, and the save and camera
        // buttons must follow whether the name is empty.
        Intent intent = new Intent().putExtra("species", "cat");
        ActivityController<FamilyEdit> edit = Robolectric.buildActivity(FamilyEdit.class, intent).setup();
        EditText name = (EditText) edit.get().findViewById(R.id.name);
        name.setText("Tom");
        assertTrue(edit.get().findViewById(R.id.savebutton).isEnabled());
        name.setText("");
        assertFalse(edit.get().findViewById(R.id.savebutton).isEnabled());
        assertFalse(edit.get().findViewById(R.id.camerabutton).isEnabled());
        // After the full lifecycle, including the pause that saves named entries, an empty name
        // must leave the table empty.
        edit.pause().stop().destroy();
        FamilySafeDbHelper db = new FamilySafeDbHelper(edit.get()).open();
        assertEquals(0, db.fetchAllFamily().getCount());
        db.close();
    }

    @Test
    public void editShowsStoredValuesAndStoresChangesRenamingThePicture() throws Exception {
        // 70 inches in the English system, which the edit screen must split into 5 feet and 10
        // inches.
        long id = store("Zoe", "person", 0, 70, 150);
        // The picture sits in a FamilySafe folder on external storage and is named after the
        // entry.
        File dir = new File(Environment.getExternalStorageDirectory(), "FamilySafe");
        File oldPicture = attachPicture(id, dir, "Zoe");

        FamilyView view = Robolectric.buildActivity(FamilyView.class, new Intent().putExtra("_id", id)).setup().get();
        view.findViewById(R.id.editbutton).performClick();
        // The view's edit button opens the edit screen; its recorded intent is replayed to build
        // that screen.
        Intent editIntent = shadowOf(view).getNextStartedActivity();
        ActivityController<FamilyEdit> edit = Robolectric.buildActivity(FamilyEdit.class, editIntent).setup();
        FamilyEdit screen = edit.get();
        assertEquals("Zoe", text(screen, R.id.name));
        assertEquals("male", ((Spinner) screen.findViewById(R.id.gender)).getSelectedItem());
        assertEquals("White", ((Spinner) screen.findViewById(R.id.ethnicity)).getSelectedItem());
        assertEquals("Brown", ((Spinner) screen.findViewById(R.id.haircolor)).getSelectedItem());
        assertEquals("Blue", ((Spinner) screen.findViewById(R.id.eyecolor)).getSelectedItem());
        assertEquals("Ford", ((Spinner) screen.findViewById(R.id.carmake)).getSelectedItem());
        assertEquals("Red", ((Spinner) screen.findViewById(R.id.carcolor)).getSelectedItem());
        // 70 inches: 70 / 12 = 5 feet, remainder 10 inches.
        assertEquals(5, ((NumberPicker) screen.findViewById(R.id.height_feet)).getCurrent());
        assertEquals(10, ((NumberPicker) screen.findViewById(R.id.height_inches)).getCurrent());
        assertEquals("150", text(screen, R.id.weight));
        assertEquals("ABC123", text(screen, R.id.carlicense));
        assertEquals(1990, ((DatePicker) screen.findViewById(R.id.dob)).getYear());

        ((EditText) screen.findViewById(R.id.name)).setText("Zoey");
        // Finds the increment button inside the inches picker. The picker reads 10, which is below
        // its range end, and sets 11, so the saved height is 5 × 12 + 11 = 71.
        screen.findViewById(R.id.height_inches).findViewById(R.id.increment).performClick();
        edit.pause().stop().destroy();
        FamilySafeDbHelper db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
        Cursor row = db.fetchFamilyEntry(id);
        assertEquals("Zoey", row.getString(row.getColumnIndex("name")));
        assertEquals(71, row.getInt(row.getColumnIndex("height")));
        // Renaming the entry to Zoey must move the picture to Zoey.png in the same folder and
        // store the new path.
        File newPicture = new File(dir, "Zoey.png");
        assertEquals(newPicture.getPath(), row.getString(row.getColumnIndex("picfile")));
        assertTrue(newPicture.exists());
        assertFalse(oldPicture.exists());
        db.close();
    }

    @Test
    public void aStoredPictureStaysAfterTheGenderSpinnerReportsItsSelection() throws Exception {
        // Unlike attachPicture, this writes a real 40 by 30 PNG, so the edit screen has an image
        // it can decode.
        long id = store("Ann", "person", 0, 60, 120);
        File picture = new File(Environment.getExternalStorageDirectory(), "Ann.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        FamilySafeDbHelper db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
        db.updateFamilyPic(id, picture.getPath());
        db.close();
        FamilyEdit edit = Robolectric.buildActivity(FamilyEdit.class, new Intent().putExtra("_id", id)).setup().get();
        // Idling the main looper delivers pending callbacks such as the gender spinner's selection
        // report. The shown image must still be the stored picture, which has no resource id and
        // so reads -1, not a placeholder.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) edit.findViewById(R.id.picture);
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unitsConvertBothWaysAndAreStoredInTheChosenSystem() {
        ActivityController<FamilyEdit> edit = Robolectric.buildActivity(FamilyEdit.class,
                new Intent().putExtra("species", "person")).setup();
        FamilyEdit screen = edit.get();
        // In the English system the first picker holds feet and the second inches; in metric they
        // hold meters and centimeters.
        NumberPicker first = (NumberPicker) screen.findViewById(R.id.height_feet);
        NumberPicker second = (NumberPicker) screen.findViewById(R.id.height_inches);
        ((EditText) screen.findViewById(R.id.name)).setText("Max");
        ((EditText) first.findViewById(R.id.timepicker_input)).setText("5");
        ((EditText) second.findViewById(R.id.timepicker_input)).setText("10");
        ((EditText) screen.findViewById(R.id.weight)).setText("154");

        // 5 feet 10 inches is 70 inches; 70 × 2.54 = 177.8, rounded to 178 cm and shown as 1 meter
        // and 78 centimeters. 154 pounds × 0.4536 ≈ 69.9, rounded to 70 kg.
        screen.findViewById(R.id.meassys_metric).performClick();
        assertEquals(1, first.getCurrent());
        assertEquals(78, second.getCurrent());
        assertEquals("70", text(screen, R.id.weight));
        assertEquals("cm", text(screen, R.id.height_inches_unit));
        assertEquals("kg", text(screen, R.id.weight_unit));
        // Pausing saves the entry in the system shown at that moment, so height 178 and weight 70
        // in metric.
        edit.pause();
        FamilySafeDbHelper db = new FamilySafeDbHelper(screen).open();
        Cursor row = db.fetchFamilyEntry("Max");
        assertEquals(FamilySafeDbHelper.MEASSYS_METRIC, row.getInt(row.getColumnIndex("meassys")));
        assertEquals(178, row.getInt(row.getColumnIndex("height")));
        assertEquals(70, row.getInt(row.getColumnIndex("weight")));

        edit.resume();
        // Back to English: 178 / 2.54 ≈ 70.1, which gives 70 inches or 5 feet 10. 70 kg ≈ 154.3
        // pounds, shown as 154.
        screen.findViewById(R.id.meassys_english).performClick();
        assertEquals(5, first.getCurrent());
        assertEquals(10, second.getCurrent());
        assertEquals("154", text(screen, R.id.weight));
        assertEquals("feet", text(screen, R.id.height_feet_unit));
        // Saving again stores English units, with height back to 70.
        edit.pause();
        row = db.fetchFamilyEntry("Max");
        assertEquals(FamilySafeDbHelper.MEASSYS_ENGLISH, row.getInt(row.getColumnIndex("meassys")));
        assertEquals(70, row.getInt(row.getColumnIndex("height")));
        db.close();
    }

    @Test
    public void viewFormatsAPersonWithCarFields() {
        long id = store("Zoe", "person", 0, 70, 150);
        // Month 6 is shown as July, and 70 inches as 5 feet, 10 inches.
        FamilyView view = Robolectric.buildActivity(FamilyView.class, new Intent().putExtra("_id", id)).setup().get();
        assertEquals("Zoe", text(view, R.id.name));
        assertEquals("July 15, 1990", text(view, R.id.dob));
        assertEquals("5 feet, 10 inches", text(view, R.id.height));
        assertEquals("150 pounds", text(view, R.id.weight));
        assertEquals("Ethnicity", text(view, R.id.ethnicitylabel));
        assertEquals("Ford Focus", text(view, R.id.carmakeandmodel));
        assertEquals("ABC123", text(view, R.id.carlicense));
        ImageView image = (ImageView) view.findViewById(R.id.picture);
        // A male person without a picture shows the adult male drawable as a placeholder.
        assertEquals(R.drawable.adult_male, shadowOf(image.getDrawable()).getCreatedFromResId());

        // An empty species still shows the car fields, just as a person does.
        FamilyView noSpecies = Robolectric.buildActivity(FamilyView.class,
                new Intent().putExtra("_id", store("Lee", "", 0, 70, 150))).setup().get();
        assertEquals("Ford Focus", text(noSpecies, R.id.carmakeandmodel));
    }

    @Test
    public void viewLabelsAndUnitsFollowSpeciesAndNumber() {
        // A cat stored in metric: 178 cm prints as 1.78 meters. The cat screen relabels name,
        // breed and fur color, uses the cat drawable and has no car license view at all.
        FamilyView cat = Robolectric.buildActivity(FamilyView.class,
                new Intent().putExtra("_id", store("Tom", "cat", 1, 178, 4))).setup().get();
        assertEquals("1.78 meters", text(cat, R.id.height));
        assertEquals("4 kilograms", text(cat, R.id.weight));
        assertEquals(cat.getString(R.string.catname), text(cat, R.id.namelabel));
        assertEquals("Breed", text(cat, R.id.ethnicitylabel));
        assertEquals("Fur color", text(cat, R.id.haircolorlabel));
        assertEquals(R.drawable.cat, shadowOf(((ImageView) cat.findViewById(R.id.picture)).getDrawable()).getCreatedFromResId());
        assertEquals(null, cat.findViewById(R.id.carlicense));

        // 13 inches is 1 foot, 1 inch, and a weight of 1 is 1 pound; both use the singular unit
        // for the value 1.
        FamilyView other = Robolectric.buildActivity(FamilyView.class,
                new Intent().putExtra("_id", store("Fizz", "other", 0, 13, 1))).setup().get();
        assertEquals("1 foot, 1 inch", text(other, R.id.height));
        assertEquals("1 pound", text(other, R.id.weight));
        assertEquals("Animal type", text(other, R.id.ethnicitylabel));
        assertEquals("Ferret", text(other, R.id.ethnicity));
    }

    @Test
    public void emailCarriesTheShownFieldsAndThePicture() throws Exception {
        long id = store("Zoe", "person", 0, 70, 150);
        // With a picture file attached, the send intent must carry the picture as a file URI
        // stream.
        File picture = attachPicture(id, Environment.getExternalStorageDirectory(), "Zoe");
        FamilyView view = Robolectric.buildActivity(FamilyView.class, new Intent().putExtra("_id", id)).setup().get();
        view.findViewById(R.id.emailbutton).performClick();
        // The email button wraps an ACTION_SEND intent in a chooser; the inner intent sits in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Zoe FamilySafe information", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // The body has one "Label: value" line for each shown field, with the person labels and
        // the car line.
        assertTrue(body, body.contains("Name: Zoe\n"));
        assertTrue(body, body.contains("Height: 5 feet, 10 inches\n"));
        assertTrue(body, body.contains("Ethnicity: White\n"));
        assertTrue(body, body.contains("Car make and model: Ford Focus\n"));
        assertFalse(body, body.contains("Breed"));
        assertEquals(Uri.parse("file://" + picture.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A dog without a picture: animal labels, no car lines and no stream extra.
        view = Robolectric.buildActivity(FamilyView.class,
                new Intent().putExtra("_id", store("Rex", "dog", 0, 30, 60))).setup().get();
        view.findViewById(R.id.emailbutton).performClick();
        send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Breed: White\nFur color: Brown\n"));
        assertFalse(body, body.contains("Car"));
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksAndYesRemovesTheRowAndItsPicture() throws Exception {
        long id = store("Zoe", "person", 0, 70, 150);
        File picture = attachPicture(id, Environment.getExternalStorageDirectory(), "Zoe");
        FamilySafeDbHelper db = new FamilySafeDbHelper(RuntimeEnvironment.getApplication()).open();
        ActivityController<FamilyEdit> edit = Robolectric.buildActivity(FamilyEdit.class,
                new Intent().putExtra("_id", id)).setup();
        // Cancel and the second button must leave the row in place and keep the screen open. Only
        // the first button deletes and finishes, which is why it comes last.
        for (int answer : new int[] {Activity.RESULT_CANCELED, ModalDialog.BUTTON2_PRESSED, ModalDialog.BUTTON_PRESSED}) {
            edit.get().findViewById(R.id.deletebutton).performClick();
            Intent ask = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
            assertEquals(ModalDialog.class.getName(), ask.getComponent().getClassName());
            assertEquals("Are you sure you want to delete Zoe?", ask.getStringExtra("message"));
            // The dialog's answer is fed back as its activity result, with an empty data intent.
            shadowOf(edit.get()).receiveResult(ask, answer, new Intent());
            if (answer != ModalDialog.BUTTON_PRESSED) {
                assertEquals(1, db.fetchAllFamily().getCount());
                assertFalse(edit.get().isFinishing());
            }
        }
        assertTrue(edit.get().isFinishing());
        // Both the row and the picture file must be gone once the screen has been destroyed.
        edit.pause().stop().destroy();
        assertEquals(0, db.fetchAllFamily().getCount());
        assertFalse(picture.exists());
        db.close();
    }

    @Test
    public void deleteOnAnUnsavedEntryJustCloses() {
        // An entry opened with only a species extra has no saved row, so delete asks nothing and
        // only finishes.
        FamilyEdit edit = Robolectric.buildActivity(FamilyEdit.class,
                new Intent().putExtra("species", "dog")).setup().get();
        edit.findViewById(R.id.deletebutton).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(null, shadowOf(edit).getNextStartedActivity());
    }
}

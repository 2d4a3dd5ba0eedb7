/*
 * Walks the launch path once and prints what each screen shows, as a manual check rather than a
 * test with asserts. If the password property is set and not empty, it first saves that password
 * through NewPassword. It then starts FamilySafe, and if that starts EnterPassword, it prints that
 * screen, types the same password and feeds the result back to the list. At the end it prints the
 * list screen and its row count. print walks the view tree and writes one line for each visible
 * view that has text, a hint or a content description.
 */
package com.allerex.familysafe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way the launcher does, under Robolectric, and prints what its first screen
 * shows. With -Dpassword=... it first saves that password on the password screen, so the app
 * opens on the password screen, and the password is then typed there to reach the list.
 * The default test run leaves this class out; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String password = System.getProperty("password");
        // A missing or empty property skips the save, so the list should open without the password
        // screen.
        if (password != null && !password.isEmpty()) {
            NewPassword newPassword = Robolectric.buildActivity(NewPassword.class).setup().get();
            ((EditText) newPassword.findViewById(R.id.password)).setText(password);
            ((EditText) newPassword.findViewById(R.id.repeatpassword)).setText(password);
            newPassword.findViewById(R.id.savebutton).performClick();
            System.out.println("Saved a password on the " + newPassword.getTitle() + " screen.");
        }

        ActivityController<FamilySafe> controller = Robolectric.buildActivity(FamilySafe.class).setup();
        FamilySafe list = controller.get();
        // Only the first started activity is checked; only EnterPassword leads to the password
        // step.
        Intent next = shadowOf(list).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(EnterPassword.class.getName())) {
            EnterPassword enter = Robolectric.buildActivity(EnterPassword.class, next).setup().get();
            System.out.println("== Password screen ==");
            print(enter.getWindow().getDecorView(), "");
            ((EditText) enter.findViewById(R.id.password)).setText(password);
            enter.findViewById(R.id.okbutton).performClick();
            // Passes the password screen's result back so the list can fill itself before it is
            // printed.
            shadowOf(list).receiveResult(next, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
            System.out.println("Typed the password and pressed OK.");
        }
        System.out.println("== " + list.getTitle() + " ==");
        print(list.getWindow().getDecorView(), "");
        ListView rows = list.getListView();
        System.out.println("entries: " + rows.getCount());
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView, so it is excluded here and gets its own line below with its text
        // in brackets and its hint.
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        } else if (view instanceof EditText) {
            System.out.println(indent + "EditText: [" + ((EditText) view).getText() + "] " + ((EditText) view).getHint());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children get the same indent, so the output is a flat list in tree order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}

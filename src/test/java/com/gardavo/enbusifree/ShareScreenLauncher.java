/*
 * Command-line driver that asserts nothing. It waits for the local HTTPS services and routes
 * AsyncTasks into the WebServicesTest instance's paused executor. When -Demail is given it signs
 * in, then it opens the share screen with -Dtext and prints its text fields, four spinners, toasts
 * and started screens. With -DaddCard=true it clicks Add card, settles and prints again. Each
 * print drains the queue of started activities and resets the recorded toasts, so every printout
 * shows only what happened since the previous one.
 */
package com.gardavo.enbusifree;

import static com.gardavo.enbusifree.WebServicesTest.items;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the share screen under Robolectric, its host here: opens it as Android does when
 * another app shares text, and prints what it shows. Not run by the test command; see README.md:
 * mvn -q test -Dtest=ShareScreenLauncher -Dtext="..." [-Demail=... -Dpassword=...] [-DaddCard=true]
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenLauncher {
    private final WebServicesTest host = new WebServicesTest();

    @Test
    public void launch() throws InterruptedException {
        // Called directly because the @BeforeClass method only runs for WebServicesTest's own
        // tests.
        WebServicesTest.awaitStandIn();
        host.holdBackgroundTasks();
        // Signs in only when -Demail is non-empty; the password defaults to empty, which
        // LoginActivity refuses, so nothing is stored in that case.
        if (!System.getProperty("email", "").isEmpty()) {
            WebServicesTest.signIn(System.getProperty("email"), System.getProperty("password", ""));
        }
        MosaShareActivity screen = host.share(System.getProperty("text", ""));
        print(screen);
        // Boolean.getBoolean is true only when the addCard system property equals "true", ignoring
        // case.
        if (Boolean.getBoolean("addCard")) {
            System.out.println("-- Add card pressed");
            screen.findViewById(R.id.buttonAddCard).performClick();
            host.settle();
            print(screen);
        }
    }

    private void print(MosaShareActivity screen) {
        System.out.println("Shared text:  " + ShareScreenTest.textOf(screen, R.id.selectedText));
        System.out.println("Translation:  " + ShareScreenTest.textOf(screen, R.id.translatedText));
        System.out.println("Login:        " + ShareScreenTest.textOf(screen, R.id.loginText));
        spinner(screen, "Source:       ", R.id.listViewOriginal);
        spinner(screen, "Target:       ", R.id.listViewTranslation);
        spinner(screen, "Apps:         ", R.id.listViewExtra);
        spinner(screen, "Categories:   ", R.id.listViewCategories);
        for (Toast toast : shadowOf(screen.getApplication()).getShownToasts()) {
            // The toast's message is read by reflection from the shadow's field named "text".
            System.out.println("Toast:        " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        Intent started;
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            // Implicit intents have no component, so only their action is printed; a home intent
            // prints android.intent.action.MAIN.
            if (started.getComponent() == null) {
                System.out.println("Opens:        " + started.getAction());
            } else if (started.getComponent().getClassName().equals(ShareSuccessActivity.class.getName())) {
                // The success screen is built from its own intent so that its laid-out texts can
                // be listed.
                ShareSuccessActivity success = Robolectric.buildActivity(ShareSuccessActivity.class, started).setup().get();
                System.out.println("Opens:        ShareSuccessActivity " + texts(success.getWindow().getDecorView(), new ArrayList<String>()));
            } else {
                // The regex removes everything up to the last dot, so a.b.LoginActivity prints as
                // LoginActivity.
                System.out.println("Opens:        " + started.getComponent().getClassName().replaceFirst(".*\\.", ""));
            }
        }
        // Clears the recorded toasts so the next print lists only new ones.
        ShadowToast.reset();
    }

    private static void spinner(MosaShareActivity screen, String label, int id) {
        Spinner spinner = screen.findViewById(id);
        // Prints the selected item's text, then every adapter item, and adds "(hidden)" for
        // INVISIBLE or GONE.
        System.out.println(label + spinner.getSelectedItem() + " of " + items(screen, id)
                + (spinner.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    }

    /**
     * Depth-first walk that appends the text of every TextView, Buttons included, into the list it
     * is given and returns that same list.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}

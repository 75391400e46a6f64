/*
 * Robolectric tests of the share screen and its two helper screens on paths that make no web call.
 * share builds MosaShareActivity through the full setup lifecycle with the text in the
 * "selectedText" extra, and textOf reads a TextView's text; WebServicesTest and
 * ShareScreenLauncher reuse both. The tests cover the cleaned shared text and the default language
 * lists, the sign-in link and settings button opening LoginActivity, a home intent that appears
 * only on a real close, LoginActivity's checks and storage, and ShareSuccessActivity's result
 * code.
 */
package com.gardavo.enbusifree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The share screen's jobs that need no web service: receiving the text, the sign-in prompt and
 * screen, closing, and the success screen's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    static ActivityController<MosaShareActivity> share(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MosaShareActivity.class);
        intent.putExtra("selectedText", text);
        // setup drives create, start, resume and visible, so the views are laid out when the
        // controller is returned.
        return Robolectric.buildActivity(MosaShareActivity.class, intent).setup();
    }

    static String textOf(MosaShareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void quotedShareLosesItsQuotesAndLink() {
        MosaShareActivity activity = share("\"Bonjour\" http://x.example").get();

        // The quotes and the URL are removed but the space before the URL stays, hence the
        // trailing space in "Bonjour ".
        assertEquals("Bonjour ", textOf(activity, R.id.selectedText));
        // Setting up the screen is expected to initialize the Facebook SDK.
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(activity.getSupportActionBar() != null);
        // With no account, the source list holds eleven default codes; the target list for source
        // "en" holds eight and lacks en, ru and cn.
        assertEquals(Arrays.asList("en", "es", "de", "fr", "pt", "it", "ru", "cn", "ko", "jp", "ar"),
                WebServicesTest.items(activity, R.id.listViewOriginal));
        assertEquals(Arrays.asList("es", "de", "fr", "pt", "it", "ko", "jp", "ar"),
                WebServicesTest.items(activity, R.id.listViewTranslation));
    }

    @Test
    public void withoutAccountLoginTextAndSettingsOpenTheLoginScreen() {
        MosaShareActivity activity = share("hello").get();
        // Drops any activities started during setup, so the next queued one comes from the click
        // below.
        shadowOf(activity).clearNextStartedActivities();

        TextView loginText = activity.findViewById(R.id.loginText);
        Spanned prompt = (Spanned) loginText.getText();
        assertEquals("Please login", prompt.toString());
        // Only the word "login" in "Please login" carries the first ClickableSpan.
        ClickableSpan link = prompt.getSpans(0, prompt.length(), ClickableSpan.class)[0];
        assertEquals("login", prompt.subSequence(prompt.getSpanStart(link), prompt.getSpanEnd(link)).toString());
        // Calling onClick directly does what a tap on the linked word would do.
        link.onClick(loginText);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View settings = activity.findViewById(R.id.settingsButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The settings path also passes a HOST_LANG extra, here "en".
        assertEquals("en", login.getStringExtra("HOST_LANG"));
    }

    @Test
    public void closeGoesHomeButRecreatingDoesNot() {
        ActivityController<MosaShareActivity> controller = share("hello");
        shadowOf(controller.get()).clearNextStartedActivities();
        // recreate destroys and rebuilds the activity the way a configuration change does; the
        // loop checks that this teardown started no home intent.
        controller.recreate();
        for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            assertFalse(started.hasCategory(Intent.CATEGORY_HOME));
        }

        controller.get().findViewById(R.id.closeActivityButton).performClick();
        // The close button only finishes the screen; the home intent appears when it is destroyed,
        // as checked below.
        assertTrue(controller.get().isFinishing());

        shadowOf(controller.get()).clearNextStartedActivities();
        // Driving the finished activity through to destroy is what must produce the ACTION_MAIN
        // intent with CATEGORY_HOME.
        controller.pause().stop().destroy();
        Intent home = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void loginSavesTheAccountAndRefusesAnEmptyEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        ((EditText) login.findViewById(R.id.password)).setText("pw");
        // First click with an empty email: the field gets an error, the screen stays open and
        // nothing is saved.
        login.findViewById(R.id.signInButton).performClick();
        SharedPreferences userInfo = login.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        assertFalse(login.isFinishing());
        assertTrue(email.getError() != null);
        assertFalse(userInfo.contains("username"));

        email.setText("ana@lingoapp.example");
        // Second click with both fields filled stores them and finishes the screen.
        login.findViewById(R.id.signInButton).performClick();
        assertTrue(login.isFinishing());
        assertEquals("ana@lingoapp.example", userInfo.getString("username", ""));
        assertEquals("pw", userInfo.getString("password", ""));
    }

    @Test
    public void successScreenCloseAnswersThree() {
        ShareSuccessActivity success = Robolectric.buildActivity(ShareSuccessActivity.class).setup().get();
        success.findViewById(R.id.closeButton).performClick();
        assertTrue(success.isFinishing());
        // 3 is the result on which the share screen closes itself, as WebServicesTest checks
        // through receiveResult.
        assertEquals(3, shadowOf(success).getResultCode());
    }
}

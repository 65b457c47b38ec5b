/*
 * Checks the start path: WelcomeActivity hands over to MainActivity, which shows HomeFragment at
 * once, or only after the agreement dialog is accepted. It also checks App's list of open
 * activities. Every test first writes the agree preference through agreement(), because
 * MainActivity reads it when it is created.
 */
package com.zendeza.cykj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zendeza.cykj.activity.WelcomeActivity;
import com.zendeza.cykj.dialog.AgreeDialog;
import com.zendeza.cykj.fragment.HomeFragment;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.utlis.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /** The agreement state, set where the app reads it. */
    private static void agreement(boolean pending) {
        // true means the agreement is still pending: the second test sees MainToken.getAgree()
        // read true while the dialog shows, and false once it is accepted.
        SpUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree", pending);
    }

    /** The launcher splash goes on to MainActivity, which shows the home tab. */
    @Test
    public void launcherStartsMainActivityWithTheHomeTab() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        agreement(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // await polls for about 4 s in 20 ms looper steps; the splash starts the next screen only
        // after its delay, so a single idle would not do.
        Intent next = await("WelcomeActivity starts the next screen after its splash second", 4,
                () -> shadowOf(welcome).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started MainActivity.
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the queued fragment work so HomeFragment is attached and visible before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof HomeFragment);
        assertTrue(shown.isVisible());
    }

    /** First run: the agreement dialog comes up; accepting it records the choice and shows the home tab. */
    @Test
    public void firstRunAsksForTheAgreementBeforeTheHomeTab() {
        agreement(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = null;
        // Keeps the last AgreeDialog that is still showing; getShownDialogs also lists dialogs
        // that have been dismissed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AgreeDialog && shown.isShowing()) dialog = shown;
        }
        assertNotNull(dialog);
        assertTrue(MainToken.INSTANCE.getAgree());
        // No fragment is in the content container until the agreement is accepted.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content));
        dialog.findViewById(R.id.go).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainToken.INSTANCE.getAgree());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
    }

    /** App keeps its open activities newest first and closes them all on request. */
    @Test
    public void appTracksOpenActivities() {
        agreement(false);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 0 is the newest: second was set up last.
        assertSame(second.get(), App.Companion.getMlist().get(0));
        assertSame(first.get(), App.Companion.getMlist().get(1));
        // removeAllActivity finishes each tracked activity; isFinishing confirms both.
        App.Companion.removeAllActivity();
        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
    }
}

/*
 * Checks that SpUtils' put methods return the same instance so they can be chained, that they
 * write to the private shared-preferences file "czy", and that a new getInstance reads back what
 * was written.
 */
package com.zendeza.editor.utlis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.zendeza.cykj.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest extends AppTestBase {
    @Test
    public void chainedWritesLandInTheSharedCzyFile() {
        Context context = RuntimeEnvironment.getApplication();
        SpUtils sp = SpUtils.Companion.getInstance(context);
        assertSame(sp, sp.putInt("page", 3).putBoolean("agree", false));
        assertEquals(3, context.getSharedPreferences("czy", Context.MODE_PRIVATE).getInt("page", 0));
        assertEquals(false, SpUtils.Companion.getInstance(context).getBoolean("agree", true));
    }
}

/*
 * Drives JalmeRiaActivity under Robolectric and checks its panel views, its landscape size, its
 * closing buttons and copying the account on tap. With storage permission, it checks that a PNG
 * screenshot is saved once and the follow dialog is shown; without it, it checks the permission
 * request path. Background work is awaited by polling while idling the main looper, and some
 * outcomes are read from captured System.out text. JalmeRiaHelper's static tipDialog, and in one
 * test its cached orientation, are reset by hand because they outlive a single test in the same
 * JVM.
 */
package jalmeria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fly.fish.tools.FilesTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JalmeRiaActivityTest {

    /**
     * Kept so tearDown can restore the real stream; out collects everything printed in between for
     * printed().
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private JalmeRiaActivity activity;

    @Before
    public void setUp() throws Exception {
        // Autoflush with UTF-8, so printed() sees each line as soon as it is written and decodes
        // the Chinese log text correctly.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // loads native graphics before the 1 s Timer
        // tipDialog is static, so without this reset dialogShown() could see a dialog left over
        // from an earlier test.
        JalmeRiaHelper.tipDialog = null;
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        if (activity != null) {
            activity.finish();
        }
    }

    private JalmeRiaActivity open() {
        activity = Robolectric.buildActivity(JalmeRiaActivity.class).setup().get();
        return activity;
    }

    /** Waits up to 15 s, running what other threads post to the UI thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 150 rounds of 100 ms give the 15 s limit, and the loop exits early once done is true;
        // the assert then fails the test if the condition never held.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean dialogShown() {
        return JalmeRiaHelper.tipDialog != null && JalmeRiaHelper.tipDialog.isShowing();
    }

    private String printed() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void putOnTop(String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity.getPackageName(), className);
        // Makes ActivityManager report exactly one running task whose top activity is className,
        // which is what isActivityOnTop reads.
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    private static File screenshot() {
        // The channel is the second underscore-separated field of the publisher line, e.g.
        // "asdk_1001_xx" gives "1001" and the file flyfish_asdk/1001_xinji_gzh.png.
        String channel = FilesTool.getPublisherStringContent().split("_")[1];
        return new File(Environment.getExternalStorageDirectory(), "flyfish_asdk/" + channel + "_xinji_gzh.png");
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void opensPanelWithItsViews() {
        open();
        for (String id : new String[] { "lay_ball_wxpubaddress", "back2", "close", "tv_tips2_" }) {
            assertNotNull(id, activity.findViewById(JalmeRiaHelper.getViewId(id)));
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePanelIs240By320Dp() throws Exception {
        // The field is private, so reflection is needed to write it.
        java.lang.reflect.Field orientation = JalmeRiaHelper.class.getDeclaredField("screenOrientation");
        orientation.setAccessible(true);
        orientation.setInt(null, 0); // measured once per JVM: measure again in landscape
        open();
        ViewGroup.LayoutParams params = activity.findViewById(JalmeRiaHelper.getViewId("lay_ball_wxpubaddress")).getLayoutParams();
        assertEquals(JalmeRiaHelper.dp2px(activity, 240), params.width);
        assertEquals(JalmeRiaHelper.dp2px(activity, 320), params.height);
    }

    @Test
    public void back2AndCloseFinish() {
        // Each id opens a new activity, because clicking the first one finishes the activity it
        // was opened on.
        for (String id : new String[] { "back2", "close" }) {
            open().findViewById(JalmeRiaHelper.getViewId(id)).performClick();
            assertTrue(id, activity.isFinishing());
        }
    }

    @Test
    public void tapOnAccountCopiesIt() {
        TextView account = open().findViewById(JalmeRiaHelper.getViewId("tv_tips2_"));
        account.performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(account.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedSavesScreenshotOnceAndShowsDialog() throws Exception {
        grantStorage();
        open();
        // A concurrent set, since onDraw may run on whatever thread draws the view; the assert
        // below expects only the main thread.
        Set<Thread> drawnOn = ConcurrentHashMap.newKeySet();
        activity.addContentView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
            }
        }, new ViewGroup.LayoutParams(1, 1));
        waitFor(this::dialogShown);
        assertEquals(Set.of(Looper.getMainLooper().getThread()), drawnOn); // the screenshot draws on the UI thread
        File file = screenshot();
        // A PNG file begins with byte 0x89 followed by the ASCII letters P, N, G, so bytes 1 to 3
        // identify the format.
        assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), 1, 3, StandardCharsets.US_ASCII));
        // Kept to prove that the second open below leaves the file untouched.
        long saved = file.lastModified();

        activity.finish();
        JalmeRiaHelper.tipDialog = null;
        open();
        // Splitting with limit -1 keeps trailing empty parts, so 3 parts means the marker was
        // printed exactly twice, once per open.
        waitFor(() -> printed().split("name---->", -1).length == 3);
        // Runs anything still posted before checking that no second dialog appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(JalmeRiaHelper.tipDialog);
        assertEquals(saved, file.lastModified());
    }

    private void waitForStorageRequest() throws InterruptedException {
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The first requested permission must be external storage write.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deniedRequestsPermissionAndSavesNothing() throws Exception {
        open();
        waitForStorageRequest();
        // With the permission still missing and the activity reported on top, the test expects the
        // denial message and no file.
        putOnTop(JalmeRiaActivity.class.getName());
        waitFor(() -> printed().contains("没有存储权限"));
        assertFalse(screenshot().exists());
    }

    @Test
    public void finishedWhilePermissionAskedStopsPolling() throws Exception {
        open();
        waitForStorageRequest();
        // Another activity on top plus finishing ends the wait with the same denial message.
        putOnTop("other.Activity");
        activity.finish();
        waitFor(() -> printed().contains("没有存储权限"));
    }

    @Test
    public void grantedAfterRequestSaves() throws Exception {
        open();
        waitForStorageRequest();
        // Granting only after the request shows that the grant is picked up later and the file is
        // still written.
        grantStorage();
        putOnTop(JalmeRiaActivity.class.getName());
        waitFor(this::dialogShown);
        assertTrue(screenshot().length() > 0);
    }

    @Test
    public void isActivityOnTopReadsFirstTask() {
        open();
        putOnTop(JalmeRiaActivity.class.getName());
        assertTrue(JalmeRiaActivity.isActivityOnTop(activity));
        putOnTop("other.Activity");
        assertFalse(JalmeRiaActivity.isActivityOnTop(activity));
    }
}

/*
 * Exercises JalmeRiaHelper's static utilities against a freshly set-up JalmeRiaActivity: the
 * follow dialog and its two buttons, dismissal, the overlay permission check, resource id lookups
 * by name, dp conversion, toasts from a worker thread and the countdown handler's label updates.
 * Work the helper posts to the main looper is run with idle() before each assertion.
 */
package jalmeria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JalmeRiaHelperTest {

    private JalmeRiaActivity activity;

    @Before
    public void setUp() {
        // A new activity for each test, finished again in tearDown.
        activity = Robolectric.buildActivity(JalmeRiaActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        activity.finish();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the follow-account dialog and returns its body: the tips text, then the row of buttons. */
    private ViewGroup showDialog() {
        JalmeRiaHelper.showWxPublicDialog(activity, "", "");
        idle();
        // The dialog's android.R.id.content holds the inflated body as its first child.
        ViewGroup content = JalmeRiaHelper.tipDialog.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    /**
     * button indexes the row of buttons, which is the body's second child; idle() then runs the
     * dismissal and anything else the click posts.
     */
    private static void click(ViewGroup body, int button) {
        ((ViewGroup) body.getChildAt(1)).getChildAt(button).performClick();
        idle();
    }

    @Test
    public void dialogShowsTipsAndZanbuDismisses() {
        ViewGroup body = showDialog();
        assertEquals(activity.getString(JalmeRiaHelper.getStringId("weixin_tips3")), ((TextView) body.getChildAt(0)).getText().toString());
        click(body, 0);
        assertFalse(JalmeRiaHelper.tipDialog.isShowing());
    }

    @Test
    public void goOpensWeChatOrToastsWhenMissing() {
        click(showDialog(), 1);
        assertFalse(JalmeRiaHelper.tipDialog.isShowing());
        // The first click must start this exact launcher component.
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        assertEquals(weChat, shadowOf(activity).getNextStartedActivity().getComponent());

        // Robolectric then refuses to start activities whose intent resolves to nothing, and the
        // test expects the helper to answer with the toast below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // WeChat not installed
        click(showDialog(), 1);
        assertFalse(JalmeRiaHelper.tipDialog.isShowing());
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dismissDialogClosesShownDialog() {
        showDialog();
        JalmeRiaHelper.dismissDialog();
        assertFalse(JalmeRiaHelper.tipDialog.isShowing());
    }

    @Test
    public void overlayPermissionByCanDrawOverlaysOrAppOp() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Cases: overlay denied with the app op ignored gives false; the overlay flag alone gives
        // true; the app op set to allowed alone also gives true.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(JalmeRiaHelper.hasOverlayPermission(activity));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(JalmeRiaHelper.hasOverlayPermission(activity));
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(JalmeRiaHelper.hasOverlayPermission(activity));
    }

    @Test
    public void idLookupsFindAppResourcesByName() {
        assertEquals("前往", activity.getString(JalmeRiaHelper.getStringId("hn_go")));
        // 0xFF000000 is opaque black in ARGB.
        assertEquals(0xFF000000, activity.getColor(JalmeRiaHelper.getColorId("black")));
        assertNotEquals(0, JalmeRiaHelper.getDrawableId("hn_ball_wx_get"));
        assertNotEquals(0, JalmeRiaHelper.getLayoutId("hnsdk_ball_wx_view"));
        assertEquals(activity.findViewById(JalmeRiaHelper.getViewId("close")).getId(), JalmeRiaHelper.getViewId("close"));
        // Unknown names yield 0 from every lookup type.
        assertEquals(0, JalmeRiaHelper.getAnimId("absent"));
        assertEquals(0, JalmeRiaHelper.getDimenId("absent"));
        assertEquals(0, JalmeRiaHelper.getViewId("absent"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dp2pxRounds() {
        // hdpi is density 1.5, so 15 dp is 22.5 px, and the expected 23 shows rounding rather than
        // truncation to 22.
        assertEquals(23, JalmeRiaHelper.dp2px(activity, 15));
    }

    @Test
    public void showToastFromAnotherThread() throws Exception {
        // showToast is called off the UI thread; after join, idle() runs what it posted to the
        // main looper.
        Thread thread = new Thread(() -> JalmeRiaHelper.showToast(activity, "后台提示"));
        thread.start();
        thread.join();
        idle();
        assertEquals("后台提示", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownLabel() {
        TextView label = new TextView(activity);
        // Message what 0 with obj {null, seconds, label}: 5 seconds sets the retry text and makes
        // the label unclickable.
        Message.obtain(JalmeRiaHelper.countdownHandler, 0, new Object[] { null, 5, label }).sendToTarget();
        idle();
        assertEquals("5秒后重试", label.getText().toString());
        assertFalse(label.isClickable());
        // At 0 seconds the label returns to its request text and becomes clickable again.
        Message.obtain(JalmeRiaHelper.countdownHandler, 0, new Object[] { null, 0, label }).sendToTarget();
        idle();
        assertEquals("获取验证码", label.getText().toString());
        assertTrue(label.isClickable());
    }
}

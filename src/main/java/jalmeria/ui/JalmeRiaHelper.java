/*
 * Static UI helpers: resource ids looked up by name, dp-to-pixel conversion, clipboard copy,
 * toasts, an overlay-permission check, a cached orientation test and a dialog whose go button
 * launches another app. The resource lookups resolve against the activity that AppActivityManager
 * reports as current. showWxPublicDialog builds its views in code on the UI thread and keeps the
 * dialog in the static tipDialog, which its buttons and dismissDialog close. countdownHandler
 * updates a countdown label on the main looper from messages that carry a count and a TextView.
 */
package jalmeria.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import fly.fish.asdk.MyApplication;

public class JalmeRiaHelper {

    private static JalmeRiaHelper instance = new JalmeRiaHelper();

    /**
     * 屏幕方向，默认无值
     */
    private static int screenOrientation = 0;

    /**
     * Holds the dialog built most recently by showWxPublicDialog. Each call replaces it, and the
     * button listeners read this field when clicked, so they and dismissDialog act only on the
     * newest dialog.
     */
    static AlertDialog tipDialog = null;

    /**
     * Before Android 6.0 the overlay permission is granted at install time, so true comes back
     * without a check. From 6.0 on, the result combines Settings.canDrawOverlays with the app-op
     * mode, and a missing AppOpsManager counts as denied.
     */
    public static boolean hasOverlayPermission(Context context) {
        //android6.0以下直接返回true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        AppOpsManager aom = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);

        if (aom == null) {
            return false;
        }

        // checkOpNoThrow reports the mode for this uid and package instead of throwing; the mode
        // is logged next to the canDrawOverlays result.
        int mode = aom.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
        System.out.println("Settings.canDrawOverlays(context)----------" + Settings.canDrawOverlays(context));
        System.out.println("mode----------" + mode);
        /**
         * mode = 0 表示MODE_ALLOWED
         * mode = 1 表示MODE_IGNORED
         * mode = 3 表示MODE_DEFAULT
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 either signal on its own counts as granted.
            return Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED;
        } else {
            // Below API 26 MODE_ALLOWED or canDrawOverlays returning true counts as granted.
            return Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED || (Settings.canDrawOverlays(context) && mode == AppOpsManager.MODE_DEFAULT);
        }
    }

    /**
     * 复制文本内容到粘贴板
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void copyToClipboard(Context context, String content) {

        // Below API 11 only the text-only ClipboardManager exists. From API 11 on, the content
        // ClipboardManager is used. Both take the text through setText.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
        }
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.0, 240 dp gives
     * 480.5, so 480. At density 1.5, 0.5 dp gives 1.25, so 1.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static void dismissDialog() {
        // Dismisses the dialog that showWxPublicDialog showed last.
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
    }

    /**
     * Each get...Id method resolves a name against the current activity's package. getIdentifier
     * returns 0 for an unknown name, and 0 is also returned when the lookup throws, so callers
     * must treat 0 as not found.
     */
    public static int getAnimId(String name) {
        Activity context = AppActivityManager.getInstance().getCurrentActivity();
        String packageName = context.getPackageName();
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "anim", packageName);
        } catch (Exception e) {
            Log.e("Error", "缺少R.jxsdk-anim." + res);
        }
        return res;
    }

    public static int getColorId(String name) {
        Activity context = AppActivityManager.getInstance().getCurrentActivity();
        String packageName = context.getPackageName();
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "color", packageName);
        } catch (Exception e) {
            Log.e("Error", "缺少R.Color." + res);
            e.printStackTrace();
        }
        return res;
    }

    public static int getDimenId(String name) {
        Activity context = AppActivityManager.getInstance().getCurrentActivity();
        String packageName = context.getPackageName();
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "dimen", packageName);
        } catch (Exception e) {
            Log.e("Error", "缺少R.dimen." + res);
            e.printStackTrace();
        }
        return res;
    }

    public static int getDrawableId(String name) {
        Activity context = AppActivityManager.getInstance().getCurrentActivity();
        String packageName = context.getPackageName();
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "drawable", packageName);
        } catch (Exception e) {
            Log.e("Error", "缺少R.Drawable." + res);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Used by the activity's onCreate and onClick, and by findViewById, to reach views declared in
     * layout files.
     */
    public static int getViewId(String name) {
        Activity context = AppActivityManager.getInstance().getCurrentActivity();
        String packageName = context.getPackageName();
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "id", packageName);
        } catch (Exception e) {
            Log.e("Error", "缺少R.id." + res);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * setContentView with 0 from a missing layout name throws, so the activity depends on this
     * name existing in the app's resources.
     */
    public static int getLayoutId(String name) {
        Activity context = AppActivityManager.getInstance().getCurrentActivity();
        String packageName = context.getPackageName();
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "layout", packageName);
        } catch (Exception e) {
            Log.e("Error", "缺少R.Layout." + res);
            e.printStackTrace();
        }
        return res;
    }

    public static int getStringId(String name) {
        Activity context = AppActivityManager.getInstance().getCurrentActivity();
        String packageName = context.getPackageName();
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "string", packageName);
        } catch (Exception e) {
            Log.e("Error", "缺少R.String." + res);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Starts the launcher activity of the app named by the component in a new task. If that app is
     * not installed, startActivity throws ActivityNotFoundException and a toast is shown instead.
     */
    private static void openWeChat(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cmp = new ComponentName("com.tencent.mm",
                    "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(activity, "检查到您手机没有安装微信，请安装后使用该功能");
        }

    }

    /**
     * 对话框中是否显示横屏布局
     */
    public static boolean isLandscape(Activity activity) {

        // Measured once from the default display: wider than tall stores 1, otherwise 2, and 0
        // means not measured yet. Later calls reuse the stored value, so a rotation after the
        // first call is not picked up.
        if (screenOrientation == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenOrientation = dm.widthPixels > dm.heightPixels ? 1 : 2;
        }
        return screenOrientation == 1;
    }

    private static int retryCount = 0;

    /**
     * 公众号提示框，可跳转到微信
     */
    public static void showWxPublicDialog(final Activity activity, final String token, final String account) {
        // A null activity returns without showing anything.
        if (activity == null)
            return;
        // Callers may be on a background thread, so the views are built on the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The panel is vertical: the tip text sits above a row of two buttons, "later" and
                // "go", and all sizes go through dp2px.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LinearLayout main_lay = new LinearLayout(activity);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                main_lay.setLayoutParams(lp);
                main_lay.setOrientation(LinearLayout.VERTICAL);
                main_lay.setBackgroundResource(getDrawableId("hn_ball_loaded_bg"));

                // 提示消息
                TextView tv_tips = new TextView(activity);
                LinearLayout.LayoutParams tips_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                tips_lp.setMargins(dp2px(activity, 20), dp2px(activity, 20), dp2px(activity, 20), dp2px(activity, 30));// 设置布局参数
                tv_tips.setLayoutParams(tips_lp);
                // Adds half a dp between lines; the multiplier stays 1.
                tv_tips.setLineSpacing(dp2px(activity, 0.5f), 1);
                tv_tips.setText(getStringId("weixin_tips3"));
                // getColor receives the id from getColorId; a missing color name gives 0, and
                // Resources throws for that id.
                tv_tips.setTextColor(activity.getResources().getColor(getColorId("white")));// 设置文字内容颜色
                //按钮
                LinearLayout ll_btns = new LinearLayout(activity);
                LayoutParams btn_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                btn_lp.setMargins(dp2px(activity, 20), 0, dp2px(activity, 20), dp2px(activity, 15));
                ll_btns.setLayoutParams(btn_lp);

                //稍后找
                LayoutParams laterLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
                laterLP.setMargins(0, 0, dp2px(activity, 8), 0);
                TextView dialog_btn_later = new TextView(activity);
                dialog_btn_later.setLayoutParams(laterLP);
                dialog_btn_later.setGravity(Gravity.CENTER);
                dialog_btn_later.setText(getStringId("hn_zanbu"));
                dialog_btn_later.setTextColor(activity.getResources().getColor(getColorId("black")));
                dialog_btn_later.setBackgroundResource(getDrawableId("hn_ball_wx_noget"));
                dialog_btn_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipDialog.dismiss();
                    }
                });

                // Weight 1 on both buttons splits the row evenly, and the two 8 dp inner margins
                // leave a 16 dp gap between them.
                LayoutParams goLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
                goLP.setMargins(dp2px(activity, 8), 0, 0, 0);
                TextView dialog_btn_go = new TextView(activity);
                dialog_btn_go.setLayoutParams(goLP);
                dialog_btn_go.setGravity(Gravity.CENTER);
                dialog_btn_go.setText(getStringId("hn_go"));
                dialog_btn_go.setTextColor(activity.getResources().getColor(getColorId("white")));
                dialog_btn_go.setBackgroundResource(getDrawableId("hn_ball_wx_get"));
                dialog_btn_go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The go button closes the dialog before launching the other app.
                        tipDialog.dismiss();
                        openWeChat(activity);
                    }
                });

                ll_btns.addView(dialog_btn_later);
                ll_btns.addView(dialog_btn_go);
                main_lay.addView(tv_tips);
                main_lay.addView(ll_btns);
                // show must run before setContentView. AlertDialog installs its own layout when it
                // is first shown, and that layout would replace a view set earlier.
                tipDialog = builder.create();
                tipDialog.show();
                tipDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
                tipDialog.getWindow().setContentView(main_lay);// 在这里显示自定义对话框
            }
        });
    }

    /**
     * toast提示
     */
    public static void showToast(final Activity activity, final String content) {
        // Posted to the UI thread so callers on background threads can use it. The toast uses the
        // application context from MyApplication rather than the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.context, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the main looper, so messages may come from any thread. A what of 0 expects obj to be
     * an Object[] with the seconds left as an Integer at index 1 and the label TextView at index
     * 2; index 0 is not read.
     */
    static Handler countdownHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Object[] objects = (Object[]) msg.obj;
                TextView tv_count = (TextView) objects[2];
                int count = (Integer) objects[1];
                // While the count is above 0, the label cannot be clicked and shows the seconds
                // left. At 0 or below it becomes clickable again and shows its original text.
                if (count > 0) {
                    tv_count.setClickable(false);
                    tv_count.setText(count + "秒后重试");
                } else {//倒计时结束后才会更新ui
                    tv_count.setClickable(true);
                    tv_count.setText("获取验证码");
                }
            }
        }
    };
}

/*
 * Shows a fixed layout in an activity with no title bar. One second after creation it saves a
 * screenshot of its window to external storage and the media store, then opens the prompt dialog
 * from JalmeRiaHelper. The Timer thread checks the storage write permission; if a prompt is
 * needed, a polling thread waits until this activity is back on top, and saveIfPermitted then
 * rechecks the grant and hands the capture to the UI thread. When the screenshot file for the
 * channel already exists, nothing is written and no dialog appears. Clicks either close the
 * activity or copy a tip text to the clipboard.
 */
package jalmeria.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fly.fish.tools.FilesTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class JalmeRiaActivity extends Activity implements View.OnClickListener
{

	private LinearLayout addressLayout;

	/**
	 * Checks the grant first. When it is missing, request code 1 opens the system prompt, which
	 * returns at once, so the outcome is read by polling in a separate thread.
	 */
	private void requestStoragePermission(final Activity activity)
	{
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					1);
			//轮询直到本页面回到栈顶
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Polls every 700 ms until the permission prompt has closed and this activity
					// is on top again, or until it is finishing, then rechecks the result.
					// Interruption only logs, and the loop keeps going.
					while (true)
					{
						try
						{
							Thread.sleep(700);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						// isFinishing also ends the wait, so the thread stops if the user leaves
						// the activity while the prompt is open.
						if (activity.isFinishing() || isActivityOnTop(activity))
						{
							break;
						}
					}
					saveIfPermitted(activity);
				}
			}).start();
		}
		else
		{
			saveIfPermitted(activity);
		}
	}

	/**
	 * Called from the Timer thread or the polling thread. Reading the drawing cache touches views,
	 * so the capture is posted to the UI thread.
	 */
	private void saveIfPermitted(final Activity activity){
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			System.out.println("没有存储权限");
		}else{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					saveScreenshot(activity);
				}
			});
		}
	}

	/**
	 * Returns without a dialog if the activity is finishing or the file for this channel already
	 * exists, so the image is saved once per channel.
	 */
	private void saveScreenshot(Activity activity)
	{
		if (activity.isFinishing())
		{
			return;
		}

		View view = activity.getWindow().getDecorView();

		// Enabling the drawing cache makes getDrawingCache render the whole decor view, that is
		// the full window, into a bitmap.
		view.setDrawingCacheEnabled(true);
		Bitmap bm = view.getDrawingCache();

		File storageDir = Environment.getExternalStorageDirectory();
		String publisherString = FilesTool.getPublisherStringContent();
        // The channel id is the second underscore-separated field of the publisher string. For
        // example, "a_12_b" gives "12", and the file becomes flyfish_asdk/12_xinji_gzh.png under
        // external storage.
        String channelId = publisherString.split("_")[1];
        String name = storageDir.getAbsolutePath() + File.separator + "flyfish_asdk" + File.separator + channelId +"_xinji_gzh" + ".png";
        System.out.println("name---->"+name);
		File file = new File(name);
		if (file.exists())
		{
			return;
		}
		
		FileOutputStream foStream = null;
		try
		{
			// mkdirs creates the flyfish_asdk folder on first use, because FileOutputStream cannot
			// create missing parent folders.
			file.getParentFile().mkdirs();
			foStream = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 80, foStream);
		}
		catch (FileNotFoundException e)
		{
			// A failure to open or write the file returns here, before the gallery insert and the
			// dialog.
			e.printStackTrace();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
        finally
		{
			try
			{
				foStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		

		// 插入系统图库
		 try
		 {
		 // insertImage copies the saved file into the media store and uses the full path as its
		 // title. A failure here is only logged, and the dialog still appears.
		 MediaStore.Images.Media.insertImage(activity.getContentResolver(),
		 file.getAbsolutePath(), name, "hailang_gzh");
		 }
		 catch (FileNotFoundException e)
		 {
			 e.printStackTrace();
		 }
		JalmeRiaHelper.showWxPublicDialog(JalmeRiaActivity.this, "", "");
	}

	/**
	 * getRunningTasks(1) gives the most recent task. Its top activity's class name is compared
	 * with this class, so the result is false while the system permission prompt is in front.
	 */
	public static boolean isActivityOnTop(Activity activity){
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskinfo = am.getRunningTasks(1);
		ComponentName topActivity = taskinfo.get(0).topActivity;
		String className = activity.getClass().getName();
		return topActivity.getClassName().contains(className);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// View ids are resolved by name from the resource table on each click rather than through
		// generated constants.
		if (id==JalmeRiaHelper.getViewId("back2") || id==JalmeRiaHelper.getViewId("close"))
		{
			finish();
		}else if (id==JalmeRiaHelper.getViewId("tv_tips2_")) {
            TextView tv = (TextView)v;
            JalmeRiaHelper.copyToClipboard(this, tv.getText().toString());
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; called later, the platform
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(JalmeRiaHelper.getLayoutId("hnsdk_ball_wx_view"));

		addressLayout = findViewById(JalmeRiaHelper.getViewId("lay_ball_wxpubaddress"));
		// In landscape the address panel is fixed to 240 by 320 dp, converted to pixels with
		// dp2px.
		if (JalmeRiaHelper.isLandscape(JalmeRiaActivity.this)) {
			ViewGroup.LayoutParams layoutParams = addressLayout.getLayoutParams();
			layoutParams.width = JalmeRiaHelper.dp2px(this, 240.0f);
			layoutParams.height = JalmeRiaHelper.dp2px(this, 320);
			addressLayout.setLayoutParams(layoutParams);
		}

		// Touching outside the window finishes the activity, much like the back and close buttons.
		setFinishOnTouchOutside(true);

		// The request runs 1 s after creation on a Timer thread. The permission check runs off
		// the UI thread; the screenshot is taken on it.
		new Timer().schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				requestStoragePermission(JalmeRiaActivity.this);
			}
		}, 1000);
	}




}

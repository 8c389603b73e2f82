/*
 * Lets the user toggle player feature switches, clear the thumbnail cache and install a custom
 * ffmpeg codec from a zip file. Six feature toggles flip a field, commit it to shared preferences
 * and re-sync their radio button. The codec toggle works differently: turning it on opens a
 * file-browser dialog, and picking a zip starts a zipFileExtractor task. That task checks that the
 * archive holds exactly the seven expected libraries, unpacks them into the app's files directory,
 * and only then persists CC_PREF as true. Cancelling or dismissing the dialog restores CC_PREF's
 * saved value.
 */
package nordavel.canny.mp;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import nordavel.canny.utils.BrowserWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CannySettingsActivity extends AppCompatActivity
{
	Toolbar mToolView;
	/**
	 * In-memory copies of the preferences loaded in onCreate, each kept in step with its radio
	 * button and its stored key.
	 */
	boolean eqEnabled = false, vbEnabled = false, hsEnabled = false,
	        bpEnabled = false, stEnabled = false, estEnabled = false,
            ccEnabled;

	RadioButton eqPref, vbPref, hsPref, bpPref, stPref, estPref, ccPref;

	Button clearCacheBtn, browseCodecBtn;

	SharedPreferences sp;
	SharedPreferences.Editor spedit;

	Context context;

	BrowserWindow browserBuilder;
	Dialog browser;
	Button browserCancel;
	LinearLayout browserBody;

	/**
	 * Parallel arrays passed to BrowserWindow, pairing each listed extension with the icon at the
	 * same index.
	 */
	String exts[] = {"zip", "ZIP"};
	int icons[] = {R.drawable.ic_file_black_24dp, R.drawable.ic_file_black_24dp};

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.activity_settings_material);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		mToolView = (Toolbar) findViewById(R.id.settings_toolbar);
		setSupportActionBar(mToolView);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);

		browser = new Dialog(context);

		browserBuilder = new BrowserWindow(context);
		browserBuilder.setOnFileClickListener(
				browserBuilder.new OnFileClickListener()
				{
					@Override
					public void OnFileClick(String fullPath, String name)
					{
						// Unpacks into the "ffmpeg_codec" folder under the app's private files
						// directory; the stored flag is decided by onPostExecute once the
						// background work ends.
						zipWorker zw = new zipWorker(fullPath,
								CannyApp.getInstance().getFilesDir().getAbsolutePath() + "/ffmpeg_codec");
						(new zipFileExtractor()).execute(zw);

						// Dismissing runs the dismiss listener, which restores the saved CC_PREF
						// until the extraction result is written.
						if(browser.isShowing())
							browser.dismiss();
					}
				});

		browser.requestWindowFeature(Window.FEATURE_NO_TITLE);
		browser.setContentView(R.layout.browser_window);

		browser.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		browserCancel = (Button)browser.findViewById(R.id.bwcancel);
		browserBody = (LinearLayout)browser.findViewById(R.id.bwbody);

		// However the browser closes, ccEnabled and its button go back to the saved value until an
		// extraction succeeds.
		browser.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ccEnabled = sp.getBoolean("CC_PREF", false);
				ccPref.setChecked(ccEnabled);
			}
		});

		browserCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(browser.isShowing())
					browser.cancel();

				// Clicking ccPref flips ccEnabled to true before opening the browser but does not
				// persist it, so cancelling must reset it to the saved value.
				ccEnabled = sp.getBoolean("CC_PREF", false);

				spedit.putBoolean("CC_PREF", ccEnabled);
				spedit.commit();

				ccPref.setChecked(ccEnabled);
			}
		});

		// The dismiss and cancel listeners read sp only when they run, so assigning it after
		// registering them is enough.
		sp = CannyApp.getInstance().getSharedData();

		// The six feature switches default to on when never saved; the custom codec defaults to
		// off, since it needs an extracted codec.
		eqEnabled = sp.getBoolean("EQ_PREF", true);
		vbEnabled = sp.getBoolean("VB_PREF", true);
		hsEnabled = sp.getBoolean("HS_PREF", true);
		bpEnabled = sp.getBoolean("BP_PREF", true);
		stEnabled = sp.getBoolean("ST_PREF", true);
		estEnabled = sp.getBoolean("EST_PREF", true);
		ccEnabled = sp.getBoolean("CC_PREF", false);

		// One editor is shared by every listener; each change is written with commit, so it is
		// stored before the click handler returns.
		spedit = sp.edit();

		eqPref = (RadioButton)findViewById(R.id.enbeqpref);
		vbPref = (RadioButton)findViewById(R.id.enbvbpref);
		hsPref = (RadioButton)findViewById(R.id.enbhdpref);
		bpPref = (RadioButton)findViewById(R.id.bgpplaypref);
		stPref = (RadioButton)findViewById(R.id.stplaypref);
		estPref = (RadioButton)findViewById(R.id.estplaypref);
		ccPref = (RadioButton)findViewById(R.id.cdcpref);

		clearCacheBtn = (Button)findViewById(R.id.ctcbtn);
		browseCodecBtn = (Button)findViewById(R.id.bccbtn);

		// Each toggle calls setChecked after flipping its field, because clicking a RadioButton
		// can only check it and would never show it unchecked.
		eqPref.setChecked(eqEnabled);
		eqPref.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				eqEnabled = !eqEnabled;
				spedit.putBoolean("EQ_PREF", eqEnabled);
				spedit.commit();
				eqPref.setChecked(eqEnabled);
			}
		});

		vbPref.setChecked(vbEnabled);
		vbPref.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				vbEnabled = !vbEnabled;
				spedit.putBoolean("VB_PREF", vbEnabled);
				spedit.commit();
				vbPref.setChecked(vbEnabled);
			}
		});

		hsPref.setChecked(hsEnabled);
		hsPref.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				hsEnabled = !hsEnabled;
				spedit.putBoolean("HS_PREF", hsEnabled);
				spedit.commit();
				hsPref.setChecked(hsEnabled);
			}
		});

		bpPref.setChecked(bpEnabled);
		bpPref.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				bpEnabled = !bpEnabled;
				spedit.putBoolean("BP_PREF", bpEnabled);
				spedit.commit();
				bpPref.setChecked(bpEnabled);
			}
		});

		stPref.setChecked(stEnabled);
		stPref.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				stEnabled = !stEnabled;
				spedit.putBoolean("ST_PREF", stEnabled);
				spedit.commit();
				stPref.setChecked(stEnabled);
			}
		});

		estPref.setChecked(estEnabled);
		estPref.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				estEnabled = !estEnabled;
				spedit.putBoolean("EST_PREF", estEnabled);
				spedit.commit();
				estPref.setChecked(estEnabled);
			}
        });

		ccPref.setChecked(ccEnabled);
		ccPref.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Turning the codec on is not persisted here; it opens the browser, and CC_PREF
				// becomes true only after a successful extraction. Turning it off is stored at
				// once.
				ccEnabled = !ccEnabled;

				if(ccEnabled)
					browseCodecBtn.callOnClick();
				else {
					spedit.putBoolean("CC_PREF", ccEnabled);
					spedit.commit();
					ccPref.setChecked(ccEnabled);
				}
			}
		});

		clearCacheBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				CannyApp.clearCache();
				Toast.makeText(context, "Thumbnail cache cleared.", Toast.LENGTH_SHORT).show();
			}
		});

		browseCodecBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is shown first, then filled with a listing rooted at "/" that offers
				// only .zip/.ZIP files.
				browser.show();
				browserBuilder.PopulateViewWithBrowser(browserBody, "/", exts, icons);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Closing the dialog on pause also triggers the dismiss listener, so an unfinished codec
		// selection falls back to the saved CC_PREF value.
		if(browser.isShowing())
			browser.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Validates and unpacks a codec zip off the UI thread; a null result means failure and 0 means
	 * success.
	 */
	public class zipFileExtractor extends AsyncTask<zipWorker, Void, Integer>
	{
		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);

			// Both outcomes persist CC_PREF, so a failed extraction also turns the codec option
			// off.
			if(res != null) {
				Toast.makeText(context, "Custom codec added successfully.",
					Toast.LENGTH_SHORT).show();
				ccEnabled = true;
				spedit.putBoolean("CC_PREF", ccEnabled);
				spedit.commit();
				ccPref.setChecked(ccEnabled);
			} else {
				ccEnabled = false;
				spedit.putBoolean("CC_PREF", ccEnabled);
				spedit.commit();
				ccPref.setChecked(ccEnabled);
				Toast.makeText(context, "Couldn't load valid ffmpeg codec.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(zipWorker... params)
		{
			Integer res = null;
			// One flag per required library, plus isothers for any unexpected entry.
			boolean isfilter = false, isformat = false, iscodec = false, isscale = false, isresample = false, isdevice = false, isutil = false, isothers = false;

			ZipInputStream zis = null;

			zipWorker fzip = params[0];
			File fsrc = new File(fzip.src);
			File fdest = new File(fzip.dest);

			try {
				zis = new ZipInputStream(new FileInputStream(fsrc));
				ZipEntry ze;

				// This first pass only reads entry names. For example, a zip with the seven
				// libraries plus "readme.txt" sets isothers and is rejected. A zip that lacks
				// libswscale.so leaves isscale false and is also rejected.
				while((ze = zis.getNextEntry()) != null)
				{
					String fname = ze.getName();
					if(fname.equals("libavcodec.so"))
						iscodec = true;
					else if(fname.equals("libavdevice.so"))
						isdevice = true;
					else if(fname.equals("libavfilter.so"))
						isfilter = true;
					else if(fname.equals("libavutil.so"))
						isutil = true;
					else if(fname.equals("libswresample.so"))
						isresample = true;
					else if(fname.equals("libswscale.so"))
						isscale = true;
					else if(fname.equals("libavformat.so"))
						isformat = true;
					else
						isothers = true;
				}
				// Setting zis to null stops the finally block from closing the stream a second
				// time.
				zis.close();
				zis = null;

				// Requires all seven libraries and no other entries. Otherwise the IOException
				// thrown below shares the catch path, leaving res null.
				if((isfilter && isformat && iscodec && isscale && isresample && isdevice && isutil) && !isothers) {
					// unzip reopens the archive for a second pass that writes the files.
					unzip(fsrc, fdest);
					res = 0;
				} else
					throw new IOException();

			} catch(IOException ex) {
				ex.printStackTrace();
			} finally {
				if(zis != null) {
					try {
						zis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return res;
		}

		public void unzip(File zipFile, File targetDirectory) throws IOException
		{
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry ze;
				byte[] buffer = new byte[8192];
				while ((ze = zis.getNextEntry()) != null) {
					// Validation admits only bare library names and no directory entries, so every
					// file lands directly in targetDirectory.
					File file = new File(targetDirectory, ze.getName());
					File dir = ze.isDirectory() ? file : file.getParentFile();
					// A failure to create the directory raises an IOException, which
					// doInBackground catches, so the task result stays null.
					if (!dir.isDirectory() && !dir.mkdirs())
						throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
					if (ze.isDirectory())
						continue;
					FileOutputStream fout = new FileOutputStream(file);
					try {
						int count;
						// read returns -1 at the end of the current entry, not the end of the
						// archive, so each loop copies one file.
						while ((count = zis.read(buffer)) != -1)
							fout.write(buffer, 0, count);
					} finally {
						fout.close();
					}
				}
			} finally {
				zis.close();
			}
		}
	}

	/**
	 * Carries the archive path and destination directory from the click handler into the
	 * AsyncTask.
	 */
	public class zipWorker
	{
		String src, dest;

		public zipWorker(String s, String d)
		{
			src = s;
			dest = d;
		}
	}

}

/*
 * Sets up the chart screen. onCreate checks the app's signing certificate and reads the purchase
 * and trial state from two preference files. It then picks the phone or TV-box layout and wires
 * the menu controls to populateSubMenu, setupMenu, dispatchCommand and the size buttons. Work that
 * needs the canvas size is deferred to a Runnable posted on the canvas container. That Runnable
 * builds the per-size fit tables, groups size rows into pages, restores the chart type, unit and
 * current row, and calls refreshTestView. State lives mostly in public fields, which the listener
 * classes reach through the activity instance passed to them.
 */
package com.belvotro.OptoCharts;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvotro.OptoCharts.help.BackService;
import com.belvotro.OptoCharts.tools.CustomOptotypesEditor;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import base.BaseActivity;
import chartdata.ChartResources;
import listeners.InfoListener;
import listeners.ScreensaverListener;
import listeners.SleepListener;
import listeners.SliderListener;
import listeners.SoundToggleListener;
import listeners.TvScreensaverListener;
import listeners.TvSleepListener;
import listeners.TvSoundToggleListener;
import model.ChartModel;
import model.ChartSession;
import views.CpdChartView;

public class ChartActivity extends BaseActivity implements ChartModel.ChartCallback, BackService.ServiceListener, ServiceConnection
{
	public static final int MENU_CLICK_TAG = 0;
	public float customOffsetYRatio;
	public String customOptotypes;
	public LocationPermissionClickListener remoteClickListener;
	public ImageView selectionTarget;
	public int unitSizeIndex;
	public int firstRowWithMaxColumns;
	public int firstRowWithMaxRows;
	public ToneGenerator toneGenerator;
	public CountDownTimer idleTimer;
	public SharedPreferences prefs;
	public Bundle savedState;
	public ChartModel chartAdapter;
	public PowerManager.WakeLock wakeLock;
	public FrameLayout canvasContainer;
	public FrameLayout fragCon;
	public float oknSpeed;
	public int oknLength;
	/**
	 * Per size row, indexed like rowHeightScale: how many optotypes fit side by side on the
	 * canvas, at most 10. Filled by the posted layout Runnable.
	 */
	public int[] columnCounts;
	/**
	 * Per size row: how many consecutive size rows, starting with this one, fit stacked on the
	 * canvas. A value of 0 means the row itself does not fit and is skipped when choosing
	 * currentRow.
	 */
	public int[] rowsThatFit;
	public int[] cellWidths;
	public int[] cellHeights;
	/**
	 * Height of the following size row, which is used for the spacing below this row. The last row
	 * uses its own height.
	 */
	public int[] nextCellHeights;
	/**
	 * Per size row: how many lines of that size fit one below the other, at most 10.
	 */
	public int[] lineCounts;
	/**
	 * One ToastHelper.ChartGroup per size row, giving the start index and size of the page that
	 * row is shown in. Built only when "alwaysfull" is set and the last row fits; otherwise it
	 * stays null.
	 */
	public ArrayList rowGroups;
	/**
	 * Remote key codes parsed from the "remotebuttons" preference, always 46 entries when present.
	 * It is null when nothing was saved.
	 */
	public ArrayList<Integer> remoteButtonCodes;
	/**
	 * Rows are size rows and there are 11 columns. Every entry holds the row's lineCount capped at
	 * 11.
	 */
	public int[][] maxLinesTable;
	public float customSizeRatio;
	public float customOffsetXRatio;
	public int clickedIndex = 0;
	public int purchaseStatus = 0;
	public int idleMinutes = 0;
	public boolean keyLocked = false;
	public int pressCount = 0;
	public int lastKeyCode = -1;
	public int imageProcessor = 0;
	public int scrollOffset = 0;
	public boolean canNavigate = true;
	public boolean powerSaverMode = false;
	public float accumulatedX = 0.0F;
	public float accumulatedY = 0.0F;
	public float widthScale = 0.0F;
	public float heightScale = 0.0F;
	public String[] optotypeLabels = new String[0];
	/**
	 * Divisor per size row: a cell is accumulatedX or accumulatedY divided by this value, so a
	 * larger entry gives a smaller optotype. A 0 entry marks a row with no size. It is replaced by
	 * a step table when newlineCondition is 1, 2 or 3.
	 */
	public float[] rowHeightScale = ChartResources.ROW_SIZES;
	public String[] labelsUnit53 = ChartResources.LABELS_53;
	public String[] labelsUnit52 = ChartResources.LABELS_52;
	public String[] labelsUnit51 = ChartResources.LABELS_51;
	public String[] labelsUnit54 = ChartResources.LABELS_54;
	/**
	 * Set from the "alwaysfull" preference in the layout Runnable and cleared there when no page
	 * grouping could be built. While true, styles 31 and 33 snap currentRow to the start of its
	 * page.
	 */
	public boolean animationRunning = true;
	public int[] fillingCharacters = new int[0];
	public final ArrayList<TextView> text = new ArrayList<>();
	public final ArrayList<Button> buttons = new ArrayList<>();
	public final ArrayList<LinearLayout> menuLayouts = new ArrayList<>();
	public final ArrayList<ImageView> icons = new ArrayList<>();
	public final ArrayList<TextView> extraTextViews = new ArrayList<>();
	/**
	 * Index into rowHeightScale and the per-row tables for the size now shown.
	 */
	public int currentRow = 0;
	public int rowOffset = 0;
	public int columnOffset = 0;
	/**
	 * Chart code. 12 is forced while the app is neither active nor in duochrome mode, 19 loads
	 * custom optotypes, and 24 is the one whose tap advances media on the TV box.
	 */
	public int chartType = 0;
	public int styleMode = 0;
	/**
	 * Unit code 51 to 56, selecting which label array becomes optotypeLabels.
	 */
	public int colorMode = 0;
	public int lastColorMode = 51;
	public int regionalIndex = 0;
	public int[] chartDrawables = {R.drawable.chart_e};
	public int fillMode = 41;
	public boolean alternateLight = false;
	public int maxColumns = 6;
	public int maxRows = 3;
	public boolean finishedLoading = false;
	public boolean weirdgreen = false;
	public boolean mediaReady = false;
	public boolean CustomOptotypeS = false;
	public boolean mainMenuVisible = true;
	public boolean subMenuVisible = false;
	public boolean autoPlay = false;
	public boolean sleepBlocked = false;
	public boolean isMirrored = false;
	public boolean isCastMode = false;
	public boolean isPro = false;
	public boolean duochromeMode = false;
	public boolean alternateMode = false;
	public boolean slideshowMode = false;
	public boolean alwaysFullDefault = false;
	public boolean whiteBackgroundSlider = false;
	public int oknSpeedLevel = 0;
	public int mediaCount = 0;
	/**
	 * Value of the "defaultstep" preference. The values 1, 2 and 3 swap in the step size and label
	 * tables, and 2 and 3 also cap currentRow at 7 and 8.
	 */
	public int newlineCondition = 0;
	public int customChartIndex = 1;
	public int textSize = 24;
	public boolean active = false;
	public boolean isAttached = false;
	public boolean isCustomBuild = false;
	public ChartSession activeSession = null;
	public CpdChartView chartView = null;
	/**
	 * Gap between optotypes in cell widths or heights, rounded from the "defaultspacing" float.
	 * With 1, each optotype is followed by one empty cell.
	 */
	public int dimensionOffset = 1;
	public int focusViewId = 0;
	public int lastFocusedMenuId = 0;
	public int lastFocusedSubmenuId = 0;
	/**
	 * Trial length in milliseconds. It is replaced by the "freeminutes" or "trialminutes"
	 * preference times 60000 on a fresh start below status 5.
	 */
	public int trialMillis = 60000;
	public boolean screenshotPending = false;
	public Bitmap screenshot = null;
	public boolean keyHeld = false;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept in a field because the posted Runnable reads it after onCreate has returned.
		savedState = savedInstanceState;
		isCustomBuild = getResources().getBoolean(R.bool.iscustom);
		isAttached = getResources().getBoolean(R.bool.isBox);
		// Only custom builds do this analytics tagging and start BackService.
		if (isCustomBuild)
		{
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			firebaseAnalytics.b("Custom", "VIP");
			firebaseAnalytics.b("Agent", getResources().getString(R.string.agent));
			Intent mainServiceIntent = new Intent(this, BackService.class);
			startService(mainServiceIntent);
		}
		// Tones play on the DTMF stream at 90 of ToneGenerator's 0–100 scale. The next line makes
		// the hardware volume keys adjust that same stream.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 90);
		setVolumeControlStream(AudioManager.STREAM_DTMF);

		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		b9.g_2.a().d(android_id);

		SharedPreferences tmp = getSharedPreferences(
				"savedsettings",
				0);
		SharedPreferences.Editor editor = tmp.edit();
		boolean valid = false;
		String a = "";
		// The app only runs when it is signed with one of the known certificates
		try
		{
			// Each signing certificate is hashed with SHA-1 and Base64-encoded with DEFAULT flags,
			// which end the output with a line break. Because of that break an exact equals cannot
			// match, and the contains checks are what compare against the known values.
			Signature[] signatures = getPackageManager().getPackageInfo(
					getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			for (Signature signature : signatures)
			{
				signature.toByteArray();

				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String sha = Base64.encodeToString(md.digest(),
						Base64.DEFAULT);
				// Appends every hash seen to "codes", after whatever earlier launches stored
				// there.
				editor.putString(
						"codes",
						tmp.getString(
								"codes",
								"")
								+ sha
								+ "\n");
				editor.apply();
				// Collects the hashes into a comma-separated list for the log message sent when
				// the check fails.
				a += sha
						+ ", ";
				if (
						"j94xc2TUWNmAimBJifCBPlo/Qw8=".equals(sha) || sha.contains("j94xc2TUWNmAimBJifCBPlo/Qw8=") || "j94xc2TUWNmAimBJifCBPlo/Qw8=".contains(sha) ||
								"ViLOyVSqePFHfqvpLXMO4/TPEnU=".equals(sha) || sha.contains("ViLOyVSqePFHfqvpLXMO4/TPEnU=") || "ViLOyVSqePFHfqvpLXMO4/TPEnU=".contains(sha) ||
								"vI4mBa8Cm1HrHwhyPSjeMRd8wtY=".equals(sha) || sha.contains("vI4mBa8Cm1HrHwhyPSjeMRd8wtY=") || "vI4mBa8Cm1HrHwhyPSjeMRd8wtY=".contains(sha))
				{
					// The first matching certificate sets valid and stops the loop; the remaining
					// certificates are not hashed.
					b9.g_2.a().b("ChartVALID");
					valid = true;
					break;
				}
			}
		} catch (Exception e)
		{
			b9.g_2.a().b(e.toString());
			b9.g_2.a().b("ChartINVALID: " + a);
			int b = 1920 / 0;
			valid = false;
		}
		// When no certificate matched, the hashes are logged and startup ends with an exception.
		// Everything after this point runs only for a recognised signature.
		if (!valid)
		{
			b9.g_2.a().b("ChartINVALID: " + a);
			int b = 1920 / 0;
		}
		if (!valid) throw new RuntimeException("Force Crash");
		// Purchase data lives in "purchasestatus". The settings file "savedsettings" is the same
		// one opened as tmp above.
		SharedPreferences purchasePreferences = getSharedPreferences("purchasestatus", 0);
		prefs = getSharedPreferences("savedsettings", 0);
		isMirrored = prefs.getBoolean("mirrored", false);
		isCastMode = prefs.getBoolean("casted", false);

		// Generated only while the stored value is still 0, so it is created once per install.
		// nextInt(9000) + 1000 always gives a four-digit code from 1000 to 9999, and commit writes
		// it synchronously.
		if (prefs.getInt("crashcode", 0) == 0)
		{
			editor = prefs.edit();

			Random random = new Random();
			editor.putString("agent", this.getResources().getString(R.string.agent));
			editor.putInt("crashcode", random.nextInt(9000) + 1000);
			editor.commit();
		}

		// The activity is passed both as the context and as the ChartCallback that receives the
		// model's results.
		chartAdapter = new ChartModel(ChartActivity.this, ChartActivity.this);

		// Sleep timer
		idleMinutes = prefs.getInt("sleeptime", 0);

		// A sleep time of 0 minutes means no idle timer. Otherwise, for example, 5 minutes gives a
		// single 300000 ms countdown whose tick interval equals its length, so only onFinish does
		// any work.
		if (idleMinutes > 0)
		{
			long initialTime = idleMinutes * 60000;
			idleTimer = new CountDownTimer(initialTime, initialTime) {
				@Override
				public void onTick(long l)
				{

				}

				@Override
				public void onFinish()
				{
					// When the countdown ends while neither autoPlay nor sleepBlocked is set,
					// command 66 is sent if a custom screensaver image exists in the app's files
					// directory, and 65 otherwise.
					if (!autoPlay && !sleepBlocked)
					{
						try
						{
							if (new File(getFilesDir(), "customscreensaver.png").exists())
							{
								dispatchCommand(66, false);
							} else
							{
								dispatchCommand(65, false);
							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}.start();
		}
		imageProcessor = prefs.getInt("imageprocessor", 0);

		// Purchase status
		isPro = purchasePreferences.getBoolean("pro", false);

		purchaseStatus = purchasePreferences.getInt(
				"status",
				0);
		// Status values below 5 go through the time-limited trial logic. Status 5 and above go
		// through device activation instead.
		if (purchaseStatus < 5)
		{
			boolean temp = purchasePreferences.getBoolean("free", false);
			// Only a fresh start re-evaluates the trial. A recreated activity takes its active
			// flag from the saved "isactive" value.
			if (savedInstanceState == null)
			{
				if (temp)
				{
					// The "free" flag picks which minute count applies; for example, freeminutes
					// of 3 gives 180000 ms.
					trialMillis = prefs.getInt("freeminutes", 1) * 60000;
				} else
				{
					trialMillis = prefs.getInt("trialminutes", 1) * 60000;
				}
				// "past" is the time already used. "last" is stamped with
				// SystemClock.elapsedRealtime, which counts from device boot.
				long usedTime = prefs.getLong(
						"past",
						1);
				long currentTime = SystemClock.elapsedRealtime();
				editor = prefs.edit();
				editor.putLong(
						"last",
						currentTime);
				editor.commit();
				// Status 0 leaves the app inactive and only shows the sign-in warning.
				if (purchaseStatus == 0)
				{
					active = false;
					Toast.makeText(
									this,
									R.string.demo_warn_sign_in,
									Toast.LENGTH_LONG)
							.show();
				} else
				{
					long trialDuration = trialMillis;
					// Three ranges of used time. Over the trial length the app locks. Between half
					// and the full length it runs and warns about the minutes left. Above 0 and up
					// to half it runs silently. A used time exactly equal to the trial length
					// matches none of them, and the fields keep their defaults.
					if (usedTime > trialDuration)
					{
						active = false;
						duochromeMode = false;
						if (!temp)
						{
							Toast.makeText(
											this,
											R.string.trial_ended,
											Toast.LENGTH_LONG)
									.show();
						} else
						{
							Toast.makeText(
											this,
											R.string.temporary_lock,
											Toast.LENGTH_LONG)
									.show();
						}
					} else if (usedTime < trialDuration && usedTime > Math.round(trialMillis / 2.0f))
					{
						// Under "litetrial" the app stays inactive but in duochrome mode, which
						// the chart selection later limits to a subset of chart types.
						if (purchasePreferences.getBoolean("litetrial", false))
						{
							active = false;
							duochromeMode = true;
						} else
						{
							active = true;
						}
						if (isAttached && !temp)
						{
							alternateMode = true;
						}
						if (!temp)
						{
							// Example: a 10-minute trial with 400000 ms used gives round(200000 /
							// 60000) + 1 = 3 + 1 = 4 minutes left.
							long temp2 = Math.round((trialMillis - usedTime) / 60000.0) + 1;
							// Non-custom builds always show the minutes left. Custom builds show
							// them only after three quarters of the trial is used, for example
							// beyond 450000 ms of a 10-minute trial.
							if (!isCustomBuild)
							{
								Toast.makeText(
												this,
												getString(
														R.string.trial_minutes_left,
														String.valueOf(temp2)),
												Toast.LENGTH_LONG)
										.show();
							} else if (usedTime > Math.round(trialMillis * 0.75f))
							{
								Toast.makeText(
												this,
												getString(
														R.string.trial_minutes_left,
														String.valueOf(temp2)),
												Toast.LENGTH_LONG)
										.show();
							}
						} else
						{
							ToastHelper.showToast(R.string.connect_soon, this);
						}
					} else if (usedTime < trialMillis && usedTime > 0)
					{
						if (isAttached && !temp)
						{
							alternateMode = true;
						}
						if (purchasePreferences.getBoolean("litetrial", false))
						{
							active = false;
							duochromeMode = true;
						} else
						{
							active = true;
						}
					}
				}
			} else
			{
				active = savedInstanceState.getBoolean(
						"isactive",
						false);
			}
		} else
		{
			// Activation applies to status 10 on a phone and status 11 on a TV box.
			// READ_PHONE_STATE is required first only in old builds.
			if (purchaseStatus == 10 && !isAttached || purchaseStatus == 11 && isAttached)
			{
				if (!getResources().getBoolean(R.bool.oldbuild) || b0.a_2.a(
						this,
						Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				{
					checkActivation();
				} else
				{
					// From Android M on, the permission is explained in a dialog and then
					// requested at runtime with request code 1. Earlier versions cannot request it
					// here, so the app stays inactive and shows an error.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.h(R.string.permission_needed);
						dialog.c(R.string.permission_needed_message);
						dialog.f(
								R.string.continue_,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
										{
											String[] permissions = new String[]{
													Manifest.permission.READ_PHONE_STATE
											};
											ChartActivity.this.requestPermissions(permissions, 1);
										}
									}
								});
						dialog.a.n = true;
						dialog.i();
					} else
					{
						active = false;
						ToastHelper.showMessage(this, getString(R.string.permission_error));
					}
				}
			}
		}
		// Chooses the regional optotype set used by chart 18.
		regionalIndex = prefs.getInt("defaultregional", 0);

		// On a fresh start in cast mode with "forcelandscape", the orientation is locked to
		// landscape and the activity is recreated at once, skipping all layout work. The recreated
		// instance receives a non-null saved state, so this branch does not repeat.
		if (savedState == null && isCastMode && prefs.getBoolean("forcelandscape", false))
		{
			if (!active && !duochromeMode)
			{
				chartType = 12;
				styleMode = 31;
				fillMode = 41;
			} else
			{
				chartType = prefs.getInt("defaultchart", 11);
				styleMode = prefs.getInt("defaultviewmode", 31);
				fillMode = prefs.getInt("defaultfillmode", 41);
				if (duochromeMode && (chartType == 18 || chartType == 14 || chartType == 16 || chartType == 98))
				{
					chartType = 11;
				}
			}
			colorMode = prefs.getInt("defaultunit", 51);
			if (this.getResources().getBoolean(R.bool.customSettings))
			{
				colorMode = 52;
			}
			lastColorMode = colorMode;
			currentRow = prefs.getInt("defaultrow", 7);
			if (newlineCondition == 2)
			{
				currentRow = Math.min(currentRow, 7);
			} else if (newlineCondition == 3)
			{
				currentRow = Math.min(currentRow, 8);
			}
			if (this.getResources().getBoolean(R.bool.customSettings))
			{
				styleMode = 34;
				fillMode = 41;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			recreate();
			return;
		}
		getWindow()
				.getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		getWindow()
				.getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// The TV-box layout uses tv_-prefixed view ids, so every findViewById below is split on
		// isAttached.
		if (isAttached)
		{
			setContentView(R.layout.activity_chart_tvbox);
		} else
		{
			setContentView(R.layout.activity_chart);
		}
		// On the TV box the logo is shown unless the agent string contains the excluded value or
		// the isKEC flag is set.
		if (isAttached && !getResources().getString(R.string.agent).contains(
				"Choroida") && !getResources().getBoolean(
				R.bool.isKEC))
		{
			findViewById(R.id.menu_logo).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_logo_).setVisibility(View.VISIBLE);
		}
		if (isAttached)
		{
			// Horizontal margin goes to both left and right, and vertical margin to both top and
			// bottom.
			findViewById(R.id.margincontain).setPadding(prefs.getInt("hormargin", 0), prefs.getInt("vermargin", 0), prefs.getInt("hormargin", 0), prefs.getInt("vermargin", 0));
		}
		canvasContainer = (FrameLayout) findViewById(R.id.canvas);
		fragCon = (FrameLayout) findViewById(R.id.slider);
		TextView zoomText = (TextView) findViewById(R.id.textbox);
		alwaysFullDefault = prefs.getBoolean("alwaysfull", true);
		// The white slider background defaults to on for TV boxes and off for phones.
		whiteBackgroundSlider = prefs.getBoolean("whiteslider", isAttached);
		prefs.getBoolean("powersaver", false);
		powerSaverMode = prefs.getBoolean("preventsleep", false);

		// These preference reads overwrite the field defaults, so maxColumns falls back to 3 here,
		// not 6.
		maxRows = prefs.getInt("maxrows", 3);
		maxColumns = prefs.getInt("maxcolumns", 3);
		fillMode = prefs.getInt("defaultfillmode", 41);
		// Math.round rounds halves up, so a spacing of 1.5 becomes 2 and 1.4 becomes 1.
		dimensionOffset = Math.round(prefs.getFloat("defaultspacing", 1.0f));
		newlineCondition = prefs.getInt("defaultstep", 0);
		if (this.getResources().getBoolean(R.bool.customSettings))
		{
			newlineCondition = 2;
		}
		// Without a step setting of 1, 2 or 3, the default tables from the field initialisers stay
		// in use. Step 1 also turns on slideshowMode.
		if (newlineCondition == 1)
		{
			rowHeightScale = ChartResources.ROW_SIZES_STEP1;
			labelsUnit53 = ChartResources.LABELS_53_STEP1;
			labelsUnit52 = ChartResources.LABELS_52_STEP1;
			labelsUnit51 = ChartResources.LABELS_51_STEP1;
			labelsUnit54 = ChartResources.LABELS_54_STEP1;
			slideshowMode = true;
		} else if (newlineCondition == 2)
		{
			rowHeightScale = ChartResources.ROW_SIZES_STEP2;
			labelsUnit53 = ChartResources.LABELS_53_STEP2;
			labelsUnit52 = ChartResources.LABELS_52_STEP2;
			labelsUnit51 = ChartResources.LABELS_51_STEP2;
			labelsUnit54 = ChartResources.LABELS_54_STEP2;
		} else if (newlineCondition == 3)
		{
			rowHeightScale = ChartResources.ROW_SIZES_STEP3;
			labelsUnit53 = ChartResources.LABELS_53_STEP3;
			labelsUnit52 = ChartResources.LABELS_52_STEP3;
			labelsUnit51 = ChartResources.LABELS_51_STEP3;
			labelsUnit54 = ChartResources.LABELS_54_STEP3;
		}
		// The same override is applied again inside the Runnable after the saved values are
		// restored, so it always wins over them.
		if (this.getResources().getBoolean(R.bool.customSettings))
		{
			styleMode = 34;
			fillMode = 41;
		}
		oknSpeed = prefs.getFloat("oknspeed", 0);
		oknLength = prefs.getInt("oknsize", 0);
		loadDistanceSettings();

		// The Runnable runs on the UI thread after onCreate has returned. Fields assigned later in
		// onCreate, such as remoteClickListener and the button lists, are therefore set by the
		// time it reads them.
		canvasContainer.post(new Runnable() {

			@Override
			public void run()
			{
				// Runs only for image processor settings 2 and 3. It leaves the screensaver view
				// without a bitmap afterwards.
				if (imageProcessor > 1 && imageProcessor < 4)
				{
					// Loads the screensaver images once so they are cached
					ImageView screensaver = (ImageView) findViewById(R.id.screensaver);
					com.bumptech.glide.b_2.c(ChartActivity.this)
							.d(ChartActivity.this)
							.o(R.mipmap.landlotc)
							.t(new o2.e().f())
							.v(screensaver);
					com.bumptech.glide.b_2.c(ChartActivity.this)
							.d(ChartActivity.this)
							.o(R.mipmap.landlotco)
							.t(new o2.e().f())
							.v(screensaver);
					com.bumptech.glide.b_2.c(ChartActivity.this)
							.d(ChartActivity.this)
							.o(R.mipmap.charte)
							.t(new o2.e().f())
							.v(screensaver);
					screensaver.setImageBitmap(null);
				}
				alternateLight = prefs.getBoolean("beep", true);
				// The chart view is sized from the canvas container's current width and height,
				// and stays hidden (GONE) at this point.
				chartView = new CpdChartView(ChartActivity.this, oknSpeedLevel * 10, !isCastMode && !isAttached, widthScale, heightScale, canvasContainer.getWidth(), canvasContainer.getHeight());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						chartView.getInitialWidth(),
						chartView.getInitialHeight());
				canvasContainer.addView(
						chartView,
						layoutParams);

				chartView.setVisibility(View.GONE);

				// Phones bind Button sub-menu items and TV boxes bind ImageButtons. In both cases
				// the sound icon reflects the "beep" preference held in alternateLight.
				if (!isAttached)
				{
					Button temp;
					temp = (Button) findViewById(R.id.submenusoundtog);
					temp.setOnClickListener(new SoundToggleListener(ChartActivity.this));
					if (alternateLight)
					{
						temp.setBackgroundResource(R.mipmap.icon_soundon);
					} else
					{
						temp.setBackgroundResource(R.mipmap.icon_soundoff);
					}
					temp = (Button) findViewById(R.id.submenuscrsaver);
					temp.setOnClickListener(new ScreensaverListener(ChartActivity.this));
					temp = (Button) findViewById(R.id.submenusleep);
					temp.setOnClickListener(new SleepListener(ChartActivity.this));
					temp = (Button) findViewById(R.id.submenuremote);
					temp.setOnClickListener(remoteClickListener);

					temp = (Button) findViewById(R.id.submenubtninfo);
					temp.setOnClickListener(new InfoListener(ChartActivity.this));
					temp = (Button) findViewById(R.id.btn_slider);
					temp.setOnClickListener(new SliderListener(ChartActivity.this));
				} else
				{
					ImageButton img;
					img = (ImageButton) findViewById(R.id.tv_submenusoundtog);
					img.setOnClickListener(new TvSoundToggleListener(ChartActivity.this));
					if (alternateLight)
					{
						img.setImageResource(R.mipmap.icon_soundon);
					} else
					{
						img.setImageResource(R.mipmap.icon_soundoff);
					}
					findViewById(R.id.tv_submenuscrsaver).setOnClickListener(new TvScreensaverListener(ChartActivity.this));
					findViewById(R.id.tv_submenusleep).setOnClickListener(new TvSleepListener(ChartActivity.this));
					findViewById(R.id.tv_submenuremote).setOnClickListener(remoteClickListener);
				}

				selectionTarget = (ImageView) findViewById(R.id.lower_pointer);
				setGestureInfo(false);

				// Every per-row table has one slot per entry of the active size table, so all of
				// them share the same row index.
				columnCounts = new int[rowHeightScale.length];
				rowsThatFit = new int[rowHeightScale.length];
				lineCounts = new int[rowHeightScale.length];
				maxLinesTable = new int[rowHeightScale.length][11];
				cellWidths = new int[rowHeightScale.length];
				cellHeights = new int[rowHeightScale.length];
				nextCellHeights = new int[rowHeightScale.length];
				int zoomTextWidth = canvasContainer.getWidth(), zoomTextHeight = canvasContainer.getHeight();

				// Height taken by each size row together with its spacing
				float[] cumulativeRowHeights = new float[rowHeightScale.length];
				for (int i = 0; i < rowHeightScale.length; i++)
				{
					float scale = rowHeightScale[i];
					if (scale != 0)
					{
						// Example: accumulatedX 1000 with scale 4 gives cellWidth 250.
						int cellWidth = (int) (accumulatedX / scale);
						cellWidths[i] = cellWidth;
						float height = accumulatedY / scale;
						int cellHeight = (int) height;
						if (i + 1 < rowHeightScale.length)
							height = accumulatedY / rowHeightScale[i + 1];
						int nextHeight = (int) height;
						cellHeights[i] = cellHeight;
						nextCellHeights[i] = nextHeight;
						// A row's stacked height is its spacing multiple, dimensionOffset + 1,
						// times the next row's height. With spacing 1 and a next height of 100,
						// the row takes 200.
						cumulativeRowHeights[i] = (dimensionOffset + 1) * nextHeight;

						// How many optotypes of this size fit side by side (at most 10)
						int positionX = 1 - dimensionOffset * cellWidth;
						int columnCount = 0;
						while (zoomTextWidth > dimensionOffset * cellWidth + positionX + cellWidth && columnCount < 10)
						{
							positionX = positionX + (dimensionOffset + 1) * cellWidth;
							columnCount++;
						}
						columnCounts[i] = columnCount;
						// Records the first row that reaches maxColumns. 0 also means not yet
						// found, which gives the same result when row 0 qualifies.
						if (columnCount >= maxColumns && firstRowWithMaxColumns == 0)
						{
							firstRowWithMaxColumns = i;
						}

						// How many lines of this size fit one below the other (at most 10)
						int positionY = 1 - dimensionOffset * cellHeight;
						int heightCount = 0;
						while (zoomTextHeight > dimensionOffset * cellHeight + positionY + cellHeight && heightCount < 10)
						{
							positionY = positionY + (dimensionOffset + 1) * cellHeight;
							heightCount++;
						}
						lineCounts[i] = heightCount;
						if (heightCount >= maxRows && firstRowWithMaxRows == 0)
						{
							firstRowWithMaxRows = i;
						}
					} else
					{
						// A 0 scale yields zero sizes and counts, so later loops treat the row as
						// not fitting.
						cellWidths[i] = 0;
						cellHeights[i] = 0;
						columnCounts[i] = 0;
						lineCounts[i] = 0;
					}
				}
				// How many consecutive size rows fit on the screen starting at each row
				for (int i = 0; i < rowHeightScale.length; i++)
				{
					if (zoomTextHeight >= cellHeights[i] && rowHeightScale[i] != 0)
					{
						// Starts with one row as soon as this row's cell height fits, then adds
						// following rows while the running total stays below the canvas height.
						// Example: totals of 300, 200 and 100 on a 550-high canvas reach 500, then
						// 600, so 2 rows fit. The result is also capped by the rows left after i.
						int accumulatedHeight = (int) cumulativeRowHeights[i];
						int index2 = i;
						int bestLevelLetterCount = 1;

						while (zoomTextHeight > accumulatedHeight && bestLevelLetterCount < rowHeightScale.length && index2 < rowHeightScale.length - 1)
						{
							index2++;
							accumulatedHeight = accumulatedHeight + (int) cumulativeRowHeights[index2];
							if (zoomTextHeight > accumulatedHeight)
							{
								bestLevelLetterCount = bestLevelLetterCount + 1;
							}
						}
						rowsThatFit[i] = Math.min(bestLevelLetterCount, rowHeightScale.length - i);
					} else
					{
						rowsThatFit[i] = 0;
					}
				}
				boolean fullChart = animationRunning = prefs.getBoolean("alwaysfull", true);
				int lastRow = rowHeightScale.length - 1;
				if (fullChart && rowsThatFit[lastRow] > 0 && columnCounts[lastRow] > 0)
				{
					// Groups the size rows into pages that are shown together
					int groupEnd = lastRow + 1;
					rowGroups = new ArrayList<>(Collections.nCopies(groupEnd, null));
					int groupSize = 1;
					for (int i = lastRow; i >= 0; i--)
					{
						if (rowsThatFit[i] != 0 && columnCounts[i] != 0)
						{
							if (i < groupEnd)
							{
								// Example: lastRow 9, maxRows 3, every row fitting 3 rows. i = 9
								// gives page 7–9, i = 6 gives page 4–6, i = 3 gives page 1–3, and
								// i = 0 starts at max(0, 1 - 3) = 0, giving page 0 of size 1.
								int bestPosition = Math.max(0, groupEnd - maxRows);
								while (true)
								{
									int fitting = rowsThatFit[bestPosition];
									if (fitting != 0 && columnCounts[bestPosition] != 0 && (bestPosition >= lastRow || bestPosition >= i || fitting + bestPosition > i))
									{
										int groupStart = Math.min(lastRow, bestPosition);
										groupSize = Math.min(i - groupStart + 1, maxRows);
										ToastHelper.ChartGroup alternativeChart = new ToastHelper.ChartGroup(groupStart, groupSize);
										for (int j = groupStart; j < groupEnd; j++)
										{
											rowGroups.set(
													j,
													alternativeChart);
										}
										groupEnd = groupStart;
										break;
									}
									bestPosition++;
								}
							}
						} else if (groupEnd <= lastRow)
						{
							rowGroups.set(
									i,
									new ToastHelper.ChartGroup(groupEnd, groupSize));
						} else
						{
							rowGroups.set(
									i,
									new ToastHelper.ChartGroup(lastRow, 1));
						}
					}
				} else
				{
					// Without pages, currentRow is not snapped to a page start below.
					animationRunning = false;
				}
				for (int level = 0; level < rowHeightScale.length; level++)
				{
					for (int column = 0; column < 11; column++)
					{
						maxLinesTable[level][column] = Math.min(lineCounts[level], 11);
					}
				}
				// A fresh start takes the chart, style, fill, unit and row from the default
				// preferences. A restored activity takes them from the saved bundle instead.
				if (savedState == null)
				{
					if (!active && !duochromeMode)
					{
						chartType = 12;
						styleMode = 31;
						fillMode = 41;
					} else
					{
						chartType = prefs.getInt("defaultchart", 11);
						styleMode = prefs.getInt("defaultviewmode", 31);
						fillMode = prefs.getInt("defaultfillmode", 41);
						if (duochromeMode && (chartType == 18 || chartType == 14 || chartType == 16 || chartType == 98))
						{
							chartType = 11;
						}
					}
					colorMode = prefs.getInt("defaultunit", 51);
					if (ChartActivity.this.getResources().getBoolean(R.bool.customSettings))
					{
						colorMode = 52;
					}
					lastColorMode = colorMode;

					currentRow = prefs.getInt("defaultrow", 7);
					if (newlineCondition == 2)
					{
						currentRow = Math.min(currentRow, 7);
					} else if (newlineCondition == 3)
					{
						currentRow = Math.min(currentRow, 8);
					}

					clickedIndex = getIntent().getIntExtra(
							"clicked",
							0);
				} else
				{
					// -1 marks a bundle without a row, which then falls back to the "defaultrow"
					// preference, default 7.
					currentRow = savedState.getInt(
							"defaultrow",
							-1);
					if (currentRow < 0)
					{
						currentRow = prefs.getInt(
								"defaultrow",
								7);
					}
					if (newlineCondition == 2)
					{
						currentRow = Math.min(currentRow, 7);
					} else if (newlineCondition == 3)
					{
						currentRow = Math.min(currentRow, 8);
					}
					chartType = savedState.getInt(
							"defaultchart",
							12);
					styleMode = savedState.getInt(
							"defaultviewmode",
							31);
					fillMode = savedState.getInt(
							"defaultfillmode",
							41);
					colorMode = savedState.getInt(
							"defaultunit",
							51);
					if (ChartActivity.this.getResources().getBoolean(R.bool.customSettings))
					{
						colorMode = 52;
					}

					weirdgreen = savedState.getBoolean(
							"isContrast",
							false);
					// Chart 19 reloads the custom optotype set by its saved index. If that set's
					// alphabet is empty, a message is shown and run() returns early, so
					// refreshTestView, finishedLoading and the menu setup are all skipped.
					if (chartType == 19)
					{
						customChartIndex = savedState.getInt(
								"currentfont",
								1);
						CustomOptotypesEditor.OptotypeSettings currentSetting = CustomOptotypesEditor.OptotypeSettings.loadSettings(customChartIndex, ChartActivity.this);
						if (currentSetting.alphabet.isEmpty())
						{
							ToastHelper.showMessage(ChartActivity.this, getString(R.string.no_custom_optotypes_here));
							return;
						}
						customSizeRatio = currentSetting.sizeRatio;
						customOffsetYRatio = currentSetting.offsetYRatio;
						customOffsetXRatio = currentSetting.offsetXRatio;

						customOptotypes = currentSetting.alphabet;
						CustomOptotypeS = true;
					}
				}
				if (ChartActivity.this.getResources().getBoolean(R.bool.customSettings))
				{
					styleMode = 34;
					fillMode = 41;
				}

				// Charts 12 and 13 share one optotype set. Chart 18 picks its set by
				// regionalIndex, falling back to chartDrawables. Any other chart keeps the
				// previous array, which starts empty.
				switch (chartType)
				{
					case 11:
						fillingCharacters = ChartResources.OPTOTYPES_11;
						break;
					case 12:
					case 13:
						fillingCharacters = ChartResources.OPTOTYPES_12;
						break;
					case 14:
						fillingCharacters = ChartResources.OPTOTYPES_14;
						break;
					case 15:
						fillingCharacters = ChartResources.OPTOTYPES_15;
						break;
					case 16:
						fillingCharacters = ChartResources.OPTOTYPES_16;
						break;
					case 17:
						fillingCharacters = ChartResources.OPTOTYPES_17;
						break;
					case 18:
						switch (regionalIndex)
						{
							case 1:
								fillingCharacters = ChartResources.OPTOTYPES_REGIONAL_1;
								break;
							case 3:
								fillingCharacters = ChartResources.OPTOTYPES_REGIONAL_3;
								break;
							case 2:
								fillingCharacters = ChartResources.OPTOTYPES_REGIONAL_2;
								break;
							default:
								fillingCharacters = chartDrawables;
								break;
						}
						break;
					default:
						break;
				}

				// Units 51 to 54 use the label arrays already matched to the step setting. 55 and
				// 56 always use fixed arrays. Any other code keeps the previous labels.
				switch (colorMode)
				{
					case 51:
						optotypeLabels = labelsUnit51;
						break;
					case 52:
						optotypeLabels = labelsUnit52;
						break;
					case 53:
						optotypeLabels = labelsUnit53;
						break;
					case 54:
						optotypeLabels = labelsUnit54;
						break;
					case 55:
						optotypeLabels = ChartResources.LABELS_55;
						break;
					case 56:
						optotypeLabels = ChartResources.LABELS_56;
						break;
					default:
						break;
				}

				if (animationRunning)
				{
					if (styleMode == 31 || styleMode == 33)
					{
						if (rowGroups != null && rowGroups.size() > currentRow)
						{
							// Snaps to the first row of the page holding currentRow, so the whole
							// page is shown from its top.
							currentRow = ((ToastHelper.ChartGroup) rowGroups.get(currentRow)).startIndex;
						}
					}
				}
				// Moves down to the first size row that fits on the screen
				while ((columnCounts[currentRow] == 0 || rowsThatFit[currentRow] == 0) && currentRow < rowHeightScale.length - 1)
				{
					currentRow++;
				}

				// The loop above stops at the last row even when it does not fit. In that case
				// only the no-space message is shown and the chart is not drawn.
				if (currentRow == rowHeightScale.length - 1 && (columnCounts[currentRow] == 0 || rowsThatFit[currentRow] == 0))
				{
					Toast.makeText(
							ChartActivity.this,
							R.string.no_space,
							Toast.LENGTH_SHORT)
							.show();
				} else
				{
					refreshTestView();
				}
				// Set even when nothing could be drawn.
				finishedLoading = true;

				int shortcutClicked = getIntent().getIntExtra(
						"shortcut",
						0);
				// The tutorial appears only on non-custom phone builds opened without a shortcut
				// and while the "tutorial" preference is true. Otherwise the bottom bar is shown
				// on phones only, with sub-menu 1 filled.
				if (!isAttached && !isCustomBuild && shortcutClicked == 0 && prefs.getBoolean("tutorial", true))
				{
					showTutorial();
				} else
				{
					setBottomBarVisible(!isAttached);
					if (!isAttached)
					{
						populateSubMenu(1);
					}
				}
				// The shortcut command runs only on a fresh start, so recreating the activity does
				// not repeat it.
				if (shortcutClicked > 0 && savedState == null)
					dispatchCommand(shortcutClicked, false);
			}
		});
		// Bottom-bar mapping for phones: charts goes to sub-menu 1, extra to 2, gallery to 5, set
		// to 4 and view to 6. The up and down buttons change the optotype size.
		if (!isAttached)
		{
			Button temp;
			temp = (Button) findViewById(R.id.btn_charts);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					populateSubMenu(1);
				}
			});
			temp = (Button) findViewById(R.id.btn_extra);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					populateSubMenu(2);
				}
			});
			temp = (Button) findViewById(R.id.btn_view);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					populateSubMenu(6);
				}
			});

			temp = (Button) findViewById(R.id.btn_set);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					populateSubMenu(4);
				}
			});

			temp = (Button) findViewById(R.id.btn_back);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});

			temp = (Button) findViewById(R.id.btn_gallery);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					populateSubMenu(5);
				}
			});
			temp = (Button) findViewById(R.id.uprow);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					increaseSize();
				}
			});

			temp = (Button) findViewById(R.id.downrow);
			temp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					decreaseSize();
				}
			});
		} else
		{
			// Each TV menu entry opens setupMenu with its own number and stores its id in
			// lastFocusedMenuId when focused. The main_menu_back handler clicks that id again
			// later.
			View menuItem;
			menuItem = findViewById(R.id.tv_menu_chart);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setupMenu(1);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_chart;
				}
			});
			menuItem = findViewById(R.id.tv_menu_extra);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setupMenu(2);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_extra;
				}
			});
			menuItem = findViewById(R.id.tv_menu_child);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setupMenu(7);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(final View view, final boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_child;
				}
			});
			menuItem = findViewById(R.id.tv_menu_binocular);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setupMenu(6);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_binocular;
				}
			});
			menuItem = findViewById(R.id.tv_menu_view);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setupMenu(3);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_view;
				}
			});
			menuItem = findViewById(R.id.tv_menu_options);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setupMenu(4);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(final View view, final boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_options;
				}
			});
			menuItem = findViewById(R.id.tv_menu_back);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The id is recorded before leaving. On custom builds with "hometohome" set,
					// LockedActivity is opened instead of finishing.
					focusViewId = R.id.tv_menu_back;
					if (isCustomBuild)
					{
						if (prefs.getBoolean("hometohome", false))
						{
							Intent lockedIntent = new Intent(ChartActivity.this, LockedActivity.class);
							startActivity(lockedIntent);
						} else
						{
							finish();
						}
					} else
					{
						onBackPressed();
					}
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_back;
				}
			});
			menuItem = findViewById(R.id.tv_menu_videos);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setupMenu(5);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_videos;
				}
			});
			menuItem = findViewById(R.id.tv_menu_settings);
			menuItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					focusViewId = R.id.tv_menu_settings;
					Intent settings = new Intent(
							ChartActivity.this,
							SettingsActivity.class);
					startActivity(settings);
				}
			});
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) lastFocusedMenuId = R.id.tv_menu_settings;
				}
			});
			// The sub-menu icons also report focus into lastFocusedMenuId, so main_menu_back can
			// re-click them too.
			menuItem = findViewById(R.id.tv_submenusoundtog);
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(final View view, final boolean hasFocus)
				{
					if (hasFocus)
					{
						lastFocusedMenuId = R.id.tv_submenusoundtog;
					}
				}
			});
			menuItem = findViewById(R.id.tv_submenuscrsaver);
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(final View view, final boolean hasFocus)
				{
					if (hasFocus)
					{
						lastFocusedMenuId = R.id.tv_submenuscrsaver;
					}
				}
			});
			menuItem = findViewById(R.id.tv_submenusleep);
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(final View view, final boolean hasFocus)
				{
					if (hasFocus)
					{
						lastFocusedMenuId = R.id.tv_submenusleep;
					}
				}
			});
			menuItem = findViewById(R.id.tv_submenuremote);
			menuItem.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(final View view, final boolean hasFocus)
				{
					if (hasFocus)
					{
						lastFocusedMenuId = R.id.tv_submenuremote;
					}
				}
			});

			// A single touch listener instance is shared by all eight main menu entries.
			ChartTouchClickListener temp = new ChartTouchClickListener();
			findViewById(R.id.tv_menu_chart).setOnTouchListener(temp);
			findViewById(R.id.tv_menu_extra).setOnTouchListener(temp);
			findViewById(R.id.tv_menu_binocular).setOnTouchListener(temp);
			findViewById(R.id.tv_menu_view).setOnTouchListener(temp);
			findViewById(R.id.tv_menu_options).setOnTouchListener(temp);
			findViewById(R.id.tv_menu_videos).setOnTouchListener(temp);
			findViewById(R.id.tv_menu_settings).setOnTouchListener(temp);
			findViewById(R.id.tv_menu_child).setOnTouchListener(temp);
		}

		if (!isAttached)
		{
			// There are 11 numbered sub-menu buttons followed by the screensaver, sleep, sound and
			// remote buttons. The info views below are listed in the same order, so buttons and
			// text share indexes.
			final int[] textVew4Id = {
					R.id.submenubtn1,
					R.id.submenubtn2,
					R.id.submenubtn3,
					R.id.submenubtn4,
					R.id.submenubtn5,
					R.id.submenubtn6,
					R.id.submenubtn7,
					R.id.submenubtn8,
					R.id.submenubtn9,
					R.id.submenubtn10,
					R.id.submenubtn11,
					R.id.submenuscrsaver,
					R.id.submenusleep,
					R.id.submenusoundtog,
					R.id.submenuremote};
			for (int i = 0; i < textVew4Id.length; i++)
			{
				Button button = (Button) findViewById(textVew4Id[i]);
				buttons.add(button);
			}
			final int[] textViewIdz = {
					R.id.info1,
					R.id.info2,
					R.id.info3,
					R.id.info4,
					R.id.info5,
					R.id.info6,
					R.id.info7,
					R.id.info8,
					R.id.info9,
					R.id.info10,
					R.id.info11,
					R.id.infoscrsaver,
					R.id.infosleeping,
					R.id.infosoundtog,
					R.id.inforemote};
			for (int i = 0; i < textViewIdz.length; i++)
			{
				TextView textView = (TextView) findViewById(textViewIdz[i]);
				text.add(textView);
			}
		}

		if (isAttached)
		{
			final int[] submenuitemIds = new int[]{
					R.id.tv_submenu_1,
					R.id.tv_submenu_2,
					R.id.tv_submenu_3,
					R.id.tv_submenu_4,
					R.id.tv_submenu_5,
					R.id.tv_submenu_6,
					R.id.tv_submenu_7,
					R.id.tv_submenu_8,
					R.id.tv_submenu_9,
			};
			final int[] submenuitemImages = new int[]{
					R.id.tv_submenu_1_icon,
					R.id.tv_submenu_2_icon,
					R.id.tv_submenu_3_icon,
					R.id.tv_submenu_4_icon,
					R.id.tv_submenu_5_icon,
					R.id.tv_submenu_6_icon,
					R.id.tv_submenu_7_icon,
					R.id.tv_submenu_8_icon,
					R.id.tv_submenu_9_icon,
			};

			final int[] submenuitemText = new int[]{
					R.id.tv_submenu_1_text,
					R.id.tv_submenu_2_text,
					R.id.tv_submenu_3_text,
					R.id.tv_submenu_4_text,
					R.id.tv_submenu_5_text,
					R.id.tv_submenu_6_text,
					R.id.tv_submenu_7_text,
					R.id.tv_submenu_8_text,
					R.id.tv_submenu_9_text,
			};
			LinearLayout linearLayout;
			ImageView imageView;
			TextView textView;
			ChartTouchClickListener2 listener2 = new ChartTouchClickListener2();
			// The nine TV sub-menu slots fill menuLayouts, icons and extraTextViews at the same
			// index i. Each slot records its id in lastFocusedSubmenuId when focused.
			for (int i = 0; i < submenuitemIds.length; i++)
			{
				final int id = submenuitemIds[i];
				linearLayout = (LinearLayout) findViewById(id);
				linearLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus) lastFocusedSubmenuId = id;
					}
				});
				linearLayout.setOnTouchListener(listener2);
				menuLayouts.add(linearLayout);
				imageView = (ImageView) findViewById(submenuitemImages[i]);
				icons.add(imageView);
				textView = (TextView) findViewById(submenuitemText[i]);
				extraTextViews.add(textView);
			}
			// "unitsize" values 0 to 3 pick 24, 33, 42 or 16 sp. Any larger value keeps the field
			// default of 24.
			int[] textSizes = new int[]{24, 33, 42, 16};
			unitSizeIndex = prefs.getInt("unitsize", 0);
			if (unitSizeIndex < 4)
			{
				textSize = textSizes[unitSizeIndex];
			}
			FrameLayout mainContainer = (FrameLayout) findViewById(R.id.unitmaincontainer);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The view is INVISIBLE rather than GONE, so it still takes layout space. The
			// wrap-content container is therefore at least as large as this sample text at the
			// chosen size.
			TextView dummy = new TextView(this);
			dummy.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			dummy.setText("200/200");
			dummy.setVisibility(View.INVISIBLE);
			mainContainer.addView(dummy, param);
			if (getResources().getString(R.string.agent).contains(
					"Choroida"))
			{
				findViewById(R.id.tv_submenuremote).setVisibility(View.GONE);
			}
		}
		BluetoothAdapter.getDefaultAdapter();
		// Created here but first used by the posted Runnable, which runs only after onCreate
		// returns.
		remoteClickListener = new LocationPermissionClickListener(this);

		remoteButtonCodes = new ArrayList<>();

		// With no saved value the list becomes null. A saved value that does not split into
		// exactly 46 parts, such as "5,6", is replaced by the 46 defaults. Each saved part must
		// parse as an integer, otherwise Integer.valueOf throws.
		String buttonSettings = prefs.getString("remotebuttons", null);
		if (buttonSettings == null)
		{
			remoteButtonCodes = null;
		} else
		{
			String[] temp = buttonSettings.split(",");
			if (temp.length != 46)
			{
				int[] defaultButtons = ChartResources.DEFAULT_REMOTE_BUTTONS;
				for (int i = 0; i < 46; i++)
				{
					remoteButtonCodes.add(Integer.valueOf(defaultButtons[i]));
				}
			} else
			{
				for (int i = 0; i < temp.length; i++)
				{
					remoteButtonCodes.add(Integer.valueOf(temp[i]));
				}
			}
		}
		if (isAttached)
		{
			setBottomBarVisible(false);
			findViewById(R.id.maincontainer).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					keyHeld = false;
					// With no menu open and chart 24 showing ready media in an active session, a
					// tap advances the media. Any other tap is handled as a released centre D-pad
					// key.
					if (!mainMenuVisible && !subMenuVisible && chartType == 24 && mediaCount > 0 && mediaReady
							&& activeSession != null)
					{
						advanceMedia();
						return;
					}
					onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
				}
			});
			findViewById(R.id.maincontainer).setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
					onKeyLongPress(KeyEvent.KEYCODE_DPAD_CENTER, event);
					keyHeld = false;
					return true;
				}
			});
			// Mouse wheel scrolling on the TV box
			findViewById(R.id.maincontainer).setOnGenericMotionListener(new View.OnGenericMotionListener()
			{
				@Override
				public boolean onGenericMotion(View v, MotionEvent event)
				{
					// Bit 2 is InputDevice.SOURCE_CLASS_POINTER, so only mouse-like scroll events
					// are taken. A negative vertical scroll sends command 68 and any other value
					// sends 69.
					if ((event.getSource() & 2) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL)
					{
						float axisValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
						if (axisValue < 0.0F)
						{
							dispatchCommand(68, false);
						} else
						{
							dispatchCommand(69, false);
						}
						return true;
					}
					return false;
				}
			});
			findViewById(R.id.main_menu_back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Acts only while the main menu is open and no sub-menu is. It re-clicks the
					// last focused menu entry, and an id of 0 means nothing has been focused yet.
					if (!subMenuVisible && mainMenuVisible)
					{
						int focusedId = lastFocusedMenuId;
						if (focusedId != 0)
						{
							findViewById(focusedId).performClick();
						}
					}
				}
			});
			findViewById(R.id.sub_menu_back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Re-clicks the last focused sub-menu slot while a sub-menu is open. An id of
					// 0 means no slot has been focused.
					if (subMenuVisible)
					{
						int focusedId = lastFocusedSubmenuId;
						if (focusedId != 0)
						{
							findViewById(focusedId).performClick();
						}
					}
				}
			});
		}
	}
}

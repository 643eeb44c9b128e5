/*
 * Shows a settings screen that reads and writes user options through PreferenceStore: vibration,
 * card layout, night mode, push notifications, the notification sound, reading text size and which
 * subscribed categories are shown. onCreate picks a day or night style from the stored "theme" and
 * "NIGHTMODE" values before inflating the layout, colours the toolbar, then sets each control from
 * its stored value and builds one checkbox per subscribed category. The checkbox handlers write 0
 * or 1 back at once, while the category boxes share onClick and edit an "EXCLUDE_CAT" string of
 * "!id!" markers. Tapping the ringtone row opens the system picker, whose choice comes back in
 * onActivityResult.
 */
package agency.aic.wpapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Acts as the click listener for the ringtone row and the generated category boxes, and as the
 * item listener for the text size spinner.
 */
public class HideActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Set in onCreate from R.id.push; notifpush reads this field rather than the view it is given.
	 */
	private CheckBox 			pushBox = null;
	/**
	 * Created in onCreate; every handler below reads or writes settings through it, so none may
	 * run before onCreate.
	 */
	private PreferenceStore	prefs;
	/**
	 * Holds this activity once onCreate has run; used as the Toast context.
	 */
	private AppCompatActivity activity = null;

	/**
	 * Only a SUCCESS status counts as available; any other status, such as missing or outdated
	 * services, yields false.
	 */
	private boolean isPlayServicesAvailable() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Casts the view to CheckBox, so it must receive one; stores 1 under "vibreur" when checked
	 * and 0 when unchecked.
	 */
	public void activervibreur(View view) {

		if(((CheckBox) view).isChecked() == false) {
			prefs.saveInt("vibreur",0);
		} else {
			prefs.saveInt("vibreur",1);
		}
	}

	/**
	 * Same 0/1 scheme under "TYPE_DE_VUE"; onCreate reads it back to tick the littlecards box.
	 */
	public void littlecards(View view) {

		if(((CheckBox) view).isChecked() == false) {
			prefs.saveInt("TYPE_DE_VUE",0);
		} else {
			prefs.saveInt("TYPE_DE_VUE",1);
		}
	}

	/**
	 * Only the stored flag changes here; the theme follows it on the next onCreate, because
	 * setTheme runs there before the layout is inflated.
	 */
	public void nightmode(View view) {

		if(((CheckBox) view).isChecked() == false) {
			prefs.saveInt("NIGHTMODE",0);
		} else {
			prefs.saveInt("NIGHTMODE",1);
		}
	}

	/**
	 * When Play services are unavailable nothing is stored or sent.
	 */
	public void notifpush(View view) {

		if(isPlayServicesAvailable() == true) {
			if(pushBox.isChecked() == false) {

				Toast.makeText(activity,getString(R.string.push_deactivate),Toast.LENGTH_SHORT).show();

				// The flag is cleared before the unregister request is built from the stored
				// "mainUrl" plus the unregister path.
				prefs.saveInt("pushenabled",0);

				UnregisterPushTask unregisterTask = new UnregisterPushTask(prefs.loadString("mainUrl") + getString(R.string.api_url_unregister),getApplicationContext());
				unregisterTask.execute();

			} else {

				Toast.makeText(activity,getString(R.string.push_activate),Toast.LENGTH_SHORT).show();

				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
				String projectId = prefs.loadString("projectid");
				// Registration needs a stored project id; with an empty one the toast still shows
				// but "pushenabled" and registration are left unchanged.
				if(projectId.equals("") == false) {

					prefs.saveInt("pushenabled",1);

					RegisterTask registerTask = new RegisterTask(prefs.loadString("mainUrl") + getString(R.string.api_url_register),projectId,getApplicationContext(),gcm,false);
					registerTask.execute();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns a code other than RESULT_OK and leaves the stored tone as it
		// was; the request code is not checked.
		if (resultCode == RESULT_OK) {
			Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null URI skips both saving and the label update.
			if (ringtone != null) {
				String ringtoneuri = ringtone.toString();
				prefs.saveString("sonnerie",ringtoneuri);


				// The title is looked up from the new URI only to refresh the label shown on
				// screen.
				Ringtone pickedRingtone = RingtoneManager.getRingtone(this, ringtone);
				String ringtonename = pickedRingtone.getTitle(this);
				TextView sonnerie = (TextView) findViewById(R.id.sonnerie);
				if(sonnerie != null) {
					sonnerie.setText(ringtonename);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The ringtone row opens the picker; the push box is left to notifpush; every other view
		// is taken to be a generated category CheckBox whose view id is its category id.
		if (v.getId() == R.id.ringlayout) {
			final int requestCode = 999;
			SharedPreferences preferences = getSharedPreferences("sonnerie",MODE_PRIVATE);

			Uri default_ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// Falls back to the default notification sound when the "sonnerie" preference file
			// holds no value, so the picker opens on the current choice.
			final Uri currentTone=Uri.parse(preferences.getString("sonnerie",default_ringtone.toString()));

			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choosering));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

			startActivityForResult(intent, requestCode);
		} else if(v.getId() != R.id.push) {
			// For category 12 the marker is "!12!". Removing it first and then appending only when
			// unchecked keeps at most one marker per id: with "!5!!12!" stored, unchecking 12
			// saves "!5!!12!" and checking it saves "!5!".
			String idcat = "!" + v.getId() + "!";
			String excluded = prefs.loadString("EXCLUDE_CAT");
			excluded = excluded.replace(idcat, "");
			if(((CheckBox) v).isChecked() == false) {
				prefs.saveString("EXCLUDE_CAT", excluded + idcat);
			} else {
				prefs.saveString("EXCLUDE_CAT", excluded);
			}

		}


	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The store must exist before the theme lookup below, which reads from it.
		prefs = new PreferenceStore(this);
		activity = this;
		String current_theme = prefs.loadString("theme");
		Integer nightmode = prefs.loadInt("NIGHTMODE");

		String color = "#03A9F4";

		// Unknown theme names take the default branch and keep the colour set above; every branch
		// calls setTheme, which has to happen before setContentView so the inflated views use that
		// style.
		switch (current_theme) {
			default:
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy);
				} else {
					setTheme(R.style.AppTheme_night);
				}
				break;
			case "vert":
				color = "#4CAF50";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Vert);
				} else {
					setTheme(R.style.AppTheme_night_Vert);
				}
				break;
			case "redblack":
				color = "#f44336";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Redblack);
				} else {
					setTheme(R.style.AppTheme_night_Redblack);
				}
				break;
			case "blue":
				color = "#03a9f4";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Blue);
				} else {
					setTheme(R.style.AppTheme_night_Blue);
				}
				break;
			case "grisrouge":
				color = "#607D8B";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Grisrouge);
				} else {
					setTheme(R.style.AppTheme_night_Grisrouge);
				}
				break;
			case "rouge":
				color = "#F44336";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Rouge);
				} else {
					setTheme(R.style.AppTheme_night_Rouge);
				}
				break;
			case "lime":
				color = "#cddc39";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Lime);
				} else {
					setTheme(R.style.AppTheme_night_Lime);
				}
				break;
			case "blueyellow":
				color = "#2196f3";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Blueyellow);
				} else {
					setTheme(R.style.AppTheme_night_Blueyellow);
				}
				break;
			case "orangeblue":
				color = "#ff9800";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Orangeblue);
				} else {
					setTheme(R.style.AppTheme_night_Orangeblue);
				}
				break;
			case "black":
				color = "#818286";
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Black);
				} else {
					setTheme(R.style.AppTheme_night_Black);
				}
				break;
			case "premium":
				// Stored premium colours are hex digits without the leading mark, so "3F51B5"
				// becomes "#3F51B5" here.
				color = "#" + prefs.loadString("theme_primary");
				String statusBarColor = "#" + prefs.loadString("theme_status");
				String accentColor = "#" + prefs.loadString("theme_accent");
				if(nightmode == 0) {
					setTheme(R.style.AppTheme_dayy_Premium);
				} else {
					setTheme(R.style.AppTheme_night_Premium);
				}
				break;
		}

		setContentView(R.layout.hide);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null) {
			// Color.parseColor accepts only "#RRGGBB" or "#AARRGGBB" forms, so every colour string
			// built above has to follow one of them.
			toolbar.setBackgroundColor(Color.parseColor(color));
			toolbar.setVisibility(View.VISIBLE);
			// Alpha 255 makes the background fully opaque; onResume sets the same value again.
			toolbar.getBackground().setAlpha(255);
			setSupportActionBar(toolbar);

			if(getSupportActionBar() != null) {
				getSupportActionBar().setTitle(getString(R.string.options));
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			// From Lollipop on, the status bar is made transparent and the toolbar is padded down
			// by the system status bar height; if that dimension is not found, resId is 0 and the
			// padding stays 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.setStatusBarColor(Color.TRANSPARENT);

				int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				int statutsBarHeight = 0;
				if (resId > 0) {
					statutsBarHeight = getResources().getDimensionPixelSize(resId);
				}

				toolbar.setPadding(0, statutsBarHeight, 0, 0);
			}

		}

		// Positions 0 to 4 must match both the order of the taille_police array and the mapping in
		// onItemSelected; an empty or unknown stored value selects 2, "normal".
		int selected = 2;
		switch(prefs.loadString("readsize")) {
			case "verysmall":
				selected = 0;
				break;
			case "small":
				selected = 1;
				break;
			case "normal":
				selected = 2;
				break;
			case "big":
				selected = 3;
				break;
			case "verybig":
				selected = 4;
				break;
		}

		/**
		 * TAILLE DE LA POLICE
		 **/
		Spinner mSpinner = (Spinner) findViewById(R.id.policesize);
		if(mSpinner != null) {

			ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(this, R.array.taille_police, android.R.layout.simple_spinner_item);
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(mAdapter);
			mSpinner.setOnItemSelectedListener(this);
			mSpinner.setSelection(selected);
		}

		/**
		 * NOTIFICATIONS PUSH
		 **/
		pushBox = (CheckBox) findViewById(R.id.push);
		// Gray backgrounds are applied only when night mode is on with the "black" theme; the same
		// rule is repeated for each box below.
		if(prefs.loadInt("NIGHTMODE") == 1) {
			if(current_theme.equals("black")) {
				pushBox.setBackgroundColor(Color.GRAY);
			}
		}
		if(prefs.loadInt("pushenabled") == 1) {
			pushBox.setChecked(true);
		} else {
			pushBox.setChecked(false);
		}

		/**
		 * VIBREUR
		 */
		CheckBox vibreurBox = (CheckBox) findViewById(R.id.vibreur);
		if(prefs.loadInt("NIGHTMODE") == 1) {
			if(current_theme.equals("black")) {
				if(vibreurBox != null) {
					vibreurBox.setBackgroundColor(Color.GRAY);
				}
			}
		}
		if(vibreurBox != null) {
			if(prefs.loadInt("vibreur") == 1) {
				vibreurBox.setChecked(true);
			} else {
				vibreurBox.setChecked(false);
			}
		}

		/**
		 * NIGHTMODE
		 */
		CheckBox night = (CheckBox) findViewById(R.id.nightmode);
		if(night != null) {
			if (prefs.loadInt("NIGHTMODE") == 1) {
				night.setChecked(true);
			} else {
				night.setChecked(false);
			}
		}
		if(prefs.loadInt("NIGHTMODE") == 1) {
			if(current_theme.equals("black")) {
				if(night != null) {
					night.setBackgroundColor(Color.GRAY);
				}
			}
		}

		/**
		 * LITTLECARDS
		 */
		CheckBox littlecard = (CheckBox) findViewById(R.id.littlecards);
		if(littlecard != null) {
			if (prefs.loadInt("TYPE_DE_VUE") == 1) {
				littlecard.setChecked(true);
			} else {
				littlecard.setChecked(false);
			}
		}
		if(prefs.loadInt("NIGHTMODE") == 1) {
			if(current_theme.equals("black")) {
				if(littlecard != null) {
					littlecard.setBackgroundColor(Color.GRAY);
				}
			}
		}

		// Names and ids are parallel arrays; the loop below indexes names by the ids' length, so
		// there must be at least one name per id.
		String[] allcategorienames = prefs.loadStringArray("SUBSCRIBE_NAME");
		int[] allcategoriesid = prefs.loadIntArray("SUBSCRIBE_ID");
		String excludecat = prefs.loadString("EXCLUDE_CAT");

		//DEFAULT SONG
		SharedPreferences preferences = getSharedPreferences("sonnerie",MODE_PRIVATE);
		Uri default_ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		final Uri currentTone=Uri.parse(preferences.getString("sonnerie",default_ringtone.toString()));

		Ringtone currentRingtone = RingtoneManager.getRingtone(this, currentTone);
		String ringtonename = currentRingtone.getTitle(this);
		TextView sonnerie = (TextView) findViewById(R.id.sonnerie);
		if(sonnerie != null) {
			sonnerie.setText(ringtonename);
		}
		LinearLayout ringLayout = (LinearLayout) findViewById(R.id.ringlayout);
		if(ringLayout != null) {
			ringLayout.setOnClickListener(this);
		}

		LinearLayout add_cat = (LinearLayout) findViewById(R.id.add_cat);
		TextView sub_h = (TextView) findViewById(R.id.sub_h);

		String showabs = prefs.loadString("show_abonnement");
		// Only the exact value "0" hides the category list and its header; any other value, empty
		// included, keeps them visible.
		if(showabs.equals("0")) {
			if(add_cat != null) {
				add_cat.setVisibility(View.GONE);
			}
			if(sub_h != null) {
				sub_h.setVisibility(View.GONE);
			}
		}


		/**
		 * Generate all checkboxes for menu
		 */
		for (int i = 0; i < allcategoriesid.length; i++) {
			// Each box takes its category id as view id, which is how onClick rebuilds the "!id!"
			// marker; a box starts checked unless its marker is already in EXCLUDE_CAT.
			CheckBox dynamicCheck = new CheckBox(this);
			// Html.fromHtml turns markup and entities into plain text, so "A &amp; B" shows as "A
			// & B".
			dynamicCheck.setText(Html.fromHtml(allcategorienames[i]).toString());
			dynamicCheck.setId(allcategoriesid[i]);
			if(excludecat.contains("!" + allcategoriesid[i] + "!") == false) {
				dynamicCheck.setChecked(true);
			}
			if(prefs.loadInt("NIGHTMODE") == 1) {
				if(current_theme.equals("black")) {
					dynamicCheck.setBackgroundColor(Color.GRAY);
				}
			}
			dynamicCheck.setOnClickListener(this);

			if(add_cat != null) {
				add_cat.addView(dynamicCheck);
			}
		}



		String ua = prefs.loadString("ua");
		// Analytics runs only when a tracking id is stored; local hits are dispatched every 1800
		// seconds.
		if(ua.equals("") == false) {
			GoogleAnalytics mGA = GoogleAnalytics.getInstance(this);
			mGA.setLocalDispatchPeriod(1800);
			Tracker mTracker = mGA.newTracker(ua);
			mTracker.enableExceptionReporting(true);

			mTracker.setScreenName(getString(R.string.options));
			mTracker.send(new HitBuilders.ScreenViewBuilder().build()); //Log the screenview
		}
	}

	/**
	 * Maps spinner positions to size names, such as position 3 to "big"; any position outside 0 to
	 * 4 saves "normal".
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		String selection = "normal";
		if(pos == 0) {
			selection = "verysmall";
		} else if(pos == 1) {
			selection = "small";
		} else if(pos == 2) {
			selection = "normal";
		} else if(pos == 3) {
			selection = "big";
		} else if(pos == 4) {
			selection = "verybig";
		}
		prefs.saveString("readsize",selection);
	}

	/**
	 * Leaves the stored size as it was.
	 */
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// The up button closes the screen, and overridePendingTransition with 0 and 0 turns
			// off the exit animation.
			case android.R.id.home:
				finish();
				overridePendingTransition(0, 0);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Restores the toolbar's visibility and full opacity each time the screen comes back to the
	 * foreground.
	 */
	@Override public void onResume(){
		super.onResume();
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null) {
			toolbar.setVisibility(View.VISIBLE);
			toolbar.getBackground().setAlpha(255);
		}
	}
}

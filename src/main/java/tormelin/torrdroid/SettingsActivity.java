/*
 * Hosts a preference screen whose changes are written to shared preferences and pushed into the
 * torrent session. SettingsActivity only places SettingsFragment in the content view and, on back,
 * reports a theme change to its caller through result code 3. The fragment fills summaries in
 * onCreate, checks some edits in onPreferenceChange before they are stored, and reacts to stored
 * changes in onSharedPreferenceChanged, which is registered only between onResume and onPause.
 * Each engine update reads the current settings pack from SessionManager, changes it and applies
 * it back, and is skipped while no session exists. Proxy edits wait until the apply entry is
 * clicked.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.swig.session_handle;
import org.libtorrent4j.swig.settings_pack;

import base.BaseActivity;
import appcompat.ThemeHelper;
import app.torrent.SessionManager;

public class SettingsActivity extends BaseActivity {

	/**
	 * Set by the theme branch of onSharedPreferenceChanged and cleared in onBackPressed. Because
	 * it is static, it outlives the fragment that set it and is read by whichever activity
	 * instance handles back.
	 */
	public static boolean themeChanged;
	
	@Override
	public void attachBaseContext(final Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	public void onBackPressed() {
		// After a theme change, back returns result code 3 and finishes instead of using the
		// default back handling. The flag is reset so the next back behaves normally.
		if (SettingsActivity.themeChanged){
			SettingsActivity.themeChanged = false;
			setResult(3);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final FragmentManager fm = getFragmentManager();
		final SettingsFragment settingsFragment = new SettingsFragment();
        // Each creation, including one after a restore, replaces whatever is in the content view
        // with a new SettingsFragment.
        fm.beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }
	
	public static final class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener{
		
		/**
		 * True while the proxy address, port, peer and authentication entries are enabled. It is
		 * kept by setProxyFieldsEnabled and compared in the proxy_type branch, so the fields are
		 * toggled only when their state really changes.
		 */
		public boolean proxyActive;
		/**
		 * Mirrors whether the proxy apply entry is enabled. The first proxy edit enables it and a
		 * click on it disables it again. Being static, the value survives the fragment and is put
		 * back onto the entry each time the proxy screen opens.
		 */
		public static boolean proxyEnabled;

		public void setProxyApplyEnabled(final boolean enabled){
			findPreference("proxy_apply").setEnabled(enabled);
			SettingsFragment.proxyEnabled = enabled;
		}
		
		public void setProxyAuthEnabled(final boolean enabled){
			findPreference("proxy_username").setEnabled(enabled);
			findPreference("proxy_password").setEnabled(enabled);
		}
		
		/**
		 * Enabling turns the authentication entries on only when the needs-authentication switch
		 * is checked, and leaves them as they are when it is unchecked. Disabling always turns
		 * them off.
		 */
		public void setProxyFieldsEnabled(final boolean enabled){
			findPreference("proxy_address").setEnabled(enabled);
			findPreference("proxy_port").setEnabled(enabled);
			findPreference("proxy_also_peer").setEnabled(enabled);

			final Preference pr = findPreference("proxy_needs_authentication");
			pr.setEnabled(enabled);
			if (enabled && ((TwoStatePreference)pr).isChecked()){
				setProxyAuthEnabled(true);
			} else if (!enabled){
				setProxyAuthEnabled(false);
			}
			
			this.proxyActive = enabled;
		}
		
		@Override
		public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			// Request code 1 matches the storage_path chooser below.
			// The path is written straight to the preferences and the summary is updated by hand.
			if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null){
				if (data.hasExtra("return path")){
					final String extra = data.getStringExtra("return path");
					final Preference pref = findPreference("storage_path");
					pref.setSummary(extra);
		            final SharedPreferences.Editor editor = pref.getEditor();
		            editor.putString("storage_path", extra);
		            editor.apply();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		public void onCreate(final Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			
			final EditTextPreference etp = (EditTextPreference) findPreference("port");
			final InputFilter[] filterArray = new InputFilter[1];
	        filterArray[0] = new PortInputFilter();
			etp.getEditText().setFilters(filterArray);
			final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			final SessionManager sm = SessionManager.getInstance(getActivity());
			// Current listen port, or -1 while there is no session
			final int listenPort;
			if (sm.swig() == null) {
				listenPort = -1;
			} else {
				final session_handle handle = sm.swig();
				listenPort = handle.listen_port();
			}
			// A stored port wins. Otherwise the session's listen port is shown, and with neither
			// the field is empty. For example, with no stored port and no session the value is -1,
			// so both summary and text are blank.
			final int port = prefs.getInt("port", listenPort);
			String sPort = "";
			if (port!=-1) sPort = Integer.toString(port);
			etp.setSummary(sPort);
			etp.setText(sPort);
			etp.setOnPreferenceChangeListener(this);

	        final EditTextPreference etp2 = (EditTextPreference) findPreference("proxy_port");
	        // The proxy port field reuses the same filter array as the listen port field.
	        etp2.getEditText().setFilters(filterArray);
	        
	        // The summary follows the stored value: the dark and light values get their labels,
	        // any other value gets the default label, and a missing value leaves the summary null.
	        final ListPreference lp = (ListPreference) findPreference("theme");
	        final String pr = lp.getValue();
	        String summary = null;
	        if (pr != null){
	        	if (pr.equals(getString(R.string.pref_theme_value_dark))){
	        		summary = getString(R.string.pref_theme_dark);
	        	} else if (pr.equals(getString(R.string.pref_theme_value_light))){
	        		summary = getString(R.string.pref_theme_light);
	        	} else{
	        		summary = getString(R.string.pref_theme_default);       		
	        	}	
	        }
	        lp.setSummary(summary);

	        final Preference maxConRetries = findPreference("max_attempts");
	        maxConRetries.setOnPreferenceChangeListener(this);
	        final EditTextPreference maxDlSpeed = (EditTextPreference) findPreference("max_dl_speed");
	        // A rate limit of "0" is shown with the default summary text instead of the number,
	        // and the same text appears as the hint in the edit field.
	        final String maxDl = prefs.getString("max_dl_speed", "0");
	        maxDlSpeed.setText(maxDl);
	        maxDlSpeed.setSummary(maxDl.equals("0") ? getString(R.string.rate_limit_summary_default): maxDl);
	        maxDlSpeed.getEditText().setHint(R.string.rate_limit_summary_default);
	        maxDlSpeed.setOnPreferenceChangeListener(this);
	        final EditTextPreference maxUlSpeed = (EditTextPreference) findPreference("max_ul_speed");
	        final String maxUl = prefs.getString("max_ul_speed", "0");
	        maxUlSpeed.setText(maxUl);
	        maxUlSpeed.setSummary(maxUl.equals("0") ? getString(R.string.rate_limit_summary_default): maxUl);
	        maxUlSpeed.getEditText().setHint(R.string.rate_limit_summary_default);
	        maxUlSpeed.setOnPreferenceChangeListener(this);
	        
	        final ListPreference eLp = (ListPreference) findPreference("encrypt_conn");
	        eLp.setSummary(eLp.getEntry());
		}
		
		@Override
        public void onPause() {
			super.onPause();
            // Pairs with the registration in onResume, so stored changes made while the fragment
            // is not resumed do not run onSharedPreferenceChanged.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
		
		@Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
		
		@Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
			switch(preference.getKey()){
			case "port":
				final EditTextPreference etp = (EditTextPreference) preference;
				final String sPort =(String) newValue;
				// An empty port only shows an error toast. Nothing is written and nothing is sent
				// to the session.
				if (TextUtils.isEmpty(sPort)){
					Toast.makeText(getActivity(), R.string.toast_setting_error, 
							Toast.LENGTH_SHORT).show();
				} else{
					// The port is stored as an int, the summary is updated, and the session is
					// told to listen on the new port before the event is logged.
					final SharedPreferences.Editor edit = preference.getEditor();
					final int portNo = Integer.parseInt(sPort);
		            edit.putInt("port", portNo);
		            edit.apply();
		    		etp.setSummary(sPort);
		    		final SessionManager sm = SessionManager.getInstance(getActivity());
		    		sm.setListenPort(portNo);
		    		final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		            mFirebaseAnalytics.logEvent("port_preference_changed", null);
				}
				break;
			case "max_attempts":
			case "max_dl_speed":
			case "max_ul_speed":
				// The text is parsed and written back in normal form, so "0050" is stored as "50".
				// Text that is not an int is logged, and nothing is written here.
				final String newValStr = (String) newValue;
				try{
					final int newValInt = Integer.parseInt(newValStr);
					final SharedPreferences.Editor prefEditor = preference.getEditor();
					prefEditor.putString(preference.getKey(), String.valueOf(newValInt));
					prefEditor.apply();
				} catch(final NumberFormatException nfe){
					nfe.printStackTrace();
				}
				break;
			}
			return true;
		}
		
		@Override
		public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
			// Keys not handled here fall through to the default handling, and so do all the
			// handled keys except how_to_use, which returns true directly.
			switch(preference.getKey()){
			case "storage_path":
				final Intent intent = new Intent(getActivity(), FileChooserDialog.class);
				intent.putExtra("type", 2);
				startActivityForResult(intent, 1);
				break;
			
			case "proxy_settings":
				// Opening the proxy screen refreshes it from storage. findIndexOfValue gives -1
				// for an unknown value and 0 for the first entry, and only a higher index enables
				// the proxy fields.
				final ListPreference etp = (ListPreference) findPreference("proxy_type");
				int cur = etp.findIndexOfValue(etp.getValue());
				etp.setSummary(etp.getEntry());
				setProxyFieldsEnabled(cur > 0 ? true : false);

				final EditTextPreference proxyAddress = (EditTextPreference) findPreference("proxy_address");
				proxyAddress.setSummary(proxyAddress.getText());
				final EditTextPreference proxyPort = (EditTextPreference) findPreference("proxy_port");
				proxyPort.setSummary(proxyPort.getText());
				final EditTextPreference proxyUsername = (EditTextPreference) findPreference("proxy_username");
				proxyUsername.setSummary(proxyUsername.getText());
				// Restored from the static flag, so an edit that has not been applied keeps the
				// entry enabled across openings of the screen.
				final Preference proxyApply = findPreference("proxy_apply");
				proxyApply.setEnabled(SettingsFragment.proxyEnabled);
				
				break;
				
			case "proxy_apply":
				// The current settings pack goes through applyProxySettings with the stored
				// preferences and is sent back to the session. Without a session nothing is sent,
				// but the apply entry is still disabled.
				final SessionManager sm = SessionManager.getInstance(getActivity());
				if (sm.swig() != null){
					SettingsPack ss = sm.settings();
					ss = sm.applyProxySettings(ss, PreferenceManager.getDefaultSharedPreferences(sm.context));
					sm.applySettings(ss);
				}
				setProxyApplyEnabled(false);
				
				break;
				
			case "how_to_use":
				final Intent howToUseIntent = new Intent(getActivity(), AboutActivity.class);
				startActivity(howToUseIntent);
				return true;
				
			}
			
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// The entry for the changed key is looked up once here and used by most branches for
			// their summaries.
			final Preference pref = findPreference(key);
			final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			switch(key){
			case "encrypt_in":
			case "encrypt_out":
				final boolean enabled = sharedPreferences.getBoolean(key, true);
				// When a direction switch is off, that direction gets policy 2. When it is on, the
				// policy comes from the connection encryption list. Only the matching in or out
				// policy changes in the session.
				final int policy = !enabled ? 2 : AppUtils.parseCount(sharedPreferences.getString("encrypt_conn", getString(R.string.pref_encrypt_value_prefer)));
				final SessionManager smEnc = SessionManager.getInstance(getActivity());
				if (smEnc.swig() != null){
					final SettingsPack ssEnc = smEnc.settings();
					ssEnc.setInteger("encrypt_in".equals(key) ? settings_pack.int_types.in_enc_policy.swigValue() : settings_pack.int_types.out_enc_policy.swigValue(),
							SessionManager.encryptionSetting(policy));
					smEnc.applySettings(ssEnc);
				}
				break;
				
			case "encrypt_conn":
				final int mode = AppUtils.parseCount(sharedPreferences.getString("encrypt_conn", getString(R.string.pref_encrypt_value_prefer)));
				// Mode 2 disables and unchecks both direction switches, and any other mode enables
				// and checks them. Changing a switch persists it, which can bring this listener
				// back under the encrypt_in or encrypt_out key.
				final boolean directionsEnabled = mode != 2 ? true : false;
				
				final SwitchPreference encryptIn = (SwitchPreference) findPreference("encrypt_in");
				final SwitchPreference encryptOut = (SwitchPreference) findPreference("encrypt_out");
				encryptIn.setEnabled(directionsEnabled);
				encryptIn.setChecked(directionsEnabled);
				encryptOut.setEnabled(directionsEnabled);
				encryptOut.setChecked(directionsEnabled);
				pref.setSummary(((ListPreference) pref).getEntry());
				
				final SessionManager sm = SessionManager.getInstance(getActivity());
				if (sm.swig() != null){
					// Both directions get the same engine value, derived from the mode by
					// encryptionSetting.
					final int encryptionSetting = SessionManager.encryptionSetting(mode);
					
					SettingsPack ss = sm.settings();
					ss.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), encryptionSetting);
					ss.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), encryptionSetting);
					sm.applySettings(ss);
				}
				
				break;
				
			case "max_dl_speed":
				final String newSpeedDL = sharedPreferences.getString(key, "0");
				final SessionManager smDl = SessionManager.getInstance(getActivity());
				
				// The entry is multiplied by 1024 before it reaches the engine, so 500 becomes
				// 512000. An entry of 0 stays 0 and shows the default summary.
				int limitDl = AppUtils.parseCount(newSpeedDL) * 1024;
				
				// Like the other branches, the limit reaches the engine only while a session exists.
				if (smDl.swig() != null){
					final SettingsPack ssDl = smDl.settings();
					final settings_pack packDl = ssDl.swig();
					packDl.set_int(settings_pack.int_types.download_rate_limit.swigValue(), limitDl);
					smDl.applySettings(ssDl);
				}
				// The summary is updated even when no session exists and the limit is not sent.
				pref.setSummary(newSpeedDL.equals("0") ? getString(R.string.rate_limit_summary_default) : newSpeedDL);
				
				break;
				
			case "max_ul_speed":
				final String newSpeedUL = sharedPreferences.getString(key, "0");
				final SessionManager smUl = SessionManager.getInstance(getActivity());
				// Uses the same conversion as the download branch, so an entry of 64 becomes a
				// limit of 65536.
				Integer limitUl = AppUtils.parseCount(newSpeedUL) * 1024;
				
				if (smUl.swig() != null){
					final SettingsPack ssUl = smUl.settings();
					final settings_pack packUl = ssUl.swig();
					packUl.set_int(settings_pack.int_types.upload_rate_limit.swigValue(), limitUl);
					smUl.applySettings(ssUl);
				}
				pref.setSummary(newSpeedUL.equals("0") ? getString(R.string.rate_limit_summary_default) : newSpeedUL);
				
				break;
			
			case "proxy_type":
				final String proxyNoneString = getString(R.string.pref_proxy_type_none_value);
				final String proxyTypeString = sharedPreferences.getString(key, proxyNoneString);
				pref.setSummary(((ListPreference) pref).getEntry());
				// Any type other than the none value counts as a proxy, and the fields are toggled
				// only when that differs from proxyActive.
				final boolean cusProxyEnabled = proxyNoneString.equals(proxyTypeString) ? false : true;
				if (this.proxyActive != cusProxyEnabled){
					setProxyFieldsEnabled(cusProxyEnabled);
				}
				// Every proxy branch enables apply only when it is not already enabled. The change
				// itself reaches the session only through the proxy_apply click.
				if (!SettingsFragment.proxyEnabled) setProxyApplyEnabled(true);

				break;
				
			case "proxy_address":
				final EditTextPreference proxyAddress = (EditTextPreference) pref;
				proxyAddress.setSummary(proxyAddress.getText());
				if (!SettingsFragment.proxyEnabled) setProxyApplyEnabled(true);
				break;
				
			case "proxy_port":
				final EditTextPreference proxyPort = (EditTextPreference) pref;
				proxyPort.setSummary(proxyPort.getText());
				if (!SettingsFragment.proxyEnabled) setProxyApplyEnabled(true);
				break;
				
			case "proxy_also_peer":
				if (!SettingsFragment.proxyEnabled) setProxyApplyEnabled(true);
				break;
				
			case "proxy_needs_authentication":
				final boolean checkedProxyAuth = ((TwoStatePreference) pref).isChecked();
				setProxyAuthEnabled(checkedProxyAuth);
				if (!SettingsFragment.proxyEnabled) setProxyApplyEnabled(true);
				break;
				
			case "proxy_username":
				final EditTextPreference proxyUsername = (EditTextPreference) pref;
				proxyUsername.setSummary(proxyUsername.getText());
				if (!SettingsFragment.proxyEnabled) setProxyApplyEnabled(true);
				break;
				
			case "proxy_password":
				final EditTextPreference proxyPassword = (EditTextPreference) pref;
				// The password text is never shown. A stored password appears as eight asterisks,
				// and an empty one as a blank summary.
				proxyPassword.setSummary(TextUtils.isEmpty(proxyPassword.getText()) ? "" : "********");
				if (!SettingsFragment.proxyEnabled) setProxyApplyEnabled(true);
				break;
				
			case "theme":
				String summary = null;
				final String pr = sharedPreferences.getString(key, getString(R.string.pref_theme_value_default));
				if (pr.equals(getString(R.string.pref_theme_value_default))){
					// Above SDK level 28 the default theme follows the system night setting. On
					// older levels AppCompat's battery-saver mode is used instead.
					if (Build.VERSION.SDK_INT > 28) {
						ThemeHelper.applyTheme(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
					} else {
						ThemeHelper.applyTheme(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
					}
		       		summary = getString(R.string.pref_theme_default);       	
		        } else{
		        	// Any stored value other than default or light is treated as dark.
		        	if (pr.equals(getString(R.string.pref_theme_value_light))){
		        		ThemeHelper.applyTheme(AppCompatDelegate.MODE_NIGHT_NO);
		        		summary = getString(R.string.pref_theme_light);
		        	} else{
		        		ThemeHelper.applyTheme(AppCompatDelegate.MODE_NIGHT_YES);
			        	summary = getString(R.string.pref_theme_dark);
		        	}
		        }
                pref.setSummary(summary);
				SettingsActivity.themeChanged = true;
				
				break;

			case "randomize_port":
				final TwoStatePreference startAuto = (TwoStatePreference) pref;
				final boolean startStatus = startAuto.isChecked();
				if (startStatus){
					final SessionManager smr = SessionManager.getInstance(getActivity());
					// Random listen port between 37000 and 57000
					final int randomPort = (int) (Math.random() * 20001.0) + 37000;
					// The random port is stored under random_port and leaves the user's port
					// setting untouched. Unchecking the switch returns the session to that stored
					// port, or to 6881 when none is stored.
					final SharedPreferences.Editor portEditor = PreferenceManager.getDefaultSharedPreferences(smr.context).edit();
					portEditor.putInt("random_port", randomPort);
					portEditor.apply();
		    		smr.setListenPort(randomPort);
				} else{
					SessionManager.getInstance(getActivity()).setListenPort(sharedPreferences.getInt("port", 6881));
				}
				// The event is logged whether the switch was turned on or off.
				mFirebaseAnalytics.logEvent("random_port_preference_changed", null);
				break;
				
			case "wifi_only":
				final Intent intentWifi = new Intent("tormelin.torrdroid.WIFI_SETTINGS_CHANGED");
				// setPackage limits the broadcast to receivers inside this app.
				intentWifi.setPackage(getActivity().getPackageName());
				getActivity().sendBroadcast(intentWifi);
				break;
			}
		}
		
	}
}

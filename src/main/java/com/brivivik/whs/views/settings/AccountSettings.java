/*
 * Builds the account settings screen from preferences_account and keeps it in step with the
 * account and feature flags. onCreate removes the entries that do not apply: logout or unpair
 * depending on pairing, managed devices, media player names and the cellular category. It then
 * wires the listeners. updateNicknames rebuilds one nickname row per headed media player, at start
 * and again after the active player or a nickname changes. _currentNicknamePref tracks the row
 * being edited so its player id can be saved and passed back to updateNicknames after recreation.
 * onDestroy detaches the listeners this fragment set.
 */
package com.brivivik.whs.views.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.preferences.MoxiNicknameEditor;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;
import com.brivivik.whs.views.settings.preferences.MoxiSwitchPreference;
import com.brivivik.whs.views.settings.preferences.NicknamePreference;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class AccountSettings extends BasePreferenceFragment  implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, MoxiSwitchPreference.OnSwitchPreferenceChangeListener
{
	/**
	 * Prefix of every nickname row key. Rows are keyed prefix_identity, so contains() picks them
	 * out in the listeners.
	 */
	private static final String NICK_PREF_KEY = "pref_moxi_nickname";
	/**
	 * Serves both as the extras key holding a row's player id and as the saved-state key for the
	 * row being edited.
	 */
	private static final String MOXI_ID_KEY = "moxi_id";

	/**
	 * Set when a nickname row is clicked, changed or restored, and cleared when its dialog is
	 * dismissed.
	 */
	NicknamePreference _currentNicknamePref;
	AlertDialog _alertDialog;
	MoxiSwitchPreference _accountUsagePref;
	MoxiSwitchPreference _playerCellularStreaming;

	/**
	 * Hook to display terms of use activity and to prepare the nickname dialogs.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Opens the terms of use screen, sliding it in from the right, and consumes the click.
		if (preference.getKey().contentEquals("terms_of_use")) {
			Intent termsOfUseI = new Intent(getActivity(), TermsOfUseActivity.class);
			startActivity(termsOfUseI);
			getActivity().overridePendingTransition(R.anim.slide_in_right, 0);
			return true;

		} else if (preference.getKey().contains(NICK_PREF_KEY)) {

			// The row's extras carry the player id, which is looked up in the active account. The
			// dialog is seeded with the current nickname so it opens showing the stored name.
			IMoxi m = Moxi.activeMoxi().getAccount().getMoxis().get(preference.getExtras().getString(MOXI_ID_KEY));
			NicknamePreference currentNicknamePref = (NicknamePreference) preference;
			currentNicknamePref.setInitialValue(m.getNickname());
			Dialog dialog = currentNicknamePref.getDialog();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The dialog can be dismissed after the fragment is detached, when there is no
					// activity whose keyboard could be hidden.
					if (getActivity() != null) {
						_currentNicknamePref = null;
						MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100);
					}
				}
			});
			_currentNicknamePref = (NicknamePreference) preference;
			return true;
		}
		// Returning false leaves other preferences to their default click handling.
		return false;
	}

	/**
	 * Hook listener for setting changes.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey() != null) {

			/**
			 *  Hook up the screen to handle Moxi selection.
			 */
			if (preference.getKey().equals("pref_active_moxi")) {

				// The list value is the chosen player's identity; it is set on the list and then
				// used to activate that player.
				String newKey = (String) newValue;
				((ListPreference)preference).setValue(newKey);
				IMoxi activeMoxi = Moxi.activeMoxi().getAccount().getMoxis().get(newKey);
				activeMoxi.activate();
				// the list of nicknames need to be recomputed
				updateNicknames(null);
			/**
			 *  handles hiding keyboard on references
			 */
			} else if (preference.getKey().contains(NICK_PREF_KEY)) {
				_currentNicknamePref = (NicknamePreference) preference;
				if (_currentNicknamePref.getDialog() != null) {
					// The soft keyboard is hidden through the dialog window's token, because the
					// input belonged to that dialog.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_currentNicknamePref.getDialog().getWindow().getDecorView().getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
				}

				// get the Moxi we're working with
				IMoxi m = Moxi.activeMoxi().getAccount().getMoxis().get(preference.getExtras().getString(MOXI_ID_KEY));
				// The nickname is saved through MoxiNicknameEditor, and then the rows are rebuilt
				// so their titles are read again from the players.
				new MoxiNicknameEditor(m).setNickname((String) newValue);

				// the list of nicknames need to be recomputed
				updateNicknames(null);
			}
		}
		// Always true, so the framework accepts every new value.
		return true;
	}

	/**
	 * Set up the list of nicknames.
	 */
	private void updateNicknames(String currentMoxiId) {
		// Position of the row being added, used to pick its background.
		int preferenceCount = 0;
		PreferenceCategory nicknames = (PreferenceCategory) findPreference("setting_account_nicknames");
		// Listeners are detached before removeAll so the discarded rows no longer call back into
		// this fragment.
		for(int i = 0; i < nicknames.getPreferenceCount();i++){
			nicknames.getPreference(i).setOnPreferenceChangeListener(null);
			nicknames.getPreference(i).setOnPreferenceClickListener(null);
		}
		nicknames.removeAll();

		List<IMoxi> moxis = null;
		boolean noMoxis = false;
		IMoxi currentMoxi = Moxi.activeMoxi();
		// Having no active player or account is treated the same as an empty list.
		if (currentMoxi == null || currentMoxi.getAccount() == null) {
			noMoxis = true;

		// Otherwise, get the list of headed Moxis from the account and check
		// that it's not empty.
		} else {
			IMoxiAccount account = currentMoxi.getAccount();
			// Copied into a new list before iterating.
			moxis = new ArrayList<IMoxi>(account.getSortedHeadedMoxis());
			if (moxis.size() < 1) {
				noMoxis = true;
			}
		}

		if(!noMoxis) {
			for (IMoxi m : moxis) {
				NicknamePreference nickPref = new NicknamePreference(getActivity());
				nickPref.setTitle(m.getNickname());
				nickPref.setPersistent(false);
				nickPref.setEnabled(true);
				nickPref.getExtras().putString(MOXI_ID_KEY, m.getIdentity());
				nickPref.setKey(NICK_PREF_KEY + "_" + m.getIdentity());
				// Re-selects the row whose id was saved before recreation.
				if (currentMoxiId != null && currentMoxiId.equals(m.getIdentity())) {
					_currentNicknamePref = nickPref;
				}
				nickPref.setOnPreferenceClickListener(this);
				nickPref.setOnPreferenceChangeListener(this);
				EditText dialogEditText = nickPref.getEditText();
				dialogEditText.setSingleLine(true);
				dialogEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				dialogEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// The background follows the row's place in the list. With three players, rows 0,
				// 1 and 2 get the first, middle and last backgrounds, and a single player gets the
				// plain one.
				if(preferenceCount == 0 && moxis.size() > 1){
					nickPref.setBackgoundResourse(R.drawable.setting_pf_bg_first_item_list);
				}else if(preferenceCount == moxis.size()-1 && moxis.size() > 1){
					nickPref.setBackgoundResourse(R.drawable.setting_pf_bg_last_item_list);
				}else if(moxis.size() > 1){
					nickPref.setBackgoundResourse(R.drawable.setting_bg_pf_middle_item_list);
				}else{
					nickPref.setBackgoundResourse(R.drawable.setting_preference_backgound);
				}
				nickPref.setLayoutResource(R.layout.custom_preference_layout);
				nicknames.addPreference(nickPref);
				preferenceCount++;
			}

			// Now add an item with instructions.
			Preference noticePref = new Preference(getActivity());
			noticePref.setLayoutResource(R.layout.settings_hint_preference);
			noticePref.setTitle(getString(R.string.pref_account_summary_media_player_names));
			noticePref.setPersistent(false);
			noticePref.setSelectable(false);
			nicknames.addPreference(noticePref);

			// No media players: show a placeholder if they are supported, otherwise remove the list
		} else if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
			EditTextPreference none = new EditTextPreference(getActivity());
			none.setTitle(getString(R.string.pref_account_label_media_player_names_none));
			none.setPersistent(false);
			none.setEnabled(false);
			none.setSelectable(false);
			none.setLayoutResource(R.layout.custom_preference_layout);
			nicknames.addPreference(none);

		} else {
			PreferenceScreen prefetence = getPreferenceScreen();
			prefetence.removePreference(nicknames);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every preference looked up below comes from this resource, so it must be loaded first.
		addPreferencesFromResource(R.xml.preferences_account);

		boolean paired = MoxiSharedPreferences.getInstance().getBoolean("account_paired", false);
		IMoxiAccount account = MoxiAccount.activeAccount();
		// Remove the logout/unpair options based on whether we're paired or not.
		PreferenceCategory top = (PreferenceCategory) findPreference("account_top");
		ButtonPreference logout = (ButtonPreference) findPreference("account_logout");
		// Unpaired accounts keep only the logout button, and paired ones keep only the unpair
		// button.
		if (!paired) {
			if (account != null) {
				logout.setTitle(account.getPortalIdentity());
				// The username line is shown only when neither web login nor pairing is supported.
				if (!MoxiSharedPreferences.getInstance().getBoolean("auth_web_login", false)
						&& !MoxiSharedPreferences.getInstance().getBoolean("auth_supports_pairing", false)) {
			    logout.setSummary(account.getUsername());
			  }
			}

			logout.setWidgetOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
                    MoxiSharedPreferences.displayAlert("alert_logout_confirmation", new MoxiSharedPreferences.OnAlertButtonListener() {
                        @Override
                        public void onClick(int alert_id, int button_id) {
                            // In this confirmation the negative button is the one that confirms
                            // and sends account.deauthorize; any other button does nothing.
                            if(button_id==DialogInterface.BUTTON_NEGATIVE){
                                sendNotification("account.deauthorize");
                            }
                        }
                    });

				}
			});
		} else {
			top.removePreference(logout);
		}

		ButtonPreference unpair = (ButtonPreference) findPreference("account_unpair");
		if (paired) {
		    unpair.setWidgetOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
                    MoxiSharedPreferences.displayAlert("alert_unpair_confirmation", new MoxiSharedPreferences.OnAlertButtonListener() {
						@Override
						public void onClick(int alert_id, int button_id) {
							// The same rule as for logout applies: only the negative button sends
							// account.deauthorize.
							if(button_id== DialogInterface.BUTTON_NEGATIVE){
									sendNotification("account.deauthorize");
								}
						}
					});
			    }
		    });
		} else {
		    top.removePreference(unpair);
		}

		// Device management is offered only when streaming is enabled and
		// mobile_setting_managedevices is true.
		if (!(MoxiDefaults.defaults().streamingEnabled() && MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_managedevices", false) == true)) {
			Preference manageDevicePref = findPreference("account_mobile_devices");
			top.removePreference(manageDevicePref);
		}

		// Here is where the hook will be for the terms of use link.
		findPreference("terms_of_use").setOnPreferenceClickListener(this);

		Preference namePrefs = findPreference("setting_account_nicknames");
		if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
			namePrefs.setTitle(R.string.pref_account_category_media_player_names);
			// A saved player id restores which nickname row was being edited.
			if (savedInstanceState != null) {
				updateNicknames(savedInstanceState.getString(MOXI_ID_KEY));
			} else {
				updateNicknames(null);
			}
		} else {
			PreferenceScreen pref = getPreferenceScreen();
			pref.removePreference(namePrefs);
		}
		
		Preference version = findPreference("buildVersionText");
		version.setTitle(MoxiSharedPreferences.getInstance().buildVersionText());
		
		_accountUsagePref = (MoxiSwitchPreference) findPreference("account_usage");
		_accountUsagePref.setOnSwitchPreferenceChangeListener(this);

		// This flag defaults to true, so the cellular category shows unless the flag is set to
		// false, provided streaming and cellular are both enabled.
		Boolean showMobile = MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_showcellular", true);
		if (MoxiDefaults.defaults().streamingEnabled() && MoxiDefaults.defaults().cellularEnabled() && showMobile){
			_playerCellularStreaming = (MoxiSwitchPreference)  findPreference("player_watch_over_wwan");
			_playerCellularStreaming.setOnSwitchPreferenceChangeListener(this);
			// The switch's default reflects the stored player_watch_over_wwan value.
			_playerCellularStreaming.setDefaultValue(MoxiSharedPreferences.getInstance().getBoolean("player_watch_over_wwan", false));
		}else{
			PreferenceCategory category = (PreferenceCategory) findPreference("account_category_player");
			// The category is removed only when it is found.
			if(category!=null)
			getPreferenceScreen().removePreference(category);
		}
	}


	public void onDestroy() {
		if (_alertDialog != null) {
			_alertDialog.cancel();
		}
		// Listeners are detached so the switches and nickname rows no longer call back into this
		// fragment once it is destroyed.
		if(_accountUsagePref!=null){
			_accountUsagePref.setOnSwitchPreferenceChangeListener(null);
		}
		
		if(_playerCellularStreaming!=null)
			_playerCellularStreaming.setOnSwitchPreferenceChangeListener(null);
		

		PreferenceCategory nicknames = (PreferenceCategory) findPreference("setting_account_nicknames");
		if(nicknames!=null){
			for(int i =0; i < nicknames.getPreferenceCount();i++){
				nicknames.getPreference(i).setOnPreferenceChangeListener(null);
				nicknames.getPreference(i).setOnPreferenceClickListener(null);
			}
			nicknames.removeAll();
		}
		super.onDestroy();	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the player id of the row being edited, which onCreate later passes to
		// updateNicknames.
		if (_currentNicknamePref != null) {
			outState.putString(MOXI_ID_KEY, _currentNicknamePref.getExtras().getString(MOXI_ID_KEY));
		}
			super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSwitchPreferenceChange(Preference preference,Object newValue) {
		if(preference==_accountUsagePref){
			final MoxiSwitchPreference prefAccount = (MoxiSwitchPreference) preference;
			// Turning usage off needs confirmation. The negative button sends the notification
			// derived from this key, and any other button turns the switch back on.
			if((Boolean)newValue==false){
				final String notification = getNotificationFromKey(preference.getKey());
                String message ="alert_usage_disable_confirmation";

                MoxiSharedPreferences.displayAlert(message, new MoxiSharedPreferences.OnAlertButtonListener() {
                    @Override
                    public void onClick(int alert_id, int button_id) {
                        if (button_id == DialogInterface.BUTTON_NEGATIVE) {
                            sendNotification(notification);
                        } else {
                        	prefAccount.setChecked(true);
                        }
                    }
                });
			}else{
				// Turning usage on sends the notification for the key at once.
				sendNotificationKey(preference.getKey());
			}
		}else if(preference==_playerCellularStreaming){
            boolean allowCellular = (Boolean) newValue;
            Log.i("alert", "allow celular = " + allowCellular);
             final MoxiSwitchPreference prefCellular = (MoxiSwitchPreference)preference;
            // Enabling cellular streaming stores true only if the negative button is pressed, and
            // the switch is set to match. Disabling stores false at once, with no prompt.
            if (allowCellular) {
                MoxiSharedPreferences.displayAlert("alert_wwan_streaming_confirmation", new MoxiSharedPreferences.OnAlertButtonListener() {
                    @Override
                    public void onClick(int alert_id, int button_id) {
                        boolean accept = (button_id == DialogInterface.BUTTON_NEGATIVE);
                        Log.i("alert", "accept celular = " + accept);
                        MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", accept);
                        prefCellular.setChecked(accept);
                    }
                });
            }else{
            	MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", false);
            }
        }
		// Returns true in every case, so the switch shows the new state immediately and the alert
		// callbacks adjust it afterwards.
		return true;
	}

}

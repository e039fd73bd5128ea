/*
 * Fragment that turns the active Moxi into a remote control, with four input modes (button remote,
 * text keyboard, gesture trackpad, voice) that take turns in one content container. The first mode
 * comes from a stored ordinal. Later switches come from the action-bar navigation controller,
 * which calls switchRemoteType to inflate that mode's layout and run its setup method. Each mode
 * ends in sendRemoteControlKey or sendRemoteControlGoto calls on Moxi.activeMoxi(). Receivers
 * registered in onCreateView and removed in onDestroyView refresh the offline overlay, menu title
 * and keyboard hint, and rebuild the voice rules when the locale changes.
 */
package com.brivivik.whs.views.tabs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.commands.KeyCommand;
import com.brivivik.whs.util.voice.VoiceRule;
import com.brivivik.whs.util.voice.VoiceRulesController;
import com.brivivik.whs.views.overlays.RemoteOptionsOverlay;
import com.brivivik.whs.views.remote.GestureGridAdapter;
import com.brivivik.whs.views.remote.TrackpadController;
import com.brivivik.whs.views.tabs.adapters.RemotePagerAdapter;
import com.brivivik.whs.views.utils.tabs.RemoteNavigationController;
import com.brivivik.whs.widgets.RemoteButton;

import java.util.ArrayList;
import java.util.Locale;

public class RemoteTab extends BaseFragment implements View.OnClickListener {

    private final static String TAG = "RemoteTab";
    /**
     * Request code passed to startActivityForResult in promptSpeechInput; onActivityResult only
     * handles results that carry this same value.
     */
    public final int REQ_CODE_SPEECH_INPUT = 100;

    public interface OnRemoteNavigationClickListener {
        public void onRemoteNavigationClick(RemoteType remoteType);
    }

    public enum RemoteType {
        REMOTE,
        KEYBOARD,
        GESTURE,
        VOICE
    }

    private BroadcastReceiver _receiver;
    private BroadcastReceiver _localeReceiver;
    private ViewPager _pager;
    private Button _phoneMenuButton;
    private RemoteType _currentType;
    /**
     * Page shown by the phone remote pager, updated on each page selection and shifted on
     * rotation, so switchRemoteType can reopen the same page after the content is rebuilt.
     */
    private int _currentViewPagerPos = 0;
    /**
     * Read by setupPhoneView to pick the portrait or landscape pager layout; set here and in
     * onConfigurationChanged.
     */
    private int _currentOrientation;
    private TextView _moxiOfflineLabel;
    private TextView _moxiOfflineLink;
    private View _moxiOfflineOverlayView;
    private EditText _keyboardInput;
    private RemotePagerAdapter _pagerAdapter;
    private TrackpadController _remoteGestureController;
    private View _trackpadLayout;
    private TextView _voiceInputText;
    private VoiceRulesController _voiceController;
    private OnRemoteNavigationClickListener _navigationListener;
    private RemoteNavigationController _navigationController;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        final View curView = inflater.inflate(R.layout.fragment_remote, container, false);
        _moxiOfflineOverlayView = curView.findViewById(R.id.fragment_remote_disabled_overlay);
        _moxiOfflineLabel = (TextView) curView.findViewById(R.id.fragment_remote_disabled_label);

        _moxiOfflineLink = (TextView) curView.findViewById(R.id.fragment_remote_disabled_link);
        _moxiOfflineLink.setTextColor(BaseApplication.getBrandColor());
        _moxiOfflineLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMoxiOffline();
            }
        });

        // Moxi activation and IP updates arrive as broadcasts
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onDestroyView sets this field to null after unregistering, so a broadcast that
                // arrives after teardown is ignored instead of touching views that are gone.
                if (_receiver != null) {
                    if ("moxi.activate".equals(intent.getAction())) {
                        heedMoxiActivate();
                    } else if ("moxi_ip_updated".equals(intent.getAction())) {
                        heedMoxiIPUpdated();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("moxi.activate");
        filter.addAction("moxi_ip_updated");
        BaseApplication.registerNotificationReceiver(_receiver, filter);

        // Recorded before the first switchRemoteType call so setupPhoneView sees the right
        // orientation when the remote mode is the initial one.
        _currentOrientation = getResources().getConfiguration().orientation;

        // Captures curView, so every navigation click swaps content inside the view inflated here.
        _navigationListener = new OnRemoteNavigationClickListener() {
            @Override
            public void onRemoteNavigationClick(RemoteType type) {
                switchRemoteType((ViewGroup) curView, type);
            }
        };

        IntentFilter filter2 = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        _localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-initialize voice controller if locale changes at runtime
                _voiceController = new VoiceRulesController();
            }
        };
        BaseApplication.registerNotificationReceiver(_localeReceiver, filter2);

        // The stored int is used as an enum ordinal, so reordering RemoteType changes which mode
        // opens; when nothing is stored the default ordinal is KEYBOARD's, 1.
        RemoteType remoteType = RemoteType.values()[MoxiSharedPreferences.getInstance().getInt("current_remote_tab", RemoteType.KEYBOARD.ordinal())];
        switchRemoteType((ViewGroup) curView, remoteType);

        setHasOptionsMenu(true);
        return curView;
    }

    @Override
    public void onStart() {
        super.onStart();

        updateMoxiLabel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actions_remote, menu);

        MenuItem item = menu.findItem(R.id.help);

        // Help entry shows only when AlertHandler provides a non-null, non-empty help URL.
        if (item != null) {
            item.setVisible(AlertHandler.getHelpUrl() != null && !AlertHandler.getHelpUrl().isEmpty());
        }

        // Runs on every options-menu creation, replacing the action bar's custom view and building
        // a new navigation controller each time.
        initCustomNavigationView();
    }

    @Override
    public  void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.options);
        if (menuItem != null) {
            // Tints the options icon each time the menu is prepared; the remote item is hidden
            // because this fragment is already the remote.
            ColorImageHelper.colorize(menuItem.getIcon(), false);
        }
        menuItem = menu.findItem(R.id.remote);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.options) {
            RemoteOptionsOverlay remoteOptionsOverlay = new RemoteOptionsOverlay();
            // Target fragment with request code 0 lets the overlay reach this fragment through
            // getTargetFragment.
            remoteOptionsOverlay.setTargetFragment(this, 0);
            addOptionsFragment(remoteOptionsOverlay);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_receiver != null) {
            // Both receivers were registered in onCreateView; nulling the fields here also arms
            // the null check inside the first receiver.
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
        if (_localeReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_localeReceiver);
            _localeReceiver = null;
        }
    }

    /**
     * Walks the whole view tree recursively; containers are tested first, so only leaf views are
     * checked for RemoteButton and bound to this fragment's onClick.
     */
    public void assignClickHandlers(ViewGroup viewGroup) {
        for (int x = 0; x < viewGroup.getChildCount(); x++) {
            if (viewGroup.getChildAt(x) instanceof ViewGroup) {
                assignClickHandlers((ViewGroup) viewGroup.getChildAt(x));
            } else {
                if (viewGroup.getChildAt(x) instanceof RemoteButton) {
                    viewGroup.getChildAt(x).setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof RemoteButton) {
            RemoteButton remoteButton = (RemoteButton) v;

            // GOTO buttons send a goto with the button's identity; every other RemoteButton type
            // sends that identity as a key.
            if (remoteButton.getRemoteButtonType() == RemoteButton.RemoteButtonType.GOTO) {
                Moxi.activeMoxi().sendRemoteControlGoto(remoteButton.getIdentity());
            } else {
                Moxi.activeMoxi().sendRemoteControlKey(remoteButton.getIdentity());
            }
        } else if (v.getId() == R.id.remote_menu) {
            Moxi.activeMoxi().sendRemoteControlKey("menu");
        }


    }

    private void switchRemoteType(ViewGroup root, RemoteType type) {

        _currentType = type;
        // Stays 0 only if no case matches; the guard below skips inflation in that case, since
        // layout resource ids are positive.
        int remoteView = 0;
        switch (type) {
            case REMOTE:
                remoteView = R.layout.remote_tab;
                break;
            case KEYBOARD:
                remoteView = R.layout.keyboard_tab;
                break;
            case GESTURE:
                remoteView = R.layout.gesture_tab;
                break;
            case VOICE:
                remoteView = R.layout.remote_voice_tab;
                break;
        }

        if (remoteView > 0 && root != null) {
            ViewGroup contentView = (ViewGroup) root.findViewById(R.id.fragment_remote_content);
            if (contentView != null) {
                contentView.removeAllViews();
                // Inflated with no parent, so the new mode's layout replaces whatever mode was
                // shown before in the same container.
                contentView.addView(getActivity().getLayoutInflater().inflate(remoteView, null));
                // Detaches and drops any pager from the previous build, so setupPhoneView starts
                // from the newly inflated pager.
                if (_pager != null) {
                    _pager.setAdapter(null);
                    _pager = null;
                    _pagerAdapter = null;
                }

                if (_currentType == RemoteType.REMOTE) {
                    // Only phones get the paged remote; on other devices the remote layout is used
                    // as is, and click handlers are bound in both cases.
                    if (MoxiDefaults.defaults().isPhone()) {
                        setupPhoneView(root);
                    }
                    assignClickHandlers(contentView);
                } else if (_currentType == RemoteType.KEYBOARD) {
                    setupKeyboardView(root);
                } else if (_currentType == RemoteType.GESTURE) {
                    setupGestureView(root);
                } else if (_currentType == RemoteType.VOICE) {
                    setupVoiceView(root);
                }
            }
        }
    }

    private void setupKeyboardView(ViewGroup root) {
        _keyboardInput = (EditText) root.findViewById(R.id.remote_keyboard_editText);
        updateRemoteKeyboardPlaceholder();
        // Only the IME Send action is handled: the whole field text goes out as remote keys and
        // the field is cleared; returning false for other actions leaves them to the default
        // handling.
        _keyboardInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    new KeyCommand(Moxi.activeMoxi()).sendRemoteControlKeys(_keyboardInput.getText().toString(), true);
                    _keyboardInput.setText("");
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Clear button only empties the field; nothing is sent to the Moxi.
        final ImageButton clearBtn = (ImageButton) root.findViewById(R.id.clear_input_btn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _keyboardInput.setText("");
            }
        });

        _keyboardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputText = s.toString();
                String noSpaceUpper = inputText.toUpperCase();
                // Text is upper-cased and run through convertRemoteControlKeys; if that changes
                // it, the field is rewritten, which fires this watcher again.
                String noSpaceUpperReplaced = KeyCommand.convertRemoteControlKeys(noSpaceUpper);
                // This equality check ends the repeat once the text is already in converted form.
                // For example, typing "a" becomes "A" (plus any key conversion), and the second
                // pass sees no change.
                if (!inputText.equals(noSpaceUpperReplaced)) {
                    _keyboardInput.setText(noSpaceUpperReplaced);
                    // setText resets the cursor, so it is moved back to the end to let typing
                    // continue after the rewritten text.
                    _keyboardInput.setSelection(_keyboardInput.getText().length());
                }

                // Visibility follows every change, including the clear button's own setText(""),
                // which hides it again.
                clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // hide the keyboard if they tap on the keyboard layout somewhere other than the EditText
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so taps still reach the views
                // beneath while the soft keyboard is hidden after 100 ms.
                MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100);
                return false;
            }
        });

        // hide the keyboard if they move focus away from the EditText
        _keyboardInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Posting delays the check until the focus change has been applied, and the
                // keyboard is hidden only when focus was lost.
                _keyboardInput.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!hasFocus) {
                            MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100);
                        }
                    }
                });
            }
        });
    }

    private void setupGestureView(ViewGroup root) {
        _trackpadLayout = root.findViewById(R.id.trackpad_layout);
        Resources resources = root.getResources();
        configureGestureOrientation(resources.getConfiguration().orientation);
        _remoteGestureController = new TrackpadController(_trackpadLayout);
        // The trackpad controller gets all touches on the trackpad area; the gesture grid, if the
        // layout has one, is filled by GestureGridAdapter.
        _trackpadLayout.setOnTouchListener(_remoteGestureController);
        GridView gridView = (GridView) root.findViewById(R.id.gesture_grid);

        if (gridView != null) {
            gridView.setAdapter(new GestureGridAdapter(gridView.getContext()));
        }
    }

    private void setupVoiceView(ViewGroup root) {
        ImageButton voiceButton = (ImageButton) root.findViewById(R.id.btnSpeak);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeechInput();
            }
        });

        _voiceInputText = (TextView) root.findViewById(R.id.txtSpeechInput);
        // Each entry into voice mode builds a new rules controller; the locale receiver also
        // replaces it.
        _voiceController = new VoiceRulesController();
    }

    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition language follows the device default locale, sent as a BCP 47 tag such as
        // "en-US".
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getText(R.string.remote_voice_prompt_label));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getText(R.string.remote_voice_unsupported_label),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        _currentOrientation = configuration.orientation;

        if (MoxiDefaults.defaults().isPhone()) {
            // Phone page index is shifted on rotation: landscape with a page above 0 moves one
            // back, and any other nonzero page moves one forward. For example, page 2 in portrait
            // becomes 1 in landscape, and page 1 in landscape becomes 2 in portrait; page 0 stays
            // 0.
            if (_currentOrientation == Configuration.ORIENTATION_LANDSCAPE && _currentViewPagerPos > 0) {
                _currentViewPagerPos--;
            } else if (_currentViewPagerPos != 0) {
                _currentViewPagerPos++;
            }
        }
        configureGestureOrientation(configuration.orientation);

        ViewGroup group = (ViewGroup) this.getView();
        // The current mode's content is rebuilt so the pager picks up the new orientation and the
        // adjusted page.
        switchRemoteType(group, _currentType);
    }

    private void setupPhoneView(View outerView) {
        _pager = (ViewPager) outerView.findViewById(R.id.remote_pager);
        // The adapter is told whether the layout is portrait; an existing adapter is updated and
        // refreshed instead of being replaced.
        boolean isPortrait = _currentOrientation == Configuration.ORIENTATION_PORTRAIT;
        if (_pagerAdapter == null) {
            _pagerAdapter = new RemotePagerAdapter(getFragmentManager(), isPortrait);
        } else {
            _pagerAdapter.setOrientation(isPortrait);
            _pagerAdapter.notifyDataSetChanged();
        }
        _pager.setAdapter(_pagerAdapter);
        // Restores the page kept in _currentViewPagerPos, which onConfigurationChanged may have
        // shifted by one.
        _pager.setCurrentItem(_currentViewPagerPos);

        final int count = _pagerAdapter.getCount();
        LinearLayout indicatorLayout = (LinearLayout) outerView.findViewById(R.id.remote_page_indicator);
        // One dot per adapter page; the dot for the current page is white and the rest gray, and
        // the array is captured by the page listener below.
        final TextView[] dots = new TextView[count];

        for (int i = 0; i < count; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(".");
            dots[i].setTextSize(30);
            dots[i].setIncludeFontPadding(false);
            dots[i].setTypeface(Typeface.SERIF, Typeface.BOLD);
            int selected = i == _pager.getCurrentItem() ? Color.WHITE : Color.GRAY;
            dots[i].setTextColor(selected);
            indicatorLayout.addView(dots[i]);
        }

        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < count; i++) {
                    int selected = i == position ? Color.WHITE : Color.GRAY;
                    dots[i].setTextColor(selected);
                }
                // Saving the selected page lets the next rebuild, such as after rotation, reopen
                // it.
                _currentViewPagerPos = position;
            }
        });

        _phoneMenuButton = (Button) outerView.findViewById(R.id.remote_menu);
        setupMenuButton();
    }

    private void setupMenuButton() {
        _phoneMenuButton.setOnClickListener(this);
        _phoneMenuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The touch listener only tints the background while pressed and returns false, so
                // the click still reaches onClick and sends the menu key.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // highlight on press
                    ColorImageHelper.colorize(_phoneMenuButton.getBackground(), Color.BLACK);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // un-highlight on release
                    _phoneMenuButton.getBackground().clearColorFilter();
                }
                return false;
            }
        });
        setupMenuButtonTitle();
    }

    private void setupMenuButtonTitle() {
        String title = getResources().getString(R.string.remote_menu_label);

        IMoxi moxi = Moxi.activeMoxi();
        if (moxi != null) {
            // With an active Moxi the title reads as the device name, a dash, then the menu label;
            // otherwise only the label is shown.
            title = String.format("%s - %s", moxi.getName(), title);
        }

        if (_phoneMenuButton != null) {
            _phoneMenuButton.setText(title);
        }

    }

    private void handleMoxiOffline() {
        // Link target comes from the stored "remote_disabled_url"; when it is absent a tap on the
        // link does nothing.
        String remoteDisabledUrl = MoxiSharedPreferences.getInstance().getString("remote_disabled_url", null);
        if (remoteDisabledUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(remoteDisabledUrl));
            startActivity(intent);
        }
    }

    private void updateMoxiLabel() {
        IMoxi moxi = Moxi.activeMoxi();
        if (moxi != null) {
            boolean isLocal = moxi.isLocal();
            // Overlay covers the remote when the active Moxi is not local and is hidden when it is
            // local.
            _moxiOfflineOverlayView.setVisibility(isLocal ? View.GONE : View.VISIBLE);
            if (!isLocal) {
                String offlineLabelStr = MoxiSharedPreferences.getInstance().getString("remote_disabled_label", null);
                // The stored label is used as a format string filled with the Moxi name.
                if (offlineLabelStr != null) offlineLabelStr = String.format(offlineLabelStr, moxi.getName());
                _moxiOfflineLabel.setText(offlineLabelStr);

                String offlineLinkStr = MoxiSharedPreferences.getInstance().getString("remote_disabled_url_label", null);
                if (offlineLinkStr != null) _moxiOfflineLink.setText(offlineLinkStr);
                // The link is shown only when a link label is stored.
                _moxiOfflineLink.setVisibility(offlineLinkStr == null ? View.GONE : View.VISIBLE);
            }
        } else {
            // With no active Moxi the overlay always shows, and the label is filled with the
            // stored "media_player_name" value in place of a device name.
            _moxiOfflineOverlayView.setVisibility(View.VISIBLE);

            String offlineLabelStr = MoxiSharedPreferences.getInstance().getString("remote_disabled_label", null);
            if (offlineLabelStr != null) offlineLabelStr = String.format(offlineLabelStr, MoxiSharedPreferences.getInstance().getString("media_player_name", null));
            _moxiOfflineLabel.setText(offlineLabelStr);
        }
    }

    private void updateRemoteKeyboardPlaceholder() {
        // If we have a keyboard, we update it on moxi activation change
        if (_keyboardInput != null) {
            String text = getString(R.string.keyboard_placeholder_text);
            IMoxi moxi = Moxi.activeMoxi();
            if (moxi != null) {
                // The placeholder resource is a format string filled with the active Moxi's name;
                // with no active Moxi the hint is left empty.
                text = String.format(text, moxi.getName());
            } else {
                text = "";
            }

            _keyboardInput.setHint(text);
        }
    }

    /**
     * An IP change can change whether the Moxi is local, so only the offline overlay is refreshed.
     */
    private void heedMoxiIPUpdated() {
        updateMoxiLabel();
    }

    /**
     * A new active Moxi changes the name in the menu title, the overlay state and the keyboard
     * hint, so all three are refreshed.
     */
    private void heedMoxiActivate() {
        setupMenuButtonTitle();
        updateMoxiLabel();
        updateRemoteKeyboardPlaceholder();
    }

    private void initCustomNavigationView() {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
        // Only the custom view is shown in the action bar, which holds the back button and the
        // mode navigation.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_layout_remote_nav);
        View navView = actionBar.getCustomView();
        TextView backBtn = (TextView) navView.findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the hosting activity instead of popping this fragment.
                getActivity().finish();
            }
        });

        _navigationController = new RemoteNavigationController();
        // The listener must be set before attach so navigation clicks reach switchRemoteType
        // through _navigationListener.
        _navigationController.setOnRemoteNavigationClickListener(_navigationListener);
        _navigationController.attach(navView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // Cancelled or empty results are ignored; nothing is sent unless recognition
                // succeeded and returned data.
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (_voiceInputText != null && _voiceController != null) {
                        // Only the first result, the recognizer's top candidate, is shown and
                        // matched.
                        String value = result.get(0);
                        _voiceInputText.setText(value);
                        // the rule's value is read from the same digits its pattern matched
                        value = _voiceController.wordToNumeric(value);
                        // The spoken text is matched against the rules only after word-to-number
                        // conversion; with no matching rule nothing is sent.
                        VoiceRule rule = _voiceController.match(value);
                        if (rule != null) {
                            // GOTO rules send a goto and every other action sends a key, both
                            // carrying the value the rule extracts from the converted text.
                            if (rule.getAction() == VoiceRule.Action.GOTO) {
                                Moxi.activeMoxi().sendRemoteControlGoto(rule.value(value));
                            } else {
                                Moxi.activeMoxi().sendRemoteControlKey(rule.value(value));
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    private void configureGestureOrientation(int orientation) {
    }
}

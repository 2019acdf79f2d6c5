/*
 * Runs the word-composition screen: a horizontal row of editable word views backed by the
 * activity's TextItemManager, plus a bottom button bar that switches among keyboard, font list,
 * sticker grid and camera panels. The focused word view is the active item; activateTextItem
 * records its position in _currentTextItemIndex, centers it in the scroll view and repositions the
 * animation frame. After views are added or removed, rebuildTextItemList copies their TextItems
 * back into the manager so its order matches the screen. setInputMode dismisses the old mode's
 * panel before showing the new one, sizing each panel to the keyboard height measured by a global
 * layout listener. Color, font and sticker choices apply to the active word, and content not yet
 * owned sends the user to a store screen instead.
 */
package com.taltevex.ultratext;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.taltevex.ultratext.camera.UltratextCameraFragment;
import com.taltevex.ultratext.camera.UltratextCameraView;
import com.taltevex.ultratext.dialog.NotDoneDialogFragment;
import com.taltevex.ultratext.misc.AboutHelper;
import com.taltevex.ultratext.misc.ColorPagerAdapter;
import com.taltevex.ultratext.misc.ColorTable;
import com.taltevex.ultratext.misc.EmailHelper;
import com.taltevex.ultratext.misc.Font;
import com.taltevex.ultratext.misc.Stickers;
import com.taltevex.ultratext.misc.Utils;
import com.taltevex.ultratext.store.StoreColors;
import com.taltevex.ultratext.store.StoreFonts;
import com.taltevex.ultratext.store.StoreStickerPackHelen;
import com.taltevex.ultratext.ui.AnimationFrameView;
import com.taltevex.ultratext.ui.EditTextEx;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Implements PopupMenu.OnMenuItemClickListener so the popup menu built by the menu button reports
 * its selections to onMenuItemClick.
 */
public class CreateTextFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    public static final String TAG = "CreateTextFragment";

    /**
     * Bundle key under which onSaveInstanceState stores the current InputMode and from which
     * onCreateView reads it back.
     */
    public static final String KEY_INPUT_MODE = "input_mode";

    /**
     * Set in onCreateView by casting getActivity(), so the host activity must be a MainActivity.
     */
    private MainActivity _activity;

    private LayoutInflater _inflater;

    private View _rootView;
    /**
     * First and last children are placeholders and words sit between them: word index i is child i
     * + 1, the last word is child count - 2, and its word index is count - 3.
     */
    private LinearLayout _container;
    private HorizontalScrollView _containerScrollView;
    private FrameLayout _colorBar;
    private AnimationFrameView _animationFrameView;
    private ImageView _forwardButtonImageView;
    private ImageView _clearButtonImageView;
    private ImageView _purchaseColorsImageView;
    private TextView _startTypingTextView;
    private FrameLayout _addWordButton;
    private ImageButton _menuButton;
    private RadioButton _keyboardButton;
    private RadioButton _cameraButton;
    private ViewPager _colorPalettes;
    private ColorPagerAdapter _colorPagerAdapter;
    private CheckBox _colorWheelButton;
    private RadioGroup _buttonBar;

    /**
     * Taken from the activity; its item list is cleared and refilled by rebuildTextItemList
     * whenever word views are added or removed outside a silent insert.
     */
    private TextItemManager _textItemManager;

    /**
     * Screen width in pixels, read once in onCreateView; activateTextItem uses half of it to
     * center the active word.
     */
    private int _screenWidth;

    /**
     * Recomputed on every layout pass and used as the height of each panel dialog, so a panel
     * covers the area the soft keyboard took.
     */
    private int _keyboardHeight = 0;
    /**
     * onBack uses this flag to choose between exiting and showing the keyboard again.
     */
    private boolean _isKeyBoardVisible = true;

    private Animation _animationFadeIn;
    private Animation _animationFadeOut;
    private Animation _animationMoveIn;
    private Animation _animationMoveOut;

    private boolean _useFFC = true; // use front facing camera by default
    /**
     * Both camera fragments are created on first use by getCameraFragment and then kept, so
     * switching cameras back and forth reuses the same two instances.
     */
    private UltratextCameraFragment _cameraFrontFragment = null;
    private UltratextCameraFragment _cameraBackFragment = null;

    /**
     * Mode whose panel is showing; setInputMode compares against it to skip re-entering the same
     * mode, and it is saved to and restored from the instance state.
     */
    private InputMode _inputMode = InputMode.Keyboard;

    private CameraButtonDialog _cameraButtonDialog;
    private FontButtonDialog _fontButtonDialog;
    private StickersButtonDialog _stickersButtonDialog;

    /**
     * Last scroll state reported by the pager indicator; the color listener only sends the user to
     * the store while this is idle, so swiping between pages does not open the store.
     */
    private int _scrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * Word index of the active item, or -1 after a clear until a new word is inserted; the color
     * listener ignores checks while it is negative.
     */
    private int _currentTextItemIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _activity = (MainActivity)getActivity();
        // A separate inflater from the system service; insertTextItem uses it to inflate word
        // views with no parent before adding them to the row.
        _inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _rootView = inflater.inflate(R.layout.create_text_fragment, container, false);

        _textItemManager = _activity.getTextItemManager();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CreateTextFragment.KEY_INPUT_MODE))
                _inputMode = (InputMode) savedInstanceState.getSerializable(CreateTextFragment.KEY_INPUT_MODE);
        }

        _animationFrameView = (AnimationFrameView)_rootView.findViewById(R.id.MainAnimationFrameView);
        _animationFrameView.setAnimationHelper(_activity.getAnimationHelper());

        FrameLayout hintContainerFrameLayout = (FrameLayout)_rootView.findViewById(R.id.MainHintContainerFrameLayout);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        _screenWidth = metrics.widthPixels;

        // Derives keyboard height as the root view's height minus the bottom of the visible window
        // frame; for example a root 1920 px tall with the frame ending at 1100 gives 820, above
        // the 100 px threshold, so the keyboard counts as visible.
        _rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                _rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = _rootView.getRootView().getHeight();

                _keyboardHeight = screenHeight - r.bottom;

                if (_keyboardHeight > 100) {
                    _isKeyBoardVisible = true;
                } else {
                    _isKeyBoardVisible = false;
                }
            }
        });

        _menuButton = (ImageButton)_rootView.findViewById(R.id.MainMenuImageButton);
        _menuButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(_activity, view);
                // Setting the menu item click listener
                popup.setOnMenuItemClickListener(CreateTextFragment.this);
                // Inflating the menu
                popup.inflate(R.menu.menu);

                // The unlock item is removed once the app is unlocked, and also while locked when
                // FACEBOOK_MESSENGER is set; otherwise it stays in the menu.
                if (!_activity.getApp().isUnlocked()) {
                    if (MainActivity.FACEBOOK_MESSENGER) {
                        Menu menu = popup.getMenu();
                        menu.removeItem(R.id.menu_unlock);
                    }
                } else {
                    Menu menu = popup.getMenu();
                    menu.removeItem(R.id.menu_unlock);
                }

                popup.show();
            }

        });

        _forwardButtonImageView = (ImageView)_rootView.findViewById(R.id.MainForwardButtonImageView);
        _forwardButtonImageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                tryNavigateToShareFragment();
            }

        });

        _clearButtonImageView = (ImageView)_rootView.findViewById(R.id.MainClearButtonImageView);
        // Starts hidden; updateUIAfterTextChange shows it once the manager is no longer empty.
        _clearButtonImageView.setVisibility(View.GONE);
        _clearButtonImageView.setOnClickListener(new View.OnClickListener()  {

            public void onClick(View view) {
                new AlertDialog.Builder(_activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.dialog_clear_confirmation_message)
                        .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Removes every word view while keeping both placeholders:
                                // position 1 always holds the first remaining word, and the loop
                                // stops when only the two placeholders are left.
                                while (_container.getChildCount() > 2) {
                                    _container.removeViewAt(1);
                                }

                                // The manager is reset and the index set to -1 so no stale
                                // position is used before the replacement word is inserted.
                                _textItemManager.reset();
                                _currentTextItemIndex = -1;

                                // Inserting the fresh empty word is posted to the root view's
                                // message queue, so it runs after this dialog click handler has
                                // returned.
                                _rootView.post(new Runnable() {

                                    public void run() {
                                        insertTextItem(0, "", null, false);
                                    }

                                });
                            }

                        })
                        .setNegativeButton(R.string.dialog_no_button, null)
                        .show();
            }

        });

        _buttonBar = (RadioGroup)_rootView.findViewById(R.id.MainButtonBarRadioGroup);

        _keyboardButton = (RadioButton)_rootView.findViewById(R.id.MainKeyboardRadioButton);
        _keyboardButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Returns to keyboard mode, which dismisses any open panel, then shows the soft
                // keyboard for the focused word if there is one.
                setInputMode(InputMode.Keyboard);

                EditTextEx editText = getActiveTextItemView();
                if (editText != null)
                    Utils.showKeyboard(getActivity(), editText, getActivity().getWindow());
            }

        });

        // Each panel dialog is built once here; setInputMode afterwards only resizes, shows and
        // dismisses it.
        createFontButtonDialog();

        RadioButton fontButton = (RadioButton)_rootView.findViewById(R.id.MainFontRadioButton);
        fontButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setInputMode(InputMode.Font);
            }

        });

        createStickersButtonDialog();

        RadioButton stickersButton = (RadioButton)_rootView.findViewById(R.id.MainStickersRadioButton);
        stickersButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setInputMode(InputMode.Stickers);
            }

        });

        createCameraButtonDialog();

        _cameraButton = (RadioButton)_rootView.findViewById(R.id.MainCameraRadioButton);
        _cameraButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setInputMode(InputMode.Camera);
            }

        });

        _colorPalettes = (ViewPager)_rootView.findViewById(R.id.MainColorViewPager);

        _purchaseColorsImageView = (ImageView)_rootView.findViewById(R.id.PurchaseColorsImageView);

        // getChildFragmentManager is only available from API 17, so older versions host the color
        // pages in the fragment manager; setInputMode and the switch-camera button make the same
        // choice.
        FragmentManager fm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fm = getChildFragmentManager();
        } else {
            fm = getFragmentManager();
        }

        _colorPagerAdapter = new ColorPagerAdapter(fm);

        _colorPalettes.setAdapter(_colorPagerAdapter);

        CircleIndicator indicator = (CircleIndicator)_rootView.findViewById(R.id.MainColorCircleIndicator);
        indicator.setViewPager(_colorPalettes);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
                _scrollState = state;
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // The active palette only changes when colors are owned; the purchase badge shows on
            // any page but the first while colors are not owned, so page 2 without colors shows
            // it, and the active word's colors are then re-selected on the pages.
            public void onPageSelected(int position) {
                if (_activity.getApp().hasColors())
                    ColorTable.setActivePalette(position);

                _purchaseColorsImageView.setVisibility((position == 0 || _activity.getApp().hasColors()) ? View.GONE : View.VISIBLE);

                TextItemManager.TextItem textItem = getActiveTextItem();
                if (textItem != null)
                    refreshColorBar(textItem);
            }

        });

        _colorBar = (FrameLayout)_rootView.findViewById(R.id.MainColorBarFrameLayout);

        _animationMoveIn = AnimationUtils.loadAnimation(getActivity(), R.anim.tool_bar_move_in);

        _animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.color_bar_fade_in);
        // The fade-in makes the color bar visible as it starts and, when it ends, re-selects the
        // active word's colors so the pages show its current choice.
        _animationFadeIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation arg0) {
                _colorBar.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationEnd(Animation arg0) {
                TextItemManager.TextItem textItem = getActiveTextItem();
                if (textItem != null)
                    refreshColorBar(textItem);
            }

        });

        _animationMoveOut = AnimationUtils.loadAnimation(getActivity(), R.anim.tool_bar_move_out);

        _animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.color_bar_fade_out);
        // The color bar is hidden only after the fade-out ends, so the animation stays visible
        // while it runs.
        _animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                _colorBar.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }

        });

        _colorWheelButton = (CheckBox)_rootView.findViewById(R.id.MainColorWheelCheckBox);
        _colorWheelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A checked box runs the move-in animation on the button bar and the fade-in on
                // the color bar; unchecking runs the move-out and fade-out pair.
                if (_colorWheelButton.isChecked()) {
                    _buttonBar.startAnimation(_animationMoveIn);
                    _colorBar.startAnimation(_animationFadeIn);
                } else {
                    _buttonBar.startAnimation(_animationMoveOut);
                    _colorBar.startAnimation(_animationFadeOut);
                }
            }

        });

        _startTypingTextView = (TextView)_rootView.findViewById(R.id.MainTextItemsStartTypingTextView);

        _addWordButton = (FrameLayout)_rootView.findViewById(R.id.MainAddWordButtonFrameLayout);
        _addWordButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Inserts after the active word; when no word is active (index -1) the new word
                // goes to position 0.
                insertTextItem(_currentTextItemIndex + 1, "", null, false);
            }

        });

        _container = (LinearLayout)_rootView.findViewById(R.id.MainTextItemsContainer);

        // container should have only 2 placeholder components initially
        if (_container.getChildCount() == 2) {
            // Restores words with silent inserts, which skip rebuildTextItemList; a rebuild clears
            // the manager's list, which this loop is still reading. The last word is then
            // activated, so three restored items give five children and activate word 2.
            int numItems = _textItemManager.getItems().size();

            if (numItems > 0) {
                for (int i = 0; i < numItems; i += 1) {
                    TextItemManager.TextItem textItem = _textItemManager.getItems().get(i);

                    insertTextItem(i, textItem.getCaption(), textItem, true);
                }

                activateTextItem(_container.getChildCount() - 3);
            }
        }

        // An empty manager leaves only the two placeholders, so one empty word is added to give
        // the user somewhere to type.
        if (_container.getChildCount() == 2) // no words exist after restore
            insertTextItem(0, "", null, false);

        _containerScrollView = (HorizontalScrollView)_rootView.findViewById(R.id.MainTextItemsScrollView);

        // Tapping the padding at either end of the row activates the first word (left) or the last
        // word (right).
        View containerPaddingLeft = _rootView.findViewById(R.id.MainTextItemsPaddingLeft);
        containerPaddingLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                activateTextItem(0);
            }

        });

        View containerPaddingRight = _rootView.findViewById(R.id.MainTextItemsPaddingRight);
        containerPaddingRight.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                activateTextItem(_container.getChildCount() - 3);
            }

        });

        // Sets the toolbar state to match the manager's contents before the view is returned.
        updateUIAfterTextChange();

        return _rootView;
    }

    /**
     * Switches between two toolbar states: with an empty manager the menu button and the
     * start-typing hint show; otherwise the clear, forward and add-word buttons show. Clear and
     * menu are never visible together.
     */
    private void updateUIAfterTextChange() {
        if (_textItemManager.isEmpty()) {
            _clearButtonImageView.setVisibility(View.GONE);

            _menuButton.setVisibility(View.VISIBLE);
            _forwardButtonImageView.setVisibility(View.GONE);

            _startTypingTextView.setVisibility(View.VISIBLE);
            _addWordButton.setVisibility(View.GONE);
        } else {
            _clearButtonImageView.setVisibility(View.VISIBLE);

            _menuButton.setVisibility(View.GONE);
            _forwardButtonImageView.setVisibility(View.VISIBLE);

            _startTypingTextView.setVisibility(View.GONE);
            _addWordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves on to sharing only when the manager reports more than one item, first switching to
     * keyboard mode so any open panel is dismissed; a count of 1 shows the not-done dialog
     * instead.
     */
    private void tryNavigateToShareFragment() {
        if (_textItemManager.getItemCount() > 1) {
            setInputMode(InputMode.Keyboard);

            _activity.navigateToShareTextFragment();
        } else {
            NotDoneDialogFragment newFragment = new NotDoneDialogFragment();
            newFragment.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onViewCreated, onStart and onResume each ask for the soft keyboard on the focused word,
        // if any, as the fragment comes back into view.
        EditTextEx editText = getActiveTextItemView();
        if (editText != null)
            Utils.showKeyboard(getActivity(), editText, getActivity().getWindow());

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current mode so onCreateView can restore it after the fragment is recreated.
        outState.putSerializable(KEY_INPUT_MODE, _inputMode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reports a screen view for this screen to the app's analytics tracker.
        Tracker t = _activity.getApp().getTracker();
        t.setScreenName(UltratextApplication.GA_SCREEN_TYPE);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();

        EditTextEx editText = getActiveTextItemView();
        if (editText != null)
            Utils.showKeyboard(getActivity(), editText, getActivity().getWindow());
    }

    @Override
    public void onResume() {
        EditTextEx editText = getActiveTextItemView();
        if (editText != null)
            Utils.showKeyboard(getActivity(), editText, getActivity().getWindow());

        // Re-places the animation frame on the active word and shows the color bar again when the
        // color checkbox is still checked.
        updateFrame();

        if (_colorWheelButton.isChecked())
            _colorBar.setVisibility(View.VISIBLE);

        fillDebug();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens without onCreateView having run.
        if (_animationFrameView != null)
            _animationFrameView.cleanUp();

        super.onDestroy();
    }

    /**
     * Hands the word's palette hint and color for both background and text to the pager adapter so
     * the pages select the matching swatches; a null item leaves the pager unchanged.
     */
    private void refreshColorBar(TextItemManager.TextItem textItem) {
        if (textItem != null) {
            _colorPagerAdapter.selectBackgroundColor(textItem.getBackgroundColorPaletteHint(), textItem.getBackgroundColor());
            _colorPagerAdapter.selectTextColor(textItem.getTextColorPaletteHint(), textItem.getTextColor());
        }
    }

    /**
     * Not touch-modal together with watch-outside-touch lets touches outside the panel reach the
     * windows behind it, so the word row stays usable while the panel is open. The input-method
     * flag inverts the window's focusability toward the input method, and clearing the dim flag
     * leaves the screen behind undimmed.
     */
    private void createCameraButtonDialog() {
        _cameraButtonDialog = new CameraButtonDialog(getActivity(), android.R.style.Theme_NoTitleBar);
        _cameraButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        _cameraButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        _cameraButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        _cameraButtonDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Returns the front or back camera fragment according to _useFFC, creating it on first use;
     * the listener set on each one calls the camera dialog's init once that camera opens, so its
     * flash and switch controls match the active camera.
     */
    private UltratextCameraFragment getCameraFragment() {
        UltratextCameraFragment result;

        if (_useFFC) {
            if (_cameraFrontFragment == null) {
                _cameraFrontFragment = UltratextCameraFragment.newInstance(true);
                _cameraFrontFragment.setOnCameraOpenedListener(new UltratextCameraView.OnCameraOpenedListener() {

                    public void onCameraOpened() {
                        _cameraButtonDialog.init();
                    }

                });
            }

            result = _cameraFrontFragment;
        } else {
            if (_cameraBackFragment == null) {
                _cameraBackFragment = UltratextCameraFragment.newInstance(false);
                _cameraBackFragment.setOnCameraOpenedListener(new UltratextCameraView.OnCameraOpenedListener() {

                    public void onCameraOpened() {
                        _cameraButtonDialog.init();
                    }

                });
            }

            result = _cameraBackFragment;
        }

        return result;
    }

    /**
     * Configured with the same window flags as the camera panel, so the word row stays touchable
     * while fonts are shown.
     */
    private void createFontButtonDialog() {
        _fontButtonDialog = new FontButtonDialog(getActivity(), android.R.style.Theme_NoTitleBar);
        _fontButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        _fontButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        _fontButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        _fontButtonDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Configured with the same window flags as the camera panel, so stickers can be inserted while
     * the word row stays touchable.
     */
    private void createStickersButtonDialog() {
        _stickersButtonDialog = new StickersButtonDialog(getActivity(), android.R.style.Theme_NoTitleBar);
        _stickersButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        _stickersButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        _stickersButtonDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        _stickersButtonDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Normal entry point: switches modes without forcing, so selecting the current mode again does
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setInputMode(InputMode mode) {
        setInputMode(mode, false);
    }

    /**
     * Works in two phases: first it tears down whatever the old _inputMode showed, then it stores
     * the new mode and shows its panel. The teardown must read the old value before it is
     * overwritten.
     */
    private void setInputMode(InputMode mode, boolean forceReset) {
        // Re-entering the current mode does nothing unless forceReset is set.
        if (_inputMode != mode || forceReset) {
            // A camera request on a device with no camera becomes keyboard mode; from keyboard
            // mode this still passes the mode check, so the camera button is unchecked again.
            if (mode == InputMode.Camera && Camera.getNumberOfCameras() == 0)
                mode = InputMode.Keyboard;

            switch (_inputMode) {
                case Keyboard:
                    break;

                case Font:
                    if (_fontButtonDialog != null && _fontButtonDialog.isShowing())
                        _fontButtonDialog.dismiss();

                    break;

                case Stickers:
                    if (_stickersButtonDialog != null && _stickersButtonDialog.isShowing())
                        _stickersButtonDialog.dismiss();

                    break;

                case Camera:
                    // camera preview masks are only used on API 15 and below
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        View maskTop = _rootView.findViewById(R.id.MainICSCameraMaskTop);
                        maskTop.setVisibility(View.GONE);

                        View maskBottom = _rootView.findViewById(R.id.MainICSCameraMaskBottom);
                        maskBottom.setVisibility(View.GONE);
                    }

                    FragmentManager fm;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        fm = getChildFragmentManager();
                    } else {
                        fm = getFragmentManager();
                    }

                    // Removes the camera fragment from its container if one is attached;
                    // commitAllowingStateLoss avoids the exception a plain commit throws after the
                    // state has been saved.
                    Fragment fragmentById = fm.findFragmentById(R.id.MainCameraFragmentContainer);
                    if (fragmentById != null)
                        fm.beginTransaction().remove(fragmentById).commitAllowingStateLoss();

                    if (_cameraButtonDialog != null && _cameraButtonDialog.isShowing())
                        _cameraButtonDialog.dismiss();

                    break;
            }

            _inputMode = mode;

            switch (_inputMode) {
                case Keyboard:
                    // Keyboard mode has no panel; any open panel was already dismissed in the
                    // teardown phase, and only the camera button's check is cleared here.
                    _cameraButton.setChecked(false);

                    break;

                case Font:
                    // Full width, as tall as the last measured keyboard, anchored to the bottom
                    // with no dimming, so the font list fills the area where the keyboard was.
                    WindowManager.LayoutParams fontParams = _fontButtonDialog.getWindow().getAttributes();
                    fontParams.width = WindowManager.LayoutParams.FILL_PARENT;
                    fontParams.height = _keyboardHeight;
                    fontParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    fontParams.dimAmount = 0;
                    _fontButtonDialog.getWindow().setAttributes(fontParams);

                    _fontButtonDialog.show();

                    break;

                case Stickers:
                    WindowManager.LayoutParams stickersParams = _stickersButtonDialog.getWindow().getAttributes();
                    stickersParams.width = WindowManager.LayoutParams.FILL_PARENT;
                    stickersParams.height = _keyboardHeight;
                    stickersParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    stickersParams.dimAmount = 0;
                    _stickersButtonDialog.getWindow().setAttributes(stickersParams);

                    _stickersButtonDialog.show();

                    break;

                case Camera:
                    // Puts the camera fragment for the current front/back choice into the
                    // container, shows the preview masks on API 15 and below, then opens the
                    // control panel sized like the keyboard.
                    UltratextCameraFragment cameraFragment = getCameraFragment();

                    FragmentManager fm2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        fm2 = getChildFragmentManager();
                    } else {
                        fm2 = getFragmentManager();
                    }

                    fm2.beginTransaction().replace(R.id.MainCameraFragmentContainer, cameraFragment).commitAllowingStateLoss();

                    // camera preview masks are only used on API 15 and below
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        View maskTop = _rootView.findViewById(R.id.MainICSCameraMaskTop);
                        maskTop.setVisibility(View.VISIBLE);

                        View maskBottom = _rootView.findViewById(R.id.MainICSCameraMaskBottom);
                        maskBottom.setVisibility(View.VISIBLE);
                    }

                    WindowManager.LayoutParams cameraParams = _cameraButtonDialog.getWindow().getAttributes();
                    cameraParams.width = WindowManager.LayoutParams.FILL_PARENT;
                    cameraParams.height = _keyboardHeight;
                    cameraParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    cameraParams.dimAmount = 0;
                    _cameraButtonDialog.getWindow().setAttributes(cameraParams);

                    _cameraButtonDialog.show();

                    break;
            }
        }
    }

    /**
     * Attaches the bitmap to the focused word, re-activates it to re-center and refresh the frame,
     * updates the toolbar, then clicks the keyboard button to leave the current panel and show the
     * keyboard. With no focused word the image is dropped but the rest still runs.
     */
    public void setImage(Bitmap image) {
        EditTextEx editText = getActiveTextItemView();
        if (editText != null)
            editText.setImage(image);

        activateTextItem(_currentTextItemIndex);

        updateUIAfterTextChange();

        updateFrame();

        fillDebug();

        _keyboardButton.performClick();
    }

    /**
     * Moves the animation frame onto the active word at its index; does nothing when no word has
     * focus.
     */
    private void updateFrame() {
        TextItemManager.TextItem textItem = getActiveTextItem();
        if (textItem != null) {
            _animationFrameView.setPosition(textItem, _currentTextItemIndex);
        }
    }

    /**
     * Panel of camera controls shown over the camera preview while in camera mode; its buttons act
     * on whichever camera fragment getCameraFragment currently returns.
     */
    private class CameraButtonDialog extends Dialog {

        private ImageButton _buttonTrigger;
        private ImageButton _buttonGallery;
        private ImageButton _buttonFlash;
        private ImageButton _buttonSwitch;
        private TextView _textViewFlashMode;

        public CameraButtonDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        /**
         * Back in any of the three panels goes to the fragment's onBack instead of only dismissing
         * the dialog.
         */
        @Override
        public void onBackPressed() {
            CreateTextFragment.this.onBack();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.camera_dialog);

            _buttonTrigger = (ImageButton)findViewById(R.id.CameraTriggerImageButton);
            _buttonTrigger.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // An IllegalStateException from takePicture is logged and ignored instead of
                    // ending the app.
                    try {
                        getCameraFragment().takePicture(true, false);
                    } catch (IllegalStateException ex) {
                        Log.w(TAG, "Exception during takePicture", ex);
                    }
                }

            });

            _buttonGallery = (ImageButton)findViewById(R.id.CameraGalleryImageButton);
            _buttonGallery.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The chosen image comes back through the activity's result callback.
                    _activity.startActivityForResult(Intent.createChooser(intent, _activity.getString(R.string.gallery_picker_intent_title)), MainActivity.REQUEST_CODE_PICK_FROM_GALLERY);
                }

            });

            // One listener serves both the flash button and its label: each tap moves to the next
            // flash mode and shows that mode's name in upper case.
            View.OnClickListener flashClickListener = new View.OnClickListener() {

                public void onClick(View v) {
                    String s = getCameraFragment().nextFlashMode();
                    _textViewFlashMode.setText(s.toUpperCase());
                }

            };

            _buttonFlash = (ImageButton)findViewById(R.id.CameraToggleFlashImageButton);
            _buttonFlash.setOnClickListener(flashClickListener);

            _textViewFlashMode = (TextView)findViewById(R.id.CameraFlashModeTextView);
            _textViewFlashMode.setOnClickListener(flashClickListener);

            _buttonSwitch = (ImageButton)findViewById(R.id.CameraSwitchCameraImageButton);
            _buttonSwitch.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The flag is flipped before getCameraFragment is called, so it returns the
                    // other camera's fragment; the container is only swapped when a camera
                    // fragment is attached there.
                    _useFFC = !_useFFC;

                    FragmentManager fm;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        fm = getChildFragmentManager();
                    } else {
                        fm = getFragmentManager();
                    }

                    Fragment fragmentById = fm.findFragmentById(R.id.MainCameraFragmentContainer);

                    UltratextCameraFragment cameraFragment = getCameraFragment();

                    if (fragmentById != null)
                        fm.beginTransaction().replace(R.id.MainCameraFragmentContainer, cameraFragment).commitAllowingStateLoss();
                }

            });
        }

        /**
         * Run each time a camera opens: flash controls show only when the camera has a flash. With
         * zero cameras the trigger, switch and flash buttons are hidden, with one only the switch
         * is hidden, and with two or more the switch is shown. Autofocus is then started.
         */
        public void init() {
            if (getCameraFragment().hasFlash()) {
                String s = getCameraFragment().getFlashMode();

                _textViewFlashMode.setText(s.toUpperCase());
                _buttonFlash.setVisibility(View.VISIBLE);
                _textViewFlashMode.setVisibility(View.VISIBLE);
            } else {
                _buttonFlash.setVisibility(View.GONE);
                _textViewFlashMode.setVisibility(View.GONE);
            }

            int numberOfCameras = Camera.getNumberOfCameras();

            if (numberOfCameras == 0) {
                _buttonTrigger.setVisibility(View.GONE);
                _buttonSwitch.setVisibility(View.GONE);
                _buttonFlash.setVisibility(View.GONE);
            } else if (numberOfCameras == 1) {
                _buttonSwitch.setVisibility(View.GONE);
            } else {
                _buttonSwitch.setVisibility(View.VISIBLE);
            }

            getCameraFragment().autoFocus();
        }

    }

    /**
     * Font list panel; picking a font needs the fonts purchase, otherwise the tap leads to the
     * font store.
     */
    private class FontButtonDialog extends Dialog {

        public FontButtonDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public void onBackPressed() {
            CreateTextFragment.this.onBack();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.font_dialog);

            ImageView purchaseImageView = (ImageView)findViewById(R.id.PurchaseImageView);
            // The purchase badge is shown only while fonts are not owned.
            purchaseImageView.setVisibility(_activity.getApp().hasFonts() ? View.GONE : View.VISIBLE);

            final ListView listview = (ListView) findViewById(R.id.FontListView);
            final FontAdapter adapter = new FontAdapter(_activity);
            listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listview.setAdapter(adapter);
            // The row checked on open is the adapter's default font index, not the font of the
            // active word.
            listview.setItemChecked(FontAdapter.getDefaultFontIndex(), true);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    // With fonts owned: check the row, set the font on TextItemManager and on the
                    // focused word, and post a re-activation so the word is re-centered from its
                    // width after it has re-laid out with the new font.
                    if (_activity.getApp().hasFonts()) {
                        listview.setItemChecked(position, true);

                        Font selectedFont = (Font) adapter.getItem(position);

                        TextItemManager.setFont(selectedFont);

                        // force update of current edit text
                        EditTextEx textItem = getActiveTextItemView();
                        if (textItem != null) {
                            textItem.setFont(selectedFont);

                            textItem.post(new Runnable() {

                                public void run() {
                                    activateTextItem(_currentTextItemIndex);
                                }

                            });

                            updateFrame();
                        }
                    } else { // need to purchase fonts
                        // Switching to keyboard mode dismisses this panel before the font store
                        // opens.
                        setInputMode(InputMode.Keyboard);
                        _activity.navigateToStoreFragment(StoreFonts.class);
                    }
                }

            });
        }

    }

    /**
     * Sticker grid panel with its own delete key; inserting a sticker needs the sticker pack,
     * otherwise the tap leads to its store page.
     */
    private class StickersButtonDialog extends Dialog {

        public StickersButtonDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public void onBackPressed() {
            CreateTextFragment.this.onBack();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.stickers_dialog);

            ImageView purchaseImageView = (ImageView)findViewById(R.id.PurchaseImageView);
            // The purchase badge is shown only while the sticker pack is not owned.
            purchaseImageView.setVisibility(_activity.getApp().hasStickerPackHelen() ? View.GONE : View.VISIBLE);

            GridView gridview = (GridView)findViewById(R.id.StickersGridView);
            gridview.setAdapter(new StickersAdapter(_activity));

            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (_activity.getApp().hasStickerPackHelen()) {
                        EditTextEx editText = getActiveTextItemView();
                        if (editText != null) {
                            Editable editable = editText.getEditableText();
                            // The sticker's code point for the tapped grid position is inserted at
                            // the cursor's selection start in the focused word.
                            int pos = editText.getSelectionStart();

                            editable.insert(pos, Stickers.getCodePoint(position));
                        }
                    } else { // need to purchase stickers
                        setInputMode(InputMode.Keyboard);
                        _activity.navigateToStoreFragment(StoreStickerPackHelen.class);
                    }
                }

            });

            // The panel's delete key sends a backspace to the focused word, because the soft
            // keyboard is hidden while this panel is open.
            ImageView stickerKeyDelete = (ImageView)findViewById(R.id.StickerKeyDelete);
            stickerKeyDelete.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    EditTextEx editText = getActiveTextItemView();
                    if (editText != null)
                        editText.doBackspace();
                }

            });
        }

    }

    /**
     * With the keyboard visible, back exits: it asks for confirmation when the manager's caption
     * is not empty and finishes at once otherwise. With the keyboard hidden, back only shows the
     * keyboard again, so leaving takes a second press.
     */
    public void onBack() {
        if (_isKeyBoardVisible) {
            String caption = _textItemManager.getCaption();

            if (!TextUtils.isEmpty(caption)) {
                new AlertDialog.Builder(_activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.dialog_exit_confirmation_message)
                        .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                _activity.finish();
                            }

                        })
                        .setNegativeButton(R.string.dialog_no_button, null)
                        .show();
            } else {
                _activity.finish();
            }
        } else { // show keyboard
            EditTextEx textItem = getActiveTextItemView();
            if (textItem != null)
                Utils.showKeyboard(_activity, textItem, _activity.getWindow());
        }
    }

    private void fillDebug() {
    }

    /**
     * Returns true for each menu id handled here and false for any other, leaving unknown ids to
     * other handlers.
     */
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_unlock:
                // Unlock and store first switch to keyboard mode so an open panel is dismissed
                // before leaving this screen.
                setInputMode(InputMode.Keyboard);
                _activity.navigateToUnlockFragment();

                break;

            case R.id.menu_store:
                setInputMode(InputMode.Keyboard);
                _activity.navigateToStoreFragment(null);
                break;

            case R.id.menu_feedback:
                // Builds a feedback email whose body template is filled with the app version,
                // device name and OS version.
                EmailHelper emailHelper = new EmailHelper(_activity);

                emailHelper.setIntentTitle(getString(R.string.feedback_email_intent_title));
                emailHelper.setTo("feedback@app.example");
                emailHelper.setSubject(getString(R.string.feedback_email_subject));

                AboutHelper aboutHelper = new AboutHelper(getActivity());

                String body = getString(
                        R.string.feedback_email_body_template,
                        aboutHelper.getAppVersion(true),
                        AboutHelper.getDeviceName(),
                        AboutHelper.getOSVersion()
                );

                emailHelper.setBody(body);
                emailHelper.sendEmail();

                break;

            case R.id.menu_rate:
                // Opens the store listing for this app's own package name.
                Intent marketIntent = AboutHelper.getMarketIntent(_activity.getApplicationContext().getPackageName());
                startActivity(marketIntent);
                break;

            case R.id.menu_share_app:
                // Shares a plain-text message about the app through the system chooser.
                Intent i = new Intent(Intent.ACTION_SEND);

                String subject = _activity.getString(R.string.share_email_subject);
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, _activity.getString(R.string.share_email_body_template));
                startActivity(Intent.createChooser(i, _activity.getString(R.string.share_email_intent_title)));
                break;

            case R.id.menu_intro:
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * TextItem of the focused word view, or null when no word has focus.
     */
    private TextItemManager.TextItem getActiveTextItem() {
        TextItemManager.TextItem result = null;

        EditTextEx textItem = getActiveTextItemView();
        if (textItem != null)
            result = textItem.getTextItem();

        return result;
    }

    /**
     * Scans from child 1 for the first word view that has focus; placeholders are skipped by the
     * type check, and null is returned when focus is elsewhere.
     */
    private EditTextEx getActiveTextItemView() {
        EditTextEx result = null;

        for (int i = 1; i < _container.getChildCount(); i += 1) {
            View childAt = _container.getChildAt(i);

            if (childAt instanceof EditTextEx) {
                EditTextEx textItem = (EditTextEx)childAt;

                if (textItem.hasFocus()) {
                    result = textItem;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Takes a word index, so the view is child index + 1. The view gets focus; a single empty word
     * is made fully transparent so only the start-typing hint shows, and any other word is made
     * opaque. Centering example: left 900, width 200, screen 1080 gives 900 - 540 + 100 = 460. A
     * left edge of 0 skips scrolling, and the index is stored even when no word view is at that
     * position.
     */
    private EditTextEx activateTextItem(int index) {
        EditTextEx result = null;

        View activeView = _container.getChildAt(index + 1);
        if (activeView instanceof EditTextEx) {
            result = (EditTextEx)activeView;

            if (!result.hasFocus())
                result.requestFocus();

            if (_textItemManager.getItemCount() == 1 && _textItemManager.isEmpty()) // initial state, hide the item
                result.setAlpha(0.0f);
            else if (result.getAlpha() != 1.0f)
                result.setAlpha(1.0f);

            int xOffset = activeView.getLeft();

            if (xOffset > 0) {
                int centeredXOffset = xOffset - (_screenWidth / 2) + (activeView.getWidth() / 2);

                _containerScrollView.smoothScrollTo(centeredXOffset, 0);
            }
        }

        _currentTextItemIndex = index;

        updateFrame();

        return result;
    }

    /**
     * Inflates a word view, binds it to the given TextItem (null for a new word), wires its
     * listeners, sets the text, adds it at index + 1 and makes index current. Silent inserts skip
     * the rebuild, focus and posted activation, which the restore loop relies on; every insert
     * still schedules a keyboard show after 500 ms.
     */
    private EditTextEx insertTextItem(final int index, String text, TextItemManager.TextItem textItem, boolean silent) {
        final EditTextEx result = (EditTextEx)_inflater.inflate(R.layout.text_item, null);
        result.init(textItem);

        result.setOnTextChangedListener(new EditTextEx.OnTextChangedListener() {

            public void afterTextChanged(Editable s) {
                // Each text change re-activates the current word, re-centering it and moving the
                // frame, then refreshes the toolbar state.
                activateTextItem(_currentTextItemIndex);

                updateUIAfterTextChange();
            }

        });

        result.setOnSpaceListener(new EditTextEx.OnSpaceListener() {

            // A space splits the word: the text passed to the listener becomes a new word right
            // after the current one.
            public void onSpace(String remainder) {
                insertTextItem(_currentTextItemIndex + 1, remainder, null, false);
            }

        });

        result.setOnBackspaceListener(new EditTextEx.OnBackspaceListener() {

            // Handles backspace at the start of a word in three cases: an empty word with an image
            // loses only the image; the first word is removed (or replaced by a fresh empty word
            // if it was the last); any later word merges into its left neighbor. For example "ab"
            // followed by an active "cd" at index 1 becomes one word "abcd" at index 0.
            public void onBackspaceAtBeginning(EditTextEx textItemView) {
                TextItemManager.TextItem rightItem = textItemView.getTextItem();

                if (TextUtils.isEmpty(rightItem.getCaption()) && rightItem.hasImage()) { // clear image alone
                    textItemView.setImage(null);

                    updateFrame();
                } else if (_currentTextItemIndex == 0) { // remove first item
                    _container.removeView(textItemView);
                    rebuildTextItemList();

                    // Only the two placeholders remain, so an empty word is inserted; otherwise
                    // the new first word is activated.
                    if (_container.getChildCount() == 2) {
                        insertTextItem(0, "", null, false);
                    } else {
                        activateTextItem(0);

                        updateFrame();
                    }
                } else if (_currentTextItemIndex > 0) {
                    rightItem = textItemView.getTextItem();
                    // The index is saved before anything else because activateTextItem overwrites
                    // _currentTextItemIndex.
                    int bookmark = _currentTextItemIndex;

                    _container.removeView(textItemView);

                    EditTextEx leftItem = activateTextItem(bookmark - 1);

                    TextItemManager.TextItem leftTextItem = leftItem.getTextItem();

                    // The right word's image moves left only when the left word has none, so an
                    // existing image on the left is kept.
                    if (rightItem.hasImage() && !leftTextItem.hasImage()) // move image from right to left
                        leftTextItem.setImage(rightItem.getImage());

                    leftItem.setText(leftTextItem.getCaption() + rightItem.getCaption());

                    rebuildTextItemList();
                }
            }

        });

        result.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Turns the child position back into a word index (minus the leading placeholder),
                // activates it, moves the cursor to the end on a posted step, and shows this
                // word's colors on the color pages.
                if (hasFocus && (v instanceof EditTextEx)) {
                    activateTextItem(_container.indexOfChild(v) - 1);

                    final EditTextEx editText = (EditTextEx)v;

                    // place the cursor at the end of the text
                    editText.post(new Runnable() {

                        public void run() {
                            editText.setSelection(editText.length());
                        }

                    });

                    refreshColorBar(editText.getTextItem());
                }
            }

        });

        result.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only a key-down Enter event leads to the share attempt; editor actions with a
                // null event are left unhandled.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        tryNavigateToShareFragment();

                        handled = true;
                    }
                }

                return handled;
            }

        });

        result.setText(text);

        // The offset of one skips the leading placeholder, so word index 0 becomes child 1.
        _container.addView(result, index + 1);

        _currentTextItemIndex = index;

        if (!silent) {
            // Non-silent inserts sync the manager with the views, move the frame and focus the new
            // word; the posted step checks isAdded because getActivity() returns null once the
            // fragment is detached.
            rebuildTextItemList();

            updateFrame();

            fillDebug();

            result.requestFocus();

            result.post(new Runnable() {

                public void run() {
                    if (isAdded()) {
                        activateTextItem(_currentTextItemIndex);

                        Utils.showKeyboard(getActivity(), result, getActivity().getWindow());
                    }
                }

            });
        }

        // show the keyboard again after a short delay
        result.postDelayed(new Runnable() {

            // Runs 500 ms after the insert and is also guarded by isAdded, since the fragment may
            // be gone by then.
            public void run() {
                if (isAdded())
                    Utils.showKeyboard(getActivity(), result, getActivity().getWindow());
            }

        }, 500);

        return result;
    }

    /**
     * Clears the list returned by getItems and refills it with the TextItems of the word views in
     * on-screen order; the loop range skips both placeholders, and the type check skips any other
     * child.
     */
    private void rebuildTextItemList() {
        List<TextItemManager.TextItem> listItemsToRebuild = _textItemManager.getItems();
        listItemsToRebuild.clear();

        for (int i = 1; i < _container.getChildCount() - 1; i += 1) {
            View child = _container.getChildAt(i);

            if (child instanceof EditTextEx) {
                EditTextEx editText = (EditTextEx)child;

                listItemsToRebuild.add(editText.getTextItem());
            }
        }
    }

    /**
     * Shared listener for the color RadioGroups, each of which carries its palette index and color
     * kind as view tags. When the check is cleared no child matches, colorIndex is negative and
     * nothing happens; the same holds while no word is active.
     */
    public RadioGroup.OnCheckedChangeListener onColorFragmentCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int checkedRadioButtonId = group.getCheckedRadioButtonId();
            View checkedView = group.findViewById(checkedRadioButtonId);
            int colorIndex = group.indexOfChild(checkedView);

            if (colorIndex >= 0 && _currentTextItemIndex >= 0) {
                int paletteIndex = (Integer)group.getTag(R.id.TAG_PALETTE_INDEX);

                // The store opens only for palettes after the first, while colors are not owned,
                // on a real press, and with the pager idle, so checks made from code skip this
                // branch. clearCheck fires this listener again, and that call returns early
                // because no child is checked.
                if (paletteIndex > 0 && !_activity.getApp().hasColors() && (group.isPressed() || checkedView.isPressed()) && _scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    group.clearCheck();

                    setInputMode(InputMode.Keyboard);

                    _activity.navigateToStoreFragment(StoreColors.class);
                } else {
                    EditTextEx item = getActiveTextItemView();
                    if (item != null) {
                        // Looks up the color by palette and position; a color-kind tag of 1 sets
                        // the text color and any other value sets the background.
                        int selectedColor = ColorTable.getColor(paletteIndex, colorIndex);

                        int targetColorKind = (Integer)group.getTag(R.id.TAG_COLOR_KIND);
                        if (targetColorKind == 1) // text color
                            item.setTextColor(paletteIndex, selectedColor);
                        else
                            item.setBackgroundColor(paletteIndex, selectedColor);

                        updateFrame();
                    }
                }
            }
        }

    };

    /**
     * One mode per bottom-bar button; Font, Stickers and Camera each show a panel dialog, while
     * Keyboard leaves the soft keyboard in charge.
     */
    private enum InputMode {
        Keyboard,
        Font,
        Stickers,
        Camera
    }

}

/*
 * Runs one browser page that switches between a homepage of pins, a list of history records that
 * follows what is typed, and a PageView that shows web content. The int mode field picks the state
 * (home 0, pin title editing 1, browsing 2). After onCreate picks the starting mode, only editPin,
 * resetMode and enterBrowseMode assign it, and each also updates the views, toolbar items and
 * drawer menu for that mode. While browsing, this activity is the PageView's delegate and turns
 * web callbacks into dialogs, permission prompts, downloads and fullscreen views. Pin changes go
 * out on the app EventBus tagged with pageId, so other pages reload while the sender skips its own
 * change. Every Rx task kept in a Disposable field is disposed before it restarts, and all of them
 * are disposed in onDestroy.
 */
package io.github.fensalio.ninja.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.event.LoadUrlEvent;
import io.github.fensalio.ninja.event.OpenUrlEvent;
import io.github.fensalio.ninja.event.PinsChangedEvent;
import io.github.fensalio.ninja.model.Pin;
import io.github.fensalio.ninja.model.Record;
import io.github.fensalio.ninja.util.AppSettings;
import io.github.fensalio.ninja.util.DialogUtils;
import io.github.fensalio.ninja.util.DisplayUtils;
import io.github.fensalio.ninja.util.DisposableUtils;
import io.github.fensalio.ninja.util.EventBus;
import io.github.fensalio.ninja.util.IntentUtils;
import io.github.fensalio.ninja.util.KeyboardUtils;
import io.github.fensalio.ninja.util.PinRepository;
import io.github.fensalio.ninja.util.RecordRepository;
import io.github.fensalio.ninja.util.ToastUtils;
import io.github.fensalio.ninja.util.UrlUtils;
import io.github.fensalio.ninja.webkit.PageView;
import io.github.fensalio.ninja.widget.AddToLauncherLayout;
import io.github.fensalio.ninja.widget.BottomDrawerLayout;
import io.github.fensalio.ninja.widget.DividerItemDecoration;
import io.github.fensalio.ninja.widget.FixLinearLayoutManager;
import io.github.fensalio.ninja.widget.LoadingLayout;
import io.github.fensalio.ninja.widget.LoginLayout;
import io.github.fensalio.ninja.widget.OptionsLayout;
import io.github.fensalio.ninja.widget.PageMenuLayout;
import io.github.fensalio.ninja.widget.adapter.PinAdapter;
import io.github.fensalio.ninja.widget.adapter.RecordAdapter;
import io.github.fensalio.ninja.widget.viewholder.PinViewHolder;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One object serves as text watcher, editor action listener, preference listener and the delegate
 * or listener for the page view, bottom drawer, options dialog and page menu. Those callbacks all
 * share the mode, pageActive and hitUrl fields below.
 */
public class PageActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        TextWatcher,
        TextView.OnEditorActionListener,
        PageView.PageViewDelegate,
        BottomDrawerLayout.BottomDrawerDelegate,
        OptionsLayout.OptionsLayoutListener,
        PageMenuLayout.PageMenuListener {
    /**
     * Request code sent by onShowFileChooser and checked in onActivityResult. It is the only
     * request code this activity starts an activity with.
     */
    private static final int ACTIVITY_RESULT_FILE_CHOOSER = 1;

    // Extra

    private String targetUrl;
    /**
     * Window creation message taken from NinjaApplication, where another page's onCreateWindow
     * left it. When it is set, onCreateOptionsMenu attaches this page's PageView to it instead of
     * loading targetUrl. resetToDefaultMode clears it, so onBackPressed then treats the page as
     * one opened from the homepage.
     */
    private Message pendingMessage;
    /**
     * Read from EXTRA_PRIVATE. It sets the page view's mode and the input icon, and windows opened
     * through onCreateWindow inherit it.
     */
    private boolean privateMode;

    // Normal mode - 0; Edit mode - 1; Browse mode - 2
    private int mode;

    /**
     * Identity hash of this activity. It is the sender id on PinsChangedEvent and is matched
     * against the page id of OpenUrlEvent and LoadUrlEvent. The id 0 marks an event that every
     * page, including the sender, should act on.
     */
    private int pageId;
    /**
     * True while the progress bar's fade out runs, so later reports of 100 don't start a second
     * animation. It is cleared when the fade ends or when progress drops below 100.
     */
    private boolean progressFading;
    /**
     * True only in browse mode. updatePageInfo returns at once when it is false, so favicon or
     * title callbacks that arrive after leaving the page don't overwrite the homepage input.
     */
    private boolean pageActive;
    /**
     * Set for the whole capture and save of a screenshot. onBackPressed ignores back presses while
     * it is true.
     */
    private boolean screenshotting;

    // Favicon

    private Bitmap pageIcon;

    // File chooser

    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Connectivity receiver created and registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

    // Link

    private String hitUrl;
    /**
     * The long-press options dialog, kept so a new long press or a chosen option can dismiss the
     * one already showing.
     */
    private AlertDialog optionsDialog;

    // Click

    private boolean longPressed;
    /**
     * Gives the 50 ms buzz when a long press of back resets the page.
     */
    private Vibrator vibrator;

    // Pin

    private RecyclerView pinList;
    /**
     * Kept so a change to the homepage reverse preference can flip the layout direction without
     * rebuilding the list.
     */
    private FixLinearLayoutManager pinLayoutManager;
    /**
     * The adapter holds the same pins list. Changing that list and then calling a notify method is
     * how the pin rows update.
     */
    private PinAdapter pinAdapter;
    /**
     * Created once in initPinList and never reassigned. loadPins and addIntroPin change its
     * contents in place so the adapter keeps seeing them.
     */
    private List<Pin> pins;
    /**
     * Holder of the pin whose title is being edited in mode 1. The confirm item and the Done key
     * pass it to resetMode, which saves the title. The back key passes null instead, so the edit
     * is dropped.
     */
    private PinViewHolder editingHolder;

    // Record

    private RecyclerView recordList;
    /**
     * Shares the records list with the adapter in the same way the pin adapter shares pins.
     */
    private RecordAdapter recordAdapter;
    private List<Record> records;

    // Toolbar

    private Toolbar toolbar;
    /**
     * Serves as URL bar, history search box and pin title editor, depending on mode.
     */
    private EditText inputEdit;
    /**
     * The three menu items are assigned in onCreateOptionsMenu. Mode changes and progress updates
     * show, hide and dim them.
     */
    private MenuItem confirmItem;
    private MenuItem refreshItem;
    private MenuItem stopItem;

    private ProgressBar progressBar;
    private PageMenuLayout pageMenu;
    private FrameLayout customViewContainer;

    private BottomDrawerLayout bottomDrawer;
    /**
     * Overlay whose alpha follows the drawer position in onDrawerPositionChanged.
     */
    private View mask;

    // Page

    private LoadingLayout loadingLayout;
    private PageView pageView;

    // Disposables

    private Disposable pinsTask;
    private Disposable pinsChangedSubscription;
    private Disposable openUrlSubscription;
    private Disposable recordsTask;
    /**
     * Separate from recordsTask: recordsTask is the history search, and this is the diff that
     * applies a search result to the adapter.
     */
    private Disposable recordsUpdateTask;
    private Disposable loadUrlSubscription;

    private Disposable faviconTask;
    private Disposable screenshotTask;
    private Disposable saveScreenshotTask;
    /**
     * Only used from Android N on. It is the timer that turns a held back key into a reset to the
     * homepage.
     */
    private Disposable backLongPressTask;

    // Initialization

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with onPageDestroyed in onDestroy.
        getNinjaApplication().onPageCreated();

        // Starts with the app name and launcher icon in the recent tasks list. updatePageInfo
        // later replaces them with the page's title and favicon.
        setTaskDescription(new ActivityManager.TaskDescription(
                getString(R.string.app_name),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                ContextCompat.getColor(this, R.color.white)));

        // WebView requires enableSlowWholeDocumentDraw before any WebView is created, so this runs
        // before setContentView inflates the PageView.
        if (AppSettings.isSlowWholeDocumentDrawEnabled(this)) {
            WebView.enableSlowWholeDocumentDraw();
        }

        setContentView(R.layout.activity_page);

        // Get extras.
        Intent intent = getIntent();
        targetUrl = intent.getStringExtra("EXTRA_TARGET_URL");
        // The window creation message comes from the application object, not from the intent,
        // because a Message is passed across pages through NinjaApplication.
        pendingMessage = getNinjaApplication().getPendingMessage();
        privateMode = intent.getBooleanExtra("EXTRA_PRIVATE", false);
        mode = (pendingMessage == null && TextUtils.isEmpty(targetUrl)) ? 0 : 2;
        pageId = hashCode();

        // Init components.
        bottomDrawer = findViewById(R.id.layout_bottom_drawer);
        pinList = findViewById(R.id.recycler_pin);
        recordList = findViewById(R.id.recycler_record);
        pageView = findViewById(R.id.page);
        mask = findViewById(R.id.mask);
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress);
        inputEdit = findViewById(R.id.input);
        pageMenu = findViewById(R.id.layout_page_menu);
        customViewContainer = findViewById(R.id.layout_custom);
        loadingLayout = findViewById(R.id.layout_loading);

        // The lists and input are set up before the receiver and event subscriptions, which call
        // loadPins and openUrl and so need pins, pinAdapter and the views ready.
        initPinList();
        initRecordList();
        initInput();

        registerConnectivityReceiver();
        subscribeEvents();

        // Unregistered in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        bottomDrawer.setBottomDrawerLayoutDelegate(this);
        // The page view is set up for private or normal mode once, before anything is loaded into
        // it.
        pageView.setupViewMode(privateMode);
        pageMenu.setPageMenuLayoutListener(this);

        customViewContainer.setElevation(DisplayUtils.dpToPx(this, 3f));
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // The title is cleared so the toolbar shows only the input field and the menu items.
        setActionBar(toolbar);
        getActionBar().setTitle(null);
    }

    private NinjaApplication getNinjaApplication() {
        return (NinjaApplication) getApplication();
    }

    /**
     * The first launch adds the intro pin at once and saves it. Later launches load pins from the
     * repository asynchronously into the same list.
     */
    private void initPinList() {
        pins = new ArrayList<>();
        pinAdapter = new PinAdapter(this, pins);

        pinList.setAdapter(pinAdapter);
        pinLayoutManager = new FixLinearLayoutManager(this,
                RecyclerView.VERTICAL, AppSettings.isHomepageReversed(this));
        pinList.setLayoutManager(pinLayoutManager);

        if (AppSettings.isFirstLaunch(this)) {
            addIntroPin();
        } else {
            loadPins();
        }

        // Padding depends on the reverse setting, so it is applied after the layout manager is
        // created. onSharedPreferenceChanged applies it again.
        updatePinListPadding();
        setupPinSwipe();
    }

    private void updatePinListPadding() {
        // Half the gap between 48dp and 24sp becomes padding on the side where the list starts.
        // For example, if 48dp is 96 px and 24sp is 48 px, height is 48 and the padding is 24 px.
        int height = DisplayUtils.dpToPx(this, 48f) -  DisplayUtils.spToPx(this, 24f);
        // A normal layout fills from the top, so the padding goes on top. A reversed layout fills
        // from the bottom, so it goes on the bottom.
        if (!AppSettings.isHomepageReversed(this)) {
            pinList.setPadding(0, height / 2, 0, 0);
        } else {
            pinList.setPadding(0, 0, 0, height / 2);
        }
    }

    private void addIntroPin() {
        // The flag is cleared before the pin is saved, so the intro pin is added on only one
        // launch.
        AppSettings.setFirstLaunch(this, false);

        Pin pin = new Pin(
                getString(R.string.app_intro_title),
                getString(R.string.app_intro_url),
                0);
        // Saved directly and shown without PinRepository, so the homepage isn't empty while
        // nothing has been loaded.
        pin.save();

        pins.clear();
        pins.add(pin);
        pinAdapter.notifyDataSetChanged();
    }

    private void loadPins() {
        // The previous load is disposed so an older result can't arrive after a newer one and
        // overwrite it.
        DisposableUtils.dispose(pinsTask);
        pinsTask = PinRepository.loadPins(new Consumer<List<Pin>>() {
            @Override
            public void accept(List<Pin> list) {
                pins.clear();
                pins.addAll(list);
                pinAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Outside edit mode, pins can be dragged up or down to reorder and swiped either way. In edit
     * mode both are turned off so the row being edited stays in place.
     */
    private void setupPinSwipe() {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START) {
            @Override
            public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (mode != 1) {
                    return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                }

                return 0;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (mode != 1) {
                    return ItemTouchHelper.START | ItemTouchHelper.END;
                }

                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                             RecyclerView.ViewHolder src, RecyclerView.ViewHolder dst) {
                int from = src.getAdapterPosition();
                int to = dst.getAdapterPosition();

                // The positions are sorted so swapPins always gets the lower index first. For
                // adjacent rows such as 4 and 3, swapping and moving 3 to 4 gives the same layout
                // as the reverse.
                if (from > to) {
                    int tmp = from;
                    from = to;
                    to = tmp;
                }

                // Update UI firstly, then update data.
                Collections.swap(pins, from, to);
                pinAdapter.notifyItemMoved(from, to);

                // The new order is saved asynchronously. When it completes, the event carries this
                // pageId, so other pages reload and this page, which already shows the new order,
                // skips it.
                PinRepository.swapPins(pins, from, to, new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean value) {
                        EventBus.getInstance().post(new PinsChangedEvent(pageId));
                    }
                });

                return true;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe toward END means edit: notifyItemChanged brings the swiped row back into
                // view, then edit mode starts. A swipe toward START deletes the pin from the list
                // and from storage, then tells other pages.
                final int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.END) {
                    pinAdapter.notifyItemChanged(position);
                    editPin((PinViewHolder) viewHolder);
                } else {
                    pins.remove(position).delete();
                    pinAdapter.notifyItemRemoved(position);
                    EventBus.getInstance().post(new PinsChangedEvent(pageId));
                }
            }
        };

        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(pinList);
    }

    /**
     * The record list uses a reversed layout, so the first record is drawn at the bottom and later
     * ones stack upward.
     */
    private void initRecordList() {
        records = new ArrayList<>();
        recordAdapter = new RecordAdapter(this, records);

        recordList.setAdapter(recordAdapter);
        recordList.setLayoutManager(new FixLinearLayoutManager(this,
                RecyclerView.VERTICAL, true));
        recordList.addItemDecoration(new DividerItemDecoration(this));
    }

    private void searchRecords(String keyword) {
        // The previous search is disposed so results for an older keyword can't replace those for
        // the text now in the input.
        DisposableUtils.dispose(recordsTask);
        recordsTask = RecordRepository.searchRecords(keyword, new Consumer<List<Record>>() {
            @Override
            public void accept(List<Record> list) {
                updateRecords(list);
            }
        });
    }

    private void updateRecords(final List<Record> updating) {
        DisposableUtils.dispose(recordsUpdateTask);
        // The diff compares the old list with the new one. The list is replaced only when the
        // diff is dispatched, so the adapter is told of each change.
        recordsUpdateTask = RecordRepository.calculateDiff(
                records, updating, new Consumer<DiffUtil.DiffResult>() {
                    @Override
                    public void accept(DiffUtil.DiffResult result) {
                        records.clear();
                        records.addAll(updating);
                        result.dispatchUpdatesTo(recordAdapter);
                    }
                });
    }

    /**
     * Clears old results before showing the list, so rows from the last keyword don't show while
     * the new search runs.
     */
    private void showRecordList() {
        clearRecordList();
        recordList.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding also empties the list, so the next showRecordList starts from nothing.
     */
    private void hideRecordList() {
        clearRecordList();
        recordList.setVisibility(View.GONE);
    }

    private void clearRecordList() {
        // A diff still in flight was made for the old list.
        DisposableUtils.dispose(recordsUpdateTask);
        records.clear();
        recordAdapter.notifyDataSetChanged();
    }

    private boolean isRecordListVisible() {
        return recordList.getVisibility() == View.VISIBLE;
    }

    /**
     * The activity watches the input's text and editor actions. afterTextChanged and
     * onEditorAction then act by mode.
     */
    private void initInput() {
        inputEdit.addTextChangedListener(this);
        inputEdit.setOnEditorActionListener(this);

        if (privateMode) {
            Drawable drawable = getDrawable(R.drawable.ic_action_private);
            // mutate() keeps the blue tint on this copy of the drawable, so other places that use
            // the same drawable aren't tinted.
            drawable.mutate().setColorFilter(
                    ContextCompat.getColor(this, R.color.blue),
                    PorterDuff.Mode.SRC_IN);
            inputEdit.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            inputEdit.setCompoundDrawablePadding(DisplayUtils.dpToPx(this, 10f));
            // A negative left padding pulls the private icon 5dp toward the edge.
            inputEdit.setPadding(-DisplayUtils.dpToPx(this, 5f), inputEdit.getPaddingTop(),
                    inputEdit.getPaddingRight(), inputEdit.getPaddingBottom());
        }

        if (AppSettings.shouldShowKeyboardOnStart(this)) {
            KeyboardUtils.showKeyboard(inputEdit);
        }
    }

    // Input watcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Outside edit mode, the text drives history search. Empty text hides the list. Any other
        // text shows a cleared list and searches for the whole input.
        if (mode != 1) {
            String input = editable.toString();
            if (TextUtils.isEmpty(input)) {
                hideRecordList();
            } else {
                showRecordList();
                searchRecords(input);
            }
        } else {
            // In edit mode, the confirm item is active only while the title is not empty, so an
            // empty title can't be confirmed from the toolbar.
            boolean enabled = !TextUtils.isEmpty(editable);

            confirmItem.setEnabled(enabled);
            confirmItem.getIcon().mutate().setAlpha(enabled ? 255 : 61); // 0.24 * 255
        }
    }

    // Input on editor action listener

    @Override
    public boolean onEditorAction(TextView view, int id, KeyEvent event) {
        // Only the Done action on the input is handled. Mode 1 saves the title. Mode 0 opens the
        // input as a fresh page and clears history. Mode 2 loads it in the current page and keeps
        // history.
        if (view == inputEdit && id == EditorInfo.IME_ACTION_DONE) {
            if (mode == 1) {
                resetMode(editingHolder, true, true);
            } else if (mode == 0) {
                String input = inputEdit.getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    openUrl(UrlUtils.inputToUrl(this, input), true);
                }
            } else if (mode == 2) {
                String input = inputEdit.getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    pageView.loadUrl(UrlUtils.inputToUrl(this, input));
                    KeyboardUtils.hideKeyboard(inputEdit);
                }
            }

            // Runs after any Done, including one with empty input.
            hideRecordList();
        }

        // Returning false leaves the event unconsumed, so the input method's default handling
        // still runs.
        return false;
    }

    // Page view delegate

    @Override
    public void updatePageInfo(String url, String title, Bitmap favicon) {
        if (!pageActive) {
            return;
        }

        String emptyTitle = getString(R.string.app_name);
        Bitmap emptyFavicon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        if (TextUtils.isEmpty(title)) {
            title = url;
        }
        if (TextUtils.isEmpty(title)) {
            title = emptyTitle;
        }

        if (favicon == null) {
            favicon = emptyFavicon;
        }

        setTaskDescription(new ActivityManager.TaskDescription(title, favicon,
                ContextCompat.getColor(this, R.color.white)));

        hideRecordList();

        // The watcher is removed while the URL is set, so showing a loaded page's address doesn't
        // start a history search. It is added back at the end.
        inputEdit.removeTextChangedListener(this);
        if (!TextUtils.isEmpty(url)) {
            int color;
            int length;

            if (URLUtil.isHttpUrl(url)) {
                color = ContextCompat.getColor(this, R.color.text_secondary);
                // "http://"
                length = 7;
            } else if (URLUtil.isHttpsUrl(url)) {
                color = ContextCompat.getColor(this, R.color.green);
                // "https://"
                length = 8;
            } else {
                color = ContextCompat.getColor(this, R.color.text_primary);
                length = 0;
            }

            ForegroundColorSpan span = new ForegroundColorSpan(color);
            SpannableStringBuilder builder = new SpannableStringBuilder(url);
            builder.setSpan(span, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            inputEdit.setText(builder);
        } else {
            // resetMode passes a null URL here, which empties the input.
            inputEdit.setText(null);
        }
        // Focus is dropped so the shown URL isn't left in an editing state.
        inputEdit.clearFocus();
        inputEdit.addTextChangedListener(this);
    }

    @Override
    public void onFormResubmission(final Message cancelMsg, final Message resendMsg) {
        // The dialog can't be cancelled, so one of the two messages always goes back to the
        // WebView.
        AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setCancelable(false)
                .setMessage(R.string.dialog_message_form_resubmission)
                .setPositiveButton(R.string.dialog_button_resend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        resendMsg.sendToTarget();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        cancelMsg.sendToTarget();
                    }
                }).create();
        DialogUtils.showDialog(dialog);
    }

    @Override
    public void onClientCertRequest(final ClientCertRequest request) {
        // Shows the system key chooser, filtered by the request's key types, issuers, host and
        // port, with no alias preselected. An empty or null alias means none was chosen, and the
        // request is cancelled.
        KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {

            @Override
            public void alias(final String alias) {
                if (TextUtils.isEmpty(alias)) {
                    request.cancel();
                } else {
                    proceedWithCertificate(request, alias);
                }
            }
        }, request.getKeyTypes(), request.getPrincipals(), request.getHost(), request.getPort(), null);
    }

    private void proceedWithCertificate(final ClientCertRequest request, final String alias) {
        // KeyChain.getPrivateKey and KeyChain.getCertificateChain shouldn't be called on
        // the main thread (they may involve I/O or be otherwise slow)
        Observable.create(
                new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) {
                        final PrivateKey key;
                        final X509Certificate[] certificates;

                        // If the key or chain can't be read, the request is told to ignore client
                        // certificates for now, and the stream completes without a value.
                        try {
                            key = KeyChain.getPrivateKey(PageActivity.this, alias);
                            certificates = KeyChain.getCertificateChain(PageActivity.this, alias);
                        } catch (InterruptedException | KeyChainException ex) {
                            ex.printStackTrace();
                            request.ignore();
                            e.onComplete();
                            return;
                        }

                        request.proceed(key, certificates);
                        e.onNext(true);
                        e.onComplete();
                    }
                }
        ).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    public void onHttpAuthRequest(final HttpAuthHandler handler, String host, String realm) {
        // The login form is inflated without a parent because it is only placed in the dialog. The
        // dialog can't be cancelled, so either proceed or cancel always reaches the handler.
        final LoginLayout loginLayout = (LoginLayout)
                getLayoutInflater().inflate(R.layout.layout_login, null, false);

        DialogUtils.showDialog(new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(host)
                .setView(loginLayout)
                .setPositiveButton(R.string.dialog_button_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        String username = loginLayout.getUsername();
                        String password = loginLayout.getPassword();
                        handler.proceed(username, password);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        handler.cancel();
                    }
                })
                .create()
        );
    }

    @Override
    public void onSslError(final SslErrorHandler handler, SslError error) {
        // The message is the prefix, then the current page's display URL in bold, then the middle
        // text, then DialogUtils' description of the error.
        String url = UrlUtils.getDisplayUrl(pageView.getUrl());

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.dialog_message_ssl_error_prefix));

        int start = builder.length();
        builder.append(url);
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        builder.setSpan(span, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(getString(R.string.dialog_message_ssl_error_middle));
        builder.append(DialogUtils.getSslErrorMessage(this, error));

        // The dialog can't be cancelled. Cancel is the positive button and proceeding is the
        // negative one.
        DialogUtils.showDialog(new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(builder)
                .setPositiveButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        handler.cancel();
                    }
                })
                .setNegativeButton(R.string.dialog_button_process, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        handler.proceed();
                    }
                })
                .create()
        );
    }

    @Override
    public boolean onCreateWindow(boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Leaves the message with the application and opens an empty page with the same privacy
        // mode. That page reads the message in onCreate and hands its own PageView over in
        // attachWebViewTransport. Returning true tells the WebView that a window is being created.
        getNinjaApplication().setPendingMessage(resultMsg);
        IntentUtils.openPage(this, null, privateMode);
        return true;
    }

    @Override
    public void onCloseWindow() {
        // A page closing its window closes this activity.
        finish();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Any earlier custom view is removed first, so the container holds at most the one view
        // the page is showing.
        customViewContainer.removeAllViews();
        customViewContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The screen stays on while the custom view is shown. onHideCustomView turns this off.
        customViewContainer.setKeepScreenOn(true);
        customViewContainer.setVisibility(View.VISIBLE);

        DisplayUtils.enterFullscreen(this);
    }

    @Override
    public void onHideCustomView() {
        customViewContainer.removeAllViews();
        customViewContainer.setKeepScreenOn(false);
        customViewContainer.setVisibility(View.GONE);

        DisplayUtils.exitFullscreen(this);
    }

    @Override
    public void onProgressChanged(int progress) {
        // Below 100 the stop item replaces refresh, any fade is cancelled, and the bar is shown
        // fully opaque. At 100 the bar shows full progress and fades out over 300 ms. For example,
        // 30 then 100 then 100 starts one fade, because the second 100 finds progressFading
        // already set.
        if (progress < 100) {
            refreshItem.setVisible(false);
            stopItem.setVisible(true);
            progressFading = false;
            progressBar.animate().cancel();
            // Alpha and visibility are set after cancel(), which restores a bar that a fade had
            // partly hidden.
            progressBar.setAlpha(1f);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        } else {
            refreshItem.setVisible(true);
            stopItem.setVisible(false);
            progressBar.setProgress(progress);

            if (!progressFading) {
                progressFading = true;
                progressBar
                        .animate()
                        .alpha(0f)
                        .setDuration(300)
                        .setInterpolator(new LinearInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Hiding the bar only after the fade ends keeps it visible while
                                // it fades.
                                progressFading = false;
                                progressBar.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }
        }
    }

    @Override
    public void onLoadFavicon(String url, boolean isLoadUrl) {
        // The previous favicon load is disposed so a slow earlier result can't replace the icon of
        // the page now showing.
        DisposableUtils.dispose(faviconTask);
        faviconTask = DialogUtils.loadFavicon(url, new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) {
                // Kept in pageIcon, which onResume and the add to launcher dialog prefer over
                // pageView.getFavicon().
                pageIcon = bitmap;
                updatePageInfo(
                        pageView.getUrl(),
                        pageView.getTitle(),
                        pageIcon);
            }
        });
    }

    @Override
    public boolean onJsAlert(String url, String message, JsResult result) {
        // Returning true tells the WebView the app shows the dialog. The result is then confirmed
        // or cancelled by the dialog's buttons.
        showJsDialog(url, message, result);
        return true;
    }

    @Override
    public boolean onJsConfirm(String url, String message, JsResult result) {
        showJsDialog(url, message, result);
        return true;
    }

    @Override
    public boolean onJsPrompt(String url, String message, final String defaultValue,
                              final JsPromptResult result) {
        // Only the display form of the URL is used as the dialog title.
        url = UrlUtils.getDisplayUrl(url);

        DialogUtils.showDialog(new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(url)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // The dialog has no text field, so confirming sends the page the prompt's
                        // default value.
                        result.confirm(defaultValue);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        result.cancel();
                    }
                })
                .create()
        );
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(String url, String message, JsResult result) {
        showJsDialog(url, message, result);
        return true;
    }

    private void showJsDialog(String url, String message, final JsResult result) {
        url = UrlUtils.getDisplayUrl(url);

        // Alert, confirm and before-unload all use this two-button dialog. Confirm maps to
        // result.confirm() and cancel to result.cancel().
        DialogUtils.showDialog(new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(url)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        result.cancel();
                    }
                })
                .create()
        );
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // Maps web resource types to runtime permissions: video capture to CAMERA and audio
        // capture to RECORD_AUDIO, and other types are skipped. For example, video plus another
        // type gives only CAMERA. The callback's no-argument method grants the request, and the
        // one taking a permission name denies the whole request and shows the toast for that
        // permission.
        List<String> permissions = new ArrayList<>();
        for (String r : request.getResources()) {
            if (TextUtils.equals(r, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (TextUtils.equals(r, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }

        if (permissions.size() > 0) {
            com.a.a.a_2.a().a(this, permissions.toArray(new String[permissions.size()]), new com.a.a.b() {
                @Override
                public void a() {
                    grantPermissionRequest(request);
                }

                @Override
                public void a(String permission) {
                    request.deny();
                    showPermissionDeniedToast(permission);
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Do nothing.
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void grantPermissionRequest(final PermissionRequest request) {
        // Grants only the video and audio capture resources the request asked for. For example, a
        // request for video and another type is granted only video.
        List<String> permissions = new ArrayList<>();
        for (String r : request.getResources()) {
            if (TextUtils.equals(r, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissions.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            } else if (TextUtils.equals(r, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            }
        }

        if (permissions.size() > 0) {
            request.grant(permissions.toArray(new String[permissions.size()]));
        }
    }

    /**
     * Only camera and record audio have a toast, so other permission names show nothing.
     */
    private void showPermissionDeniedToast(String permission) {
        if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            ToastUtils.show(this, R.string.toast_camera_permission_denied);
        } else if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            ToastUtils.show(this, R.string.toast_record_audio_permission_denied);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // The no-argument callback shows the site's location dialog, and the one taking a
        // permission name shows the denied toast.
        com.a.a.a_2.a().a(this,
                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, new com.a.a.b() {
            @Override
            public void a() {
                showLocationDialog(origin, callback);
            }

            @Override
            public void a(String permission) {
                ToastUtils.show(PageActivity.this, R.string.toast_location_permission_denied);
            }
        });
    }

    /**
     * Allow answers with allow and retain both true. Deny answers false without retaining. Block
     * answers false and retains the refusal. Cancelling the dialog counts as deny without
     * retaining.
     */
    private void showLocationDialog(final String origin,
                                    final GeolocationPermissions.Callback callback) {
        String url = UrlUtils.getDisplayUrl(pageView.getUrl());

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.dialog_message_allow_location_prefix));

        int start = builder.length();
        builder.append(url);
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        builder.setSpan(span, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(getString(R.string.dialog_message_allow_location_suffix));

        AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setCancelable(true)
                .setMessage(builder)
                .setPositiveButton(R.string.dialog_button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        callback.invoke(origin, true, true);
                    }
                })
                .setNegativeButton(R.string.dialog_button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setNeutralButton(R.string.dialog_button_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        callback.invoke(origin, false, true);
                    }
                })
                .create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                callback.invoke(origin, false, false);
            }
        });

        DialogUtils.showDialog(dialog);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // Do nothing.
    }

    @Override
    public boolean onShowFileChooser(ValueCallback<Uri[]> pathCallback,
                                     WebChromeClient.FileChooserParams params) {
        // The callback is kept until onActivityResult. Returning true tells the WebView that the
        // app will deliver the chosen files.
        filePathCallback = pathCallback;
        startActivityForResult(params.createIntent(), ACTIVITY_RESULT_FILE_CHOOSER);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseResult gives null for a cancelled picker, so the WebView's chooser gets an answer
        // either way.
        if (requestCode == ACTIVITY_RESULT_FILE_CHOOSER) {
            filePathCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        }
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent,
                                final String contentDisposition,
                                final String mimetype, long size) {
        // The no-argument callback shows the download dialog, and the one taking a permission name
        // shows the storage denied toast.
        com.a.a.a_2.a().a(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new com.a.a.b() {
            @Override
            public void a() {
                showDownloadDialog(url, contentDisposition, mimetype, size);
            }

            @Override
            public void a(String permission) {
                ToastUtils.show(PageActivity.this, R.string.toast_storage_permission_denied);
            }
        });
    }

    private void showDownloadDialog(final String url,
                                    final String contentDisposition,
                                    final String mimetype, long size) {
        // The guessed file name and formatted size are shown bold in the message, between the
        // prefix, middle and suffix strings.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String normalizedSize = DialogUtils.formatFileSize(size);

        StyleSpan span = new StyleSpan(Typeface.BOLD);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.dialog_message_download_prefix));

        int start = builder.length();
        builder.append(filename);
        builder.setSpan(span, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(getString(R.string.dialog_message_download_middle));

        start = builder.length();
        builder.append(normalizedSize);
        // A fresh StyleSpan is used here because setting a span object that is already attached
        // moves it. Reusing the first span would unbold the file name.
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(getString(R.string.dialog_message_download_suffix));

        DialogUtils.showDialog(new AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage(builder)
                .setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        downloadFile(url, contentDisposition, mimetype);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Do nothing.
                    }
                })
                .create()
        );
    }

    private void downloadFile(String url, String contentDisposition, String mimetype) {
        try {
            // An IllegalArgumentException from the download call becomes the download failed toast
            // instead of a crash.
            DialogUtils.download(this, url, contentDisposition, mimetype);
            ToastUtils.showText(this, getString(R.string.toast_downloading,
                    URLUtil.guessFileName(url, contentDisposition, mimetype)));

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            ToastUtils.show(this, R.string.toast_download_failed);
        }
    }

    @Override
    public void onLongPress(String url) {
        hitUrl = url;

        boolean isImage;
        // For an image or an image link, hitUrl becomes the hit result's extra, which is the image
        // source. Other targets keep the URL the PageView passed in. For example, a long press on
        // a linked image offers the image's address.
        WebView.HitTestResult result = pageView.getHitTestResult();
        if (result != null && (
                result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            isImage = true;
        } else {
            isImage = false;
        }

        if (isImage) {
            hitUrl = result.getExtra();
        }

        // An empty target shows no dialog. The download image option appears only for images with
        // an http or https address, and sharing is always hidden here.
        if (!TextUtils.isEmpty(hitUrl)) {
            OptionsLayout optionsLayout = (OptionsLayout)
                    getLayoutInflater().inflate(R.layout.layout_options, null, false);
            optionsLayout.setOptionDownloadImageVisible(
                    isImage && (URLUtil.isHttpUrl(hitUrl) || URLUtil.isHttpsUrl(hitUrl)));
            optionsLayout.setOptionShareUrlVisible(false);
            optionsLayout.setOptionsLayoutListener(this);

            // Any dialog still showing from an earlier long press is closed before the new one
            // replaces the field.
            dismissOptionsDialog();
            optionsDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(optionsLayout)
                    .create();
            DialogUtils.showDialog(optionsDialog);
        }
    }

    // Options layout listener

    @Override
    public void onOptionNewTab() {
        // Opens hitUrl as a normal page, in the foreground or the background according to the
        // setting, whatever this page's own privacy mode is.
        if (!AppSettings.isOpenInBackground(this)) {
            IntentUtils.openPage(PageActivity.this, hitUrl, false);
        } else {
            IntentUtils.openPageInBackground(PageActivity.this, hitUrl, false);
        }
    }

    @Override
    public void onOptionPrivate() {
        // Same as onOptionNewTab, but the new page is always private.
        if (!AppSettings.isOpenInBackground(this)) {
            IntentUtils.openPage(PageActivity.this, hitUrl, true);
        } else {
            IntentUtils.openPageInBackground(PageActivity.this, hitUrl, true);
        }
    }

    @Override
    public void onDownloadImage() {
        com.a.a.a_2.a().a(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new com.a.a.b() {
            @Override
            public void a() {
                downloadFile(hitUrl,
                        hitUrl,
                        "image/*");
            }

            @Override
            public void a(String permission) {
                ToastUtils.show(PageActivity.this, R.string.toast_storage_permission_denied);
            }
        });
    }

    @Override
    public void onCopyUrl() {
        // Copies the long-pressed target, which for images is the image source, not the page URL.
        DialogUtils.copyToClipboard(this, hitUrl);
    }

    @Override
    public void onOptionShareUrl() {
        // Do nothing.
    }

    @Override
    public void onOptionClicked() {
        // Dismisses the options dialog after an option is chosen.
        dismissOptionsDialog();
    }

    private void dismissOptionsDialog() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    private void registerConnectivityReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // On each connectivity broadcast, the page view is told whether the active network
                // is available. No active network counts as unavailable.
                if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager manager = (ConnectivityManager)
                            getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    pageView.setNetworkAvailable(info != null && info.isAvailable());
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Unregistered in onDestroy.
        registerReceiver(receiver, filter);
    }

    private void subscribeEvents() {
        // All three subscriptions deliver on the main thread because their handlers touch views.
        // An error ends a subscription in Rx, so after one is printed that stream stops.
        DisposableUtils.dispose(pinsChangedSubscription);
        pinsChangedSubscription = EventBus
                .getInstance()
                .toObservable(PinsChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PinsChangedEvent>() {
                    @Override
                    public void accept(PinsChangedEvent event) {
                        long id = event.getSenderId();
                        // Reloads unless this page sent the event itself. Id 0, posted by
                        // resetMode and pinToHomepage, makes every page reload, the sender
                        // included. For example, page 42 reorders and posts 42, so page 42 skips
                        // it and page 77 reloads.
                        if (id != pageId || id == 0) {
                            loadPins();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        DisposableUtils.dispose(openUrlSubscription);
        openUrlSubscription = EventBus
                .getInstance()
                .toObservable(OpenUrlEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<OpenUrlEvent>() {
                    @Override
                    public void accept(OpenUrlEvent event) {
                        // Open events start the page fresh and clear its history, while load
                        // events keep history. Both are ignored unless they name this page.
                        if (event.getPageId() == pageId) {
                            openUrl(event.getTarget().url, true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        DisposableUtils.dispose(loadUrlSubscription);
        loadUrlSubscription = EventBus
                .getInstance()
                .toObservable(LoadUrlEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LoadUrlEvent>() {
                    @Override
                    public void accept(LoadUrlEvent loadUrl) {
                        if (loadUrl.getPageId() == pageId) {
                            openUrl(loadUrl.getTarget().url, false);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_page, menu);

        confirmItem = menu.findItem(R.id.confirm);
        // Each icon is mutated before it is tinted and its alpha reset, so the change stays on
        // this menu's copy of the drawable.
        confirmItem.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
        confirmItem.getIcon().mutate().setAlpha(255);
        refreshItem = menu.findItem(R.id.refresh);
        refreshItem.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.text_secondary), PorterDuff.Mode.SRC_IN);
        refreshItem.getIcon().mutate().setAlpha(255);
        stopItem = menu.findItem(R.id.stop);
        stopItem.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.text_secondary), PorterDuff.Mode.SRC_IN);
        stopItem.getIcon().mutate().setAlpha(255);

        // The first load waits for the menu because openUrl and attachWebViewTransport go through
        // resetMode. resetMode, like onProgressChanged, uses confirmItem, refreshItem and
        // stopItem, which exist only after inflation.
        if (pendingMessage != null) {
            attachWebViewTransport(pendingMessage);
        } else if (!TextUtils.isEmpty(targetUrl)) {
            openUrl(targetUrl, false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, unknown ones included.
        switch (item.getItemId()) {
            case R.id.confirm: {
                resetMode(editingHolder, true, true);
                break;
            }
            case R.id.refresh: {
                // Refresh reloads pins on the homepage. In browse mode it reloads the page and
                // switches to the stop item at once. In edit mode it does nothing.
                if (mode == 0) {
                    loadPins();
                } else if (mode == 2) {
                    pageView.reload();
                    refreshItem.setVisible(false);
                    stopItem.setVisible(true);
                }

                break;
            }
            case R.id.stop: {
                if (mode == 2) {
                    pageView.stopLoading();
                    refreshItem.setVisible(true);
                    stopItem.setVisible(false);
                }

                break;
            }
            default:
                // Do nothing.
                break;
        }

        return true;
    }

    // Mode

    private void editPin(PinViewHolder holder) {
        // The mode is set before setText, so the afterTextChanged this causes takes the edit
        // branch. That branch enables confirm and doesn't start a history search.
        mode = 1;
        editingHolder = holder;
        Pin pin = editingHolder.getPin();

        inputEdit.setHint(R.string.hint_input_edit);
        inputEdit.setText(pin.title);
        inputEdit.setSelection(pin.title.length());
        KeyboardUtils.showKeyboard(inputEdit);

        // Right padding drops to 0 while the confirm item shows. resetMode puts back the -2dp.
        toolbar.setPadding(
                toolbar.getPaddingLeft(), toolbar.getPaddingTop(),
                0, toolbar.getPaddingBottom());
        confirmItem.getIcon().mutate().setAlpha(255);
        confirmItem.setVisible(true);
        refreshItem.setVisible(false);
        stopItem.setVisible(false);
    }

    private void resetMode(PinViewHolder holder, boolean focusHomepage, boolean clearHistory) {
        // With a holder, the typed title is saved first. An empty title returns at once and leaves
        // edit mode and every view as it was.
        if (holder != null) {
            String title = inputEdit.getText().toString();

            if (TextUtils.isEmpty(title)) {
                return;
            } else {
                Pin pin = holder.getPin();
                pin.title = title;
                pin.save();
                int position = holder.getAdapterPosition();

                pinAdapter.notifyItemChanged(position);
                // Sender 0 makes this page reload too, so the list shows the title as saved.
                EventBus.getInstance().post(new PinsChangedEvent(0));
            }
        }

        mode = 0;
        // Clears the input and task info only if a page was active. From edit mode pageActive is
        // already false, so this does nothing.
        updatePageInfo(null, null, null);

        pinList.setVisibility(View.VISIBLE);
        hideRecordList();
        // The delegate is detached so the hidden page's callbacks no longer reach this activity.
        pageView.setPageViewDelegate(null);
        pageView.setVisibility(View.GONE);
        pageActive = false;

        if (clearHistory) {
            pageView.clearPageHistory();
        }

        progressBar.setVisibility(View.GONE);

        inputEdit.setHint(R.string.hint_input_normal);
        // enterBrowseMode passes false, so text already in the input stays until the page's own
        // info replaces it.
        if (focusHomepage) {
            inputEdit.setText(null);
        }
        KeyboardUtils.hideKeyboard(inputEdit);

        pageMenu.setNormalMode();

        toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop(),
                    -DisplayUtils.dpToPx(this, 2f), toolbar.getPaddingBottom());
        confirmItem.getIcon().mutate().setAlpha(255);
        confirmItem.setVisible(false);
        refreshItem.setVisible(true);
        stopItem.setVisible(false);
    }

    // Browse mode

    private void attachWebViewTransport(Message msg) {
        // Browse mode is entered first so the delegate is set before content arrives. pageView is
        // then placed in the transport from msg.obj, and sending the message lets the opening
        // WebView load the new window into it.
        enterBrowseMode(false);

        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(pageView);
        msg.sendToTarget();
    }

    private void openUrl(String url, boolean resetPage) {
        // resetPage clears the page history before loading. The Done key and open events pass
        // true, while the first load of targetUrl and load events pass false.
        enterBrowseMode(resetPage);
        pageView.loadUrl(url);
    }

    private void enterBrowseMode(boolean clearHistory) {
        // Goes through resetMode first so lists, input and toolbar items reach their normal state.
        // Any pin edit is dropped. Then it switches to browse mode with the bar at progress 0.
        resetMode(null, false, clearHistory);
        mode = 2;

        pinList.setVisibility(View.GONE);

        pageView.setPageViewDelegate(this);
        pageView.setVisibility(View.VISIBLE);
        pageActive = true;

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        KeyboardUtils.hideKeyboard(inputEdit);
        pageMenu.setBrowseMode();
    }

    // Touch events

    @Override
    public boolean shouldInterceptTouch(MotionEvent event) {
        // Touches are taken from the content while the drawer is expanded.
        if (bottomDrawer.isExpanded()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean shouldBlockTouch(MotionEvent event) {
        // Touches are blocked when the drawer is expanded and its menu can still scroll up, or
        // whenever a pin title is being edited.
        if ((bottomDrawer.isExpanded() && ViewCompat.canScrollVertically(pageMenu, -1)) || mode == 1) {
            return true;
        } else {
            return false;
        }
    }

    // Bottom drawer delegate

    @Override
    public void onDrawerPositionChanged(int currentTop, int paddingTop,
                                        int collapseOffset, int drawerOffset) {
        // At or above the collapse offset, the keyboard is hidden.
        if (currentTop <= collapseOffset) {
            KeyboardUtils.hideKeyboard(inputEdit);
        }

        // Alpha runs from 0 at drawerOffset to 1 at collapseOffset, capped at 0.54 on the mask.
        // For example, drawerOffset 1000, collapseOffset 400 and currentTop 700 give 300 / 600 =
        // 0.5, so the mask alpha is 0.27.
        float alpha = (float) (drawerOffset - currentTop) / (drawerOffset - collapseOffset);
        mask.setAlpha(alpha * 0.54f);
    }

    // Page menu listener

    @Override
    public void onScreenshots() {
        // Each menu action that opens something waits for the drawer to collapse, then runs in the
        // collapse callback.
        bottomDrawer.collapse(new Runnable() {
            @Override
            public void run() {
                requestScreenshotPermission();
            }
        });
    }

    private void requestScreenshotPermission() {
        com.a.a.a_2.a().a(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new com.a.a.b() {
            @Override
            public void a() {
                takeScreenshot();
            }

            @Override
            public void a(String permission) {
                ToastUtils.show(PageActivity.this, R.string.toast_storage_permission_denied);
            }
        });
    }

    private void takeScreenshot() {
        // The loading overlay and the screenshotting flag stay on through capture and save. Either
        // stage's error or the save's success clears them, so back works again.
        showScreenshotLoading();

        DisposableUtils.dispose(screenshotTask);
        screenshotTask = DialogUtils.captureScreenshot(pageView, new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) {
                saveScreenshot(bitmap);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
                hideScreenshotLoading();
                ToastUtils.show(PageActivity.this, R.string.toast_screenshot_failed);
            }
        });
    }

    private void saveScreenshot(Bitmap bitmap) {
        DisposableUtils.dispose(saveScreenshotTask);
        // On success the saved file's path is shown in a toast. On failure the same screenshot
        // failed toast is used as for capture.
        saveScreenshotTask = DialogUtils.saveScreenshot(this,
                bitmap, pageView.getTitle(), new Consumer<String>() {
                    @Override
                    public void accept(String path) {
                        hideScreenshotLoading();
                        ToastUtils.showText(PageActivity.this, getString(R.string.toast_save_to_path, path));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        hideScreenshotLoading();
                        ToastUtils.show(PageActivity.this, R.string.toast_screenshot_failed);
                    }
                });
    }

    private void showScreenshotLoading() {
        screenshotting = true;
        loadingLayout.show(false);
    }

    private void hideScreenshotLoading() {
        screenshotting = false;
        loadingLayout.hide(false);
    }

    @Override
    public void onShareUrl() {
        bottomDrawer.collapse(new Runnable() {
            @Override
            public void run() {
                // Shares the input's text, after inputToUrl, rather than pageView.getUrl().
                IntentUtils.shareUrl(PageActivity.this,
                        UrlUtils.inputToUrl(PageActivity.this, inputEdit.getText().toString()));
            }
        });
    }

    @Override
    public void onDesktopModeChanged(boolean isDesktopMode) {
        // Desktop mode is applied at once. The drawer then collapses with nothing queued.
        pageView.setDesktopMode(isDesktopMode);
        bottomDrawer.collapse(null);
    }

    @Override
    public void onNewTab() {
        bottomDrawer.collapse(new Runnable() {
            @Override
            public void run() {
                // New pages opened from the menu carry no URL, so they start on their homepage.
                IntentUtils.openPage(PageActivity.this, null, false);
            }
        });
    }

    @Override
    public void onPrivate() {
        bottomDrawer.collapse(new Runnable() {
            @Override
            public void run() {
                IntentUtils.openPage(PageActivity.this, null, true);
            }
        });
    }

    @Override
    public void onPinToHomepage() {
        bottomDrawer.collapse(new Runnable() {
            @Override
            public void run() {
                pinToHomepage();
            }
        });
    }

    private void pinToHomepage() {
        // Inserted at position 0. Sender id 0 makes every page reload, this one included. The
        // toast reads the page title when the insert completes.
        Pin pin = new Pin(pageView.getTitle(), pageView.getUrl(), 0);
        PinRepository.insertPin(0, pin, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean bool) {
                EventBus.getInstance().post(new PinsChangedEvent(0));
                ToastUtils.showText(PageActivity.this,
                        getString(R.string.toast_pin_to_homepage, pageView.getTitle()));
            }
        });
    }

    @Override
    public void onAddToLauncher() {
        bottomDrawer.collapse(new Runnable() {
            @Override
            public void run() {
                showAddToLauncherDialog();
            }
        });
    }

    private void showAddToLauncherDialog() {
        final AddToLauncherLayout layout = (AddToLauncherLayout)
                getLayoutInflater().inflate(R.layout.layout_add_to_launcher, null, false);
        final AlertDialog dialog = new AlertDialog
                .Builder(PageActivity.this)
                .setTitle(R.string.dialog_title_add_to_launcher)
                .setView(layout)
                .setPositiveButton(R.string.dialog_button_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        final String label = layout.getLabel();
                        final Bitmap icon = pageIcon != null ? pageIcon : pageView.getFavicon();
                        addToLauncher(label, icon);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Do nothing.
                    }
                })
                .create();

        // The label is set before the watcher is added, so prefilling it doesn't call getButton
        // before the dialog is shown. Later edits turn Add off while the label is empty.
        layout.setIcon(pageIcon != null ? pageIcon : pageView.getFavicon());
        layout.setLabel(pageView.getTitle());
        layout.addLabelTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable editable) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(!TextUtils.isEmpty(editable));
            }
        });

        DialogUtils.showDialog(dialog);
    }

    private void addToLauncher(final String label, final Bitmap icon) {
        Observable
                .create(new ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> e) {
                        // Runs on the io scheduler. It copies the icon, scales the copy to the
                        // launcher's large icon size on both sides, then adds the shortcut for the
                        // current URL on the main thread. Anything thrown in the subscribe body,
                        // such as from a null icon, ends in the failed toast.
                        ActivityManager manager = (ActivityManager)
                                getSystemService(Context.ACTIVITY_SERVICE);
                        int size = manager.getLauncherLargeIconSize();
                        Bitmap copy = icon.copy(icon.getConfig(), true);
                        e.onNext(DialogUtils.scaleBitmap(copy, size, size));
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        IntentUtils.addShortcut(PageActivity.this, pageView.getUrl(), label, bitmap);
                        ToastUtils.showText(PageActivity.this,
                                getString(R.string.toast_add_to_launcher_successful, label));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        ToastUtils.showText(PageActivity.this,
                                getString(R.string.toast_add_to_launcher_failed, label));
                    }
                });
    }

    @Override
    public void onSettings() {
        bottomDrawer.collapse(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(PageActivity.this, SettingsActivity.class));
            }
        });
    }

    // Override

    @Override
    public void onResume() {
        super.onResume();

        // In browse mode, the task info and input are rebuilt from the page, preferring the loaded
        // favicon. Otherwise the app name and icon are restored.
        if (mode == 2) {
            updatePageInfo(
                    pageView.getUrl(),
                    pageView.getTitle(),
                    pageIcon != null ? pageIcon : pageView.getFavicon());
        } else {
            setTaskDescription(new ActivityManager.TaskDescription(
                    getString(R.string.app_name),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                    ContextCompat.getColor(PageActivity.this, R.color.white)));
        }

        pageView.resumePage();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with resumePage in onResume.
        pageView.pausePage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // From Android N on, a long press of back is detected with a 512 ms timer. It starts
            // on the first key down, not on its repeats, and onKeyUp disposes it. If the key is
            // held longer than 512 ms, the timer fires and resets to the homepage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (event.getRepeatCount() == 0) {
                    DisposableUtils.dispose(backLongPressTask);
                    backLongPressTask = Observable
                            .timer(512, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) {
                                    longPressed = true;
                                    resetToDefaultMode();
                                }
                            });
                }
            } else {
                // Before N, the framework's long-press flag on a repeated key down triggers the
                // reset.
                if (event.isLongPress()) {
                    longPressed = true;
                    resetToDefaultMode();
                }
            }
        }

        // The key down is always passed on, so the framework still tracks back for onKeyUp.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DisposableUtils.dispose(backLongPressTask);
            }
            // After a long-press reset, the release is consumed, so it doesn't also go back
            // through onBackPressed.
            if (longPressed) {
                longPressed = false;
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    private void resetToDefaultMode() {
        // Clearing the URL and message makes onBackPressed treat this page as one started from the
        // homepage from now on.
        targetUrl = null;
        pendingMessage = null;
        bottomDrawer.collapse(null);
        vibrator.vibrate(50);
        resetMode(null, true, true);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored during a screenshot. Otherwise back first hides the record
        // list, then collapses the drawer, then acts by mode.
        if (!screenshotting) {
            if (isRecordListVisible()) {
                hideRecordList();
                KeyboardUtils.hideKeyboard(inputEdit);
            } else if (bottomDrawer.isExpanded()) {
                bottomDrawer.collapse(null);
            } else {
                switch (mode) {
                    case 1: {
                        // In edit mode, the edit is dropped without saving and the homepage
                        // returns.
                        resetMode(null, true, true);
                        break;
                    }
                    case 2: {
                        // A page reached from the homepage goes back only if two steps back exist,
                        // and otherwise returns home. For example, with history A, B at B it
                        // returns home, and with A, B, C at C it goes back to B. Pages opened with
                        // a URL or message go back normally and close the activity at their first
                        // entry.
                        if (TextUtils.isEmpty(targetUrl) && pendingMessage == null) {
                            if (pageView.canGoBackOrForward(-2)) {
                                pageView.goBack();
                            } else {
                                resetMode(null, true, true);
                            }
                        } else {
                            if (pageView.canGoBack()) {
                                pageView.goBack();
                            } else {
                                super.onBackPressed();
                            }
                        }

                        break;
                    }
                    default: {
                        super.onBackPressed();
                        break;
                    }
                }
            }
        }
    }

    // Permissions result

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Passes the permission names and results on unchanged and ignores the request code.
        com.a.a.a_2.a().a(permissions, grantResults);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the homepage reverse key is handled. It flips the pin layout and moves the padding
        // to the new starting side.
        if (TextUtils.equals(key, getString(R.string.preference_key_homepage_reverse))) {
            pinLayoutManager.setReverseLayout(AppSettings.isHomepageReversed(this));
            updatePinListPadding();
        }
    }

    // Destroy

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears delegates and listeners, destroys the page, and unregisters the receiver and
        // preference listener registered in onCreate. It then disposes every stored task so no
        // callback touches views that are gone.
        getNinjaApplication().onPageDestroyed();
        bottomDrawer.setBottomDrawerLayoutDelegate(null);
        pageView.destroy();
        inputEdit.removeTextChangedListener(this);
        pageMenu.setPageMenuLayoutListener(null);
        unregisterReceiver(receiver);
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

        DisposableUtils.dispose(pinsTask);
        DisposableUtils.dispose(pinsChangedSubscription);
        DisposableUtils.dispose(openUrlSubscription);
        DisposableUtils.dispose(recordsTask);
        DisposableUtils.dispose(recordsUpdateTask);
        DisposableUtils.dispose(loadUrlSubscription);

        DisposableUtils.dispose(faviconTask);
        DisposableUtils.dispose(backLongPressTask);
        DisposableUtils.dispose(screenshotTask);
        DisposableUtils.dispose(saveScreenshotTask);
    }
}

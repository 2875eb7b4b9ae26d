/*
 * Runs one screen under Robolectric for the screen tests, with every action a test takes ending in
 * pump. pump drains three sources until a whole round finds nothing to do: start intents captured
 * from Robolectric's started-services list, AsyncTask runnables captured by the executor override,
 * and the due work of every live looper. All services live in one map keyed by class. service
 * creates each on first use, deliver sends start commands to that same instance, and bind
 * registers its binder so bindService connects to it. Bound classes stay alive, while unbound ones
 * that stopped themselves are destroyed after each pump. The constructor must run before start,
 * because it installs the capture of start intents and tasks.
 */
package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts one real screen under Robolectric for the screen tests and StartScreen, with the app's
 * services wired as the system would: bindService reaches a service instance built with
 * Robolectric.buildService (AudioService always, others through bind), startService intents reach
 * those instances (IntentServices run onHandleIntent on their own thread), and pump() runs it all
 * until quiet. Also taps, menus, permissions, dialogs, toasts and ShadowMediaPlayer media for the
 * tracks, and what the screen tests share: the saved playlist, the track info dialog, tags, the
 * set-as sounds and a Shoutcast StatusServer. src/test/resources/robolectric.properties names
 * ManagedDialogs among its shadows.
 */
public final class ScreenHost<A extends Activity> {

    /** The data source that every asset file descriptor reads as, once media() has run. */
    public static final String ASSET = "asset";

    /** The rows of the playlist that every screen's track arrays make. */
    public static final List<String> ROWS = Arrays.asList("Silence\nA short silent clip bundled with the app",
            "Remote track\nAn audio file from the web", "Live stream\nA live internet radio stream");

    /** The context items that set a row's track as a sound, and the sound each sets. */
    public static final int[] SET_AS = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
    /**
     * Parallel to SET_AS by index: picking SET_AS[i] sets the default for SOUNDS[i], and
     * assertSetsSounds relies on that pairing.
     */
    public static final int[] SOUNDS = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    /**
     * Prefix of AudioService's action names; the constructor appends START, PLAY, PAUSE, STOP,
     * PREVIOUS and NEXT so that bindService with any of these actions reaches AudioService.
     */
    private static final String AUDIO_ACTION = "com.selvario.kou.samo_zaein.audio.action.";

    /**
     * Sixty seconds in nanoseconds (60,000,000,000 ns); pump fails once a run of rounds lasts
     * longer than this, so a screen that keeps posting work cannot hang the test.
     */
    private static final long TIMEOUT_NANOS = 60_000_000_000L;

    private final Class<A> screenClass;
    /**
     * One controller per service class. service fills it, deliver and bind share it so that start
     * commands and bindings reach the same instance, pump drops self-stopped unbound entries, and
     * finish empties it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Classes whose binder bind registered. pump never destroys these, because the registered
     * binder would still point at the old instance while service() built a new one.
     */
    private final List<Class<?>> bound = new ArrayList<>();
    /**
     * Filled by the replaced started-services list, whose add can run on any thread that calls
     * startService, such as an IntentService worker; drained by pump on the test thread, hence a
     * concurrent queue.
     */
    private final Queue<Intent> started = new ConcurrentLinkedQueue<>();
    /**
     * AsyncTask runnables held here instead of being executed, so that they run only inside pump,
     * on the test thread, in the order they were queued.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Grows by one per delivered intent, so the first start command gets id 1 and each later one a
     * fresh id, as the system gives them.
     */
    private int startId;

    public ActivityController<A> controller;
    public A screen;

    /** Wires AudioService for binding with its START..NEXT actions. */
    @SuppressWarnings("serial")
    public ScreenHost(Class<A> screenClass) {
        this.screenClass = screenClass;
        // Robolectric records a bindService intent among the started services too; only the
        // intents of startService are delivered as start commands.
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Swaps Robolectric's record of started services for a list that also queues each
        // startService intent; it still stores every intent, so Robolectric's own queries of
        // started services keep working.
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public synchronized boolean add(Intent.FilterComparison intent) {
                // calledFrom scans the stack: an add reached through
                // ShadowInstrumentation.bindService is a binding, and anything else is a start.
                if (!calledFrom(ShadowInstrumentation.class.getName(), "bindService")) {
                    started.add(intent.getIntent());
                }
                return super.add(intent);
            }
        });
        // From here on every AsyncTask execution lands in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // AudioService is always bound, so its instance exists before any screen starts and every
        // screen connects to that one instance.
        bind(AudioService.class, AUDIO_ACTION + "START", AUDIO_ACTION + "PLAY", AUDIO_ACTION + "PAUSE",
                AUDIO_ACTION + "STOP", AUDIO_ACTION + "PREVIOUS", AUDIO_ACTION + "NEXT");
    }

    /** bindService with an explicit intent to service, with no action or one of actions, connects to its instance. */
    public ScreenHost<A> bind(Class<? extends Service> service, String... actions) {
        // An explicit component, because the shadow matches a bindService intent by its content;
        // one registration covers the plain intent, and one more covers each action copy.
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), service);
        Intent intent = new Intent().setComponent(component);
        // The binder comes from the instance in services (creating it now if needed), so a binding
        // and later start commands share one service.
        android.os.IBinder binder = service(service).onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        for (String action : actions) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(intent).setAction(action), component, binder);
        }
        // Recorded so that pump keeps this service even after it stops itself.
        bound.add(service);
        return this;
    }

    /** Starts the screen (with launch as its Intent, or none) through resume, then pumps. */
    public ScreenHost<A> start(Intent launch) {
        // setup drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        // Without this shadow the dialog helpers would see ShadowActivity's own dialog handling,
        // so this fails early with the reason.
        if (!(Shadow.extract(screen) instanceof ManagedDialogs)) {
            throw new IllegalStateException("robolectric.properties must name ScreenHost$ManagedDialogs in shadows");
        }
        // Delivers whatever the screen started, bound or queued while starting.
        pump();
        return this;
    }

    public static <A extends Activity> ScreenHost<A> start(Class<A> screenClass) {
        // The cast picks the instance start(Intent); a bare null would match the static
        // start(Class) as well.
        return new ScreenHost<>(screenClass).start((Intent) null);
    }

    /** The running instance of service, created as the system would on first use. */
    public <S extends Service> S service(Class<S> service) {
        // Only onCreate runs here; onStartCommand comes from deliver, and onBind from bind.
        if (!services.containsKey(service)) {
            services.put(service, Robolectric.buildService(service).create());
        }
        return service.cast(services.get(service).get());
    }

    /** Recreates the screen as on a configuration change, then pumps. */
    public void recreate() {
        // recreate yields a new activity instance, so screen must be reread; the old reference is
        // the destroyed one.
        controller.recreate();
        screen = controller.get();
        pump();
    }

    /**
     * Delivers started services, runs AsyncTasks, background loopers and the main looper's due
     * tasks until none has anything left; then ends the unbound services that stopped themselves.
     */
    public void pump() {
        long end = System.nanoTime() + TIMEOUT_NANOS;
        // Rounds repeat while any source did work, since each can feed another: a start command
        // may queue a task, a task may post to a looper, and a looper message may start a service.
        for (boolean busy = true; busy; ) {
            if (System.nanoTime() > end) {
                throw new AssertionError("The screen is still busy after the timeout");
            }
            busy = false;
            // The loop update marks the round busy after each intent delivered.
            for (Intent intent; (intent = started.poll()) != null; busy = true) {
                deliver(intent);
            }
            for (Runnable task; (task = tasks.poll()) != null; busy = true) {
                task.run();
            }
            // getAllLoopers includes background loopers as well as the main one; those whose
            // thread has ended are passed over.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowPausedLooper shadow = Shadow.extract(looper);
                // idle runs only the messages due at the current clock, so delayed work stays
                // queued until a test advances time.
                if (looper.getThread().isAlive() && !shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }
        }
        // Once quiet, any unbound service that stopped itself is destroyed and removed, so the
        // next start intent builds a fresh instance as the system would; the explicit iterator
        // allows removal during the loop.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = i.next();
            ShadowService shadow = Shadow.extract(entry.getValue().get());
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf()) {
                entry.getValue().destroy();
                i.remove();
            }
        }
    }

    /**
     * Destroys the screen and every service it reached, as leaving the app would; the screen
     * tests call it after each test, since LocalBroadcastManager outlives the test and would
     * still hand the next test's broadcasts to a screen left started.
     */
    public void finish() {
        // controller is null when start never ran.
        if (controller != null) {
            controller.close();
            // Lets the work the screen's teardown queued, such as unbinding, run before the
            // services themselves are destroyed.
            pump();
        }
        // Every service is destroyed here, bound ones included, and the map is cleared, so a later
        // service() call builds new instances.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // Only an explicit component names a class to deliver to; any other intent is dropped.
        if (component == null) {
            return;
        }
        try {
            Class<? extends Service> service = Class.forName(component.getClassName()).asSubclass(Service.class);
            service(service);
            // withIntent sets the intent that startCommand then hands to onStartCommand, with
            // flags 0 and the next start id.
            services.get(service).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            // A component naming no class on the classpath fails the test instead of being
            // skipped.
            throw new AssertionError(e);
        }
    }

    private static boolean calledFrom(String className, String method) {
        // Matches the exact class name and method name in any frame of the current thread's stack.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().equals(className) && frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** The screen's list. */
    public RecyclerView list() {
        return find(screen.getWindow().getDecorView(), RecyclerView.class);
    }

    /** The laid-out row at position, scrolled into view. */
    public View row(int position) {
        RecyclerView list = list();
        // scrollToPosition only asks for a scroll; measuring and laying out at the list's own size
        // makes RecyclerView bind the row now, since no frame pass runs in the test.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, hence the
        // assertion that follows.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("No row " + position);
        }
        return holder.itemView;
    }

    /** The text of each row of the list, in order. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // A list with no adapter gives an empty list; otherwise each row is scrolled into view in
        // turn before its text is read.
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            rows.add(text(row(i)));
        }
        return rows;
    }

    public void tapRow(int position) {
        row(position).performClick();
        pump();
    }

    /** Long-presses the row and picks the context item titled titleId; false when it has none. */
    public boolean contextItem(int position, int titleId) {
        // Picking and pumping are separate, so that trackInfoAcrossRecreation can pick an item
        // without letting its work run.
        boolean picked = pickContextItem(position, titleId);
        pump();
        return picked;
    }

    private boolean pickContextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder as a long-press would, through the row's createContextMenu.
        row(position).createContextMenu(menu);
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            // Compares titles as text, because a menu title is a CharSequence that may not be a
            // String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Routed as a context-menu selection, so the screen's onContextItemSelected
                // handles it.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    public void click(int viewId) {
        screen.findViewById(viewId).performClick();
        pump();
    }

    /** The item of the screen's options menu as the toolbar holds it, or null. */
    public MenuItem menuItem(int itemId) {
        // The first Toolbar found under the decor view; findItem gives null when no item has that
        // id.
        return find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(itemId);
    }

    /** Picks an item of the options menu, at any depth; false when it has none. */
    public boolean menu(int itemId) {
        // Invalidating and pumping rebuilds the toolbar menu from the screen's current state
        // before the item is looked up.
        screen.invalidateOptionsMenu();
        pump();
        boolean picked = find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(itemId, 0);
        pump();
        return picked;
    }

    /** Answers the screen's last permission request as the system would, granting or refusing all it asked. */
    public void answerPermissions(boolean grant) {
        // Answers only the latest request; every permission in it gets the same result.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also recorded with the application, so later permission checks by the
            // screen pass; a refusal leaves that state as it was.
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Sends the answer through the requestPermissions result path the framework uses, which
        // reaches the screen's onRequestPermissionsResult.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        pump();
    }

    /** The text of the screen's TextView id, or null while the view is not visible. */
    public String shown(int id) {
        View view = screen.findViewById(id);
        // Checks only the view's own visibility, not its parents'.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * From no track, taps the second row (Remote track, a minute long), pauses, goes to the next
     * track and back: the service follows, and the screen shows the title, length and play or pause.
     */
    public void assertPlaysPausesAndSkips() {
        // Relies on media having been set to 60,000 ms, which the screen shows as "1:00".
        AudioService service = service(AudioService.class);
        assertEquals("No track", shown(R.id.track_title));
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Remote track", service.getCurrentItem().title);
        assertEquals("Remote track", shown(R.id.track_title));
        assertEquals("1:00", shown(R.id.time_total));
        // While a track plays the play button is hidden; after the pause below, the pause button
        // is hidden.
        assertNull(shown(R.id.play));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertNull(shown(R.id.pause));
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Live stream", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote track", service.getCurrentItem().title);
    }

    /** Drags the seek bar to millis. */
    public void seek(int millis) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, without moving the bar;
        // progress is in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        pump();
    }

    /** Picks Refresh from the options panel: its action view shows until the playlist is expanded again. */
    public void refresh() {
        MenuItem refresh = menuItem(R.id.refresh);
        // Selected through the options panel rather than clicked, so that the expanded action view
        // can be checked before pump lets the refresh finish.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
    }

    /** Opens the track info of a row and returns the dialog, checking that it shows. */
    public Dialog trackInfo(int row) {
        assertTrue(contextItem(row, R.string.audio_context_menu_track_info));
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the track info of a row and returns the dialog, checking its title and description. */
    public Dialog trackInfo(int row, String title, String description) {
        Dialog dialog = trackInfo(row);
        assertEquals(title, field(dialog, R.id.title_text));
        assertEquals(description, field(dialog, R.id.description_text));
        return dialog;
    }

    /**
     * Opens the track info of a row and recreates the screen while its lookup is still running, so
     * the new screen restores the lookup before its playlist is loaded again; returns the dialog
     * it shows in the end.
     */
    public Dialog trackInfoAcrossRecreation(int row) {
        // No pump between the pick and recreate, so the lookup is still queued when the screen is
        // recreated, and recreate's pump runs it.
        assertTrue(pickContextItem(row, R.string.audio_context_menu_track_info));
        recreate();
        return latestDialog();
    }

    /** Recreates the screen as a dialog shows; returns the dialog the new screen shows in its place. */
    public Dialog recreateDialog() {
        Dialog before = latestDialog();
        recreate();
        Dialog dialog = latestDialog();
        // A different dialog object shows that the new screen built its own instead of reusing the
        // old one.
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Sets the first row's track as each sound of SET_AS from first on, checking that each becomes the default at once. */
    public void assertSetsSounds(int first) {
        // Starting at first lets a caller skip sounds it has already checked.
        for (int i = first; i < SET_AS.length; i++) {
            assertTrue(contextItem(0, SET_AS[i]));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), SOUNDS[i]));
        }
    }

    /**
     * Refuses the storage permission that setting the first row's track as ringtone asked for: no
     * ringtone is set; sets it again, granting the permission: it is set, then each other sound at once.
     */
    public void assertSetsSoundsOnceStorageGranted() {
        // Expects the permission request left by the caller's earlier attempt to set the ringtone.
        answerPermissions(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), SOUNDS[0]));
        assertTrue(contextItem(0, SET_AS[0]));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), SOUNDS[0]));
        assertSetsSounds(1);
    }

    /** Taps OK on the screen's write-settings question and returns the system settings page it opens. */
    public Intent confirmWriteSettings() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // Consumes the next activity started for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    /** The text of the share the screen started last, checking that it is sent as ACTION_SEND. */
    public String shared() {
        // getNextStartedActivity consumes from Robolectric's queue, so each call returns the
        // activity started after the previous one.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Shares what plays, the second row (Remote track at remote), from the menu, then the first row from its context menu. */
    public void assertShares(String remote) {
        tapRow(1);
        menu(R.id.share);
        // The share of a playing track adds its address after the title; the first row's share
        // below has only the title.
        assertEquals("Listening to Remote track " + remote, shared());
        assertTrue(contextItem(0, R.string.audio_context_menu_share));
        assertEquals("Listening to Silence", shared());
    }

    /** As the system's settings page leaves WRITE_SETTINGS for the app: allowed or refused. */
    public static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED stands for a refusal.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The text of the dialog's TextView id, or null while it is not visible. */
    public static String field(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The shown text under the latest dialog's view id. */
    public static String dialogText(int id) {
        return text(latestDialog().findViewById(id));
    }

    /** The tags MediaMetadataRetriever reads of source. */
    public static void tags(String source, String artist, String album, String year) {
        // Keyed by source, so the tags apply only when the retriever is given exactly that data
        // source string.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Checks the tags a track info dialog shows. */
    public static void assertTags(Dialog dialog, String artist, String album, String year) {
        assertEquals(artist, field(dialog, R.id.artist_text));
        assertEquals(album, field(dialog, R.id.album_text));
        assertEquals(year, field(dialog, R.id.year_text));
    }

    /**
     * Saves playlist as the playlist manager of screen (e.g. Audio566873) would: with the
     * screen's playlist id, in the file the screen loads.
     */
    public static void savePlaylist(Class<? extends Activity> screen, Playlist.PlaylistExpander playlist) throws IOException {
        String name = screen.getSimpleName();
        // For screen Audio566873 this gives the path "Audio566873/playlist_1006942_841869_566873"
        // and the file "Audio566873_playlist.json".
        playlist.path = name + "/playlist_1006942_841869_" + name.substring("Audio".length());
        new Playlist.PlaylistLoader(playlist.build()).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
    }

    /** Saves the playlist of the screen's track arrays, named title, with its live stream (the third track) at live. */
    public static void savePlaylist(Class<? extends Activity> screen, String title, String live) throws IOException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] arrays = {"files", "titles", "descriptions", "types"};
        String[][] tracks = new String[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            // Reads the arrays <Screen>_track_files, _titles, _descriptions and _types by name.
            tracks[i] = res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_" + arrays[i], "array",
                    RuntimeEnvironment.getApplication().getPackageName()));
        }
        // Points the third track, the live stream, at live.
        tracks[0][2] = live;
        // The path is left null here, since the other savePlaylist sets it.
        savePlaylist(screen, new Playlist.PlaylistExpander(null, title).addTracks(tracks[0], tracks[1], tracks[2], tracks[3]));
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of every shown TextView under view, one line each. */
    public static String text(View view) {
        if (view instanceof TextView) {
            // A hidden TextView adds an empty string.
            return view.isShown() ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            // Empty pieces add no line break, so children "A", "" and "B" give "A\nB".
            text.append((text.length() > 0) && (child.length() > 0) ? "\n" : "").append(child);
        }
        return text.toString();
    }

    /**
     * Every track plays for durationMillis: MediaPlayer prepares any data source at once, and
     * every asset file descriptor reads as the data source ASSET.
     */
    public static void media(int durationMillis) {
        // Every asset file descriptor becomes the data source "asset", whatever its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET);
        // Any source reports durationMillis with a preparation delay of 0, so prepare finishes at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    private static <V> V find(View view, Class<V> type) {
        // Depth-first in child order; the first match wins, and null comes back when nothing under
        // view has the type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A Shoutcast server on 127.0.0.1 for a live track to point at, for the time of each test: its
     * 7.html status page reports song, or answers 404 while serving is false; requests counts them.
     */
    public static class StatusServer extends ExternalResource {

        /** What the track info shows of the page's figures. */
        public static final String STATUS = "Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps";

        /**
         * Counts every request, the 404 answers included.
         */
        public final AtomicInteger requests = new AtomicInteger();
        /**
         * Volatile because the handler reads it on the server's thread while tests change it on
         * theirs.
         */
        public volatile boolean serving = true;
        private final String song;
        private HttpServer server;

        public StatusServer(String song) {
            this.song = song;
        }

        @Override
        protected void before() throws IOException {
            // The comma-separated figures STATUS reads back, followed by song.
            byte[] page = ("<html><body>5,1,9,100,4,128," + song + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // Port 0 lets the system choose a free port; url reads the one actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/7.html", exchange -> {
                requests.incrementAndGet();
                boolean ok = serving;
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(ok ? 200 : 404, ok ? page.length : -1);
                exchange.getResponseBody().write(ok ? page : new byte[0]);
                exchange.close();
            });
            server.start();
        }

        @Override
        protected void after() {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }

        /** The stream's address. */
        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
    }

    /**
     * Managed dialogs as the framework runs them: ShadowActivity prepares a dialog only when it
     * creates it and keeps its own list, so that re-shown dialogs kept stale content and
     * recreation lost them; here showDialog, dismissDialog and removeDialog are the real ones.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        /**
         * Bound to the activity this shadow belongs to.
         */
        private Real real() {
            return Reflector.reflector(Real.class, realActivity);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            // The one-argument form goes to the real two-argument form with null args.
            real().showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return real().showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            real().dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            real().removeDialog(id);
        }
    }
}

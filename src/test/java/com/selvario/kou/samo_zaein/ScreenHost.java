package com.selvario.kou.samo_zaein;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hosts one real screen under Robolectric for the screen tests and StartScreen, with the app's
 * services wired as the system would: bindService reaches a service instance built with
 * Robolectric.buildService (AudioService always, others through bind), startService intents reach
 * those instances (IntentServices run onHandleIntent on their own thread), and pump() runs it all
 * until quiet. Also taps, menus, permissions, dialogs, toasts and ShadowMediaPlayer media for the
 * tracks. src/test/resources/robolectric.properties names ManagedDialogs among its shadows.
 */
public final class ScreenHost<A extends Activity> {

    /** The data source that every asset file descriptor reads as, once media() has run. */
    public static final String ASSET = "asset";

    private static final String AUDIO_ACTION = "com.selvario.kou.samo_zaein.audio.action.";

    private static final long TIMEOUT_NANOS = 60_000_000_000L;

    private final Class<A> screenClass;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Class<?>> bound = new ArrayList<>();
    private final Queue<Intent> started = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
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
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public synchronized boolean add(Intent.FilterComparison intent) {
                if (!calledFrom(ShadowInstrumentation.class.getName(), "bindService")) {
                    started.add(intent.getIntent());
                }
                return super.add(intent);
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        bind(AudioService.class, AUDIO_ACTION + "START", AUDIO_ACTION + "PLAY", AUDIO_ACTION + "PAUSE",
                AUDIO_ACTION + "STOP", AUDIO_ACTION + "PREVIOUS", AUDIO_ACTION + "NEXT");
    }

    /** bindService with an explicit intent to service, with no action or one of actions, connects to its instance. */
    public ScreenHost<A> bind(Class<? extends Service> service, String... actions) {
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), service);
        Intent intent = new Intent().setComponent(component);
        android.os.IBinder binder = service(service).onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        for (String action : actions) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(intent).setAction(action), component, binder);
        }
        bound.add(service);
        return this;
    }

    /** Starts the screen (with launch as its Intent, or none) through resume, then pumps. */
    public ScreenHost<A> start(Intent launch) {
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        if (!(Shadow.extract(screen) instanceof ManagedDialogs)) {
            throw new IllegalStateException("robolectric.properties must name ScreenHost$ManagedDialogs in shadows");
        }
        pump();
        return this;
    }

    public static <A extends Activity> ScreenHost<A> start(Class<A> screenClass) {
        return new ScreenHost<>(screenClass).start((Intent) null);
    }

    /** The running instance of service, created as the system would on first use. */
    public <S extends Service> S service(Class<S> service) {
        if (!services.containsKey(service)) {
            services.put(service, Robolectric.buildService(service).create());
        }
        return service.cast(services.get(service).get());
    }

    /** Recreates the screen as on a configuration change, then pumps. */
    public void recreate() {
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
        for (boolean busy = true; busy; ) {
            if (System.nanoTime() > end) {
                throw new AssertionError("The screen is still busy after the timeout");
            }
            busy = false;
            for (Intent intent; (intent = started.poll()) != null; busy = true) {
                deliver(intent);
            }
            for (Runnable task; (task = tasks.poll()) != null; busy = true) {
                task.run();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowPausedLooper shadow = Shadow.extract(looper);
                if (looper.getThread().isAlive() && !shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }
        }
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
        if (controller != null) {
            controller.close();
            pump();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        try {
            Class<? extends Service> service = Class.forName(component.getClassName()).asSubclass(Service.class);
            service(service);
            services.get(service).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean calledFrom(String className, String method) {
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
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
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
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                pump();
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
        return find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(itemId);
    }

    /** Picks an item of the options menu, at any depth; false when it has none. */
    public boolean menu(int itemId) {
        screen.invalidateOptionsMenu();
        pump();
        boolean picked = find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(itemId, 0);
        pump();
        return picked;
    }

    /** Answers the screen's last permission request as the system would, granting or refusing all it asked. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        pump();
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
            return view.isShown() ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            text.append((text.length() > 0) && (child.length() > 0) ? "\n" : "").append(child);
        }
        return text.toString();
    }

    /**
     * Every track plays for durationMillis: MediaPlayer prepares any data source at once, and
     * every asset file descriptor reads as the data source ASSET.
     */
    public static void media(int durationMillis) {
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    private static <V> V find(View view, Class<V> type) {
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

        private Real real() {
            return Reflector.reflector(Real.class, realActivity);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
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

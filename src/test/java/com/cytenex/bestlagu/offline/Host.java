/*
 * Stands between Robolectric and the code under test. service lazily creates one ServiceController
 * per class name and keeps it in running, and every later call reaches that instance. bind answers
 * bindService with that instance's binder and records the intent, so await can skip the start
 * Robolectric also logs for it. await is the pump: it drains the started-service queue into
 * startCommand with rising start IDs, idles the main looper and polls a condition until it holds
 * or ten seconds pass. serve starts one HTTP server on first use and adds a context per path. stop
 * ends all services and the server and is meant to be called after each test.
 */
package com.cytenex.bestlagu.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests and the launcher: it runs the services that the code
 * starts, one instance a class, each through its own controller; connects bindings; runs the main
 * looper; and serves files over HTTP on 127.0.0.1.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, because await only has the component's class name from an intent. One
     * controller per class means repeated starts reach one instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Intents given to bind; await compares started intents against them with filterEquals and
     * drops the matches.
     */
    private final List<Intent> bindings = new ArrayList<>();
    /**
     * Incremented before each delivered start, so the first onStartCommand gets ID 1 and every
     * later one a larger, distinct ID.
     */
    private int startId;
    private HttpServer server;

    /**
     * Each test is a new process: LocalBroadcastManager's one instance goes with the last one.
     */
    Host() {
        try {
            // The lookup depends on the private field name. If it does not exist, getDeclaredField
            // throws and every Host construction fails with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The running instance of type, created at the first call.
     */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // create runs only onCreate; onStartCommand comes later, once for each delivered
            // intent in await.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Lets bindService reach the running instance of type.
     */
    void bind(Class<? extends Service> type) {
        bindings.add(new Intent(app, type));
        // onBind runs once, here, with a fresh intent. Every later bindService for this component
        // gets that same binder, and the service is created first if it is not running.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service(type).onBind(new Intent(app, type)));
    }

    /**
     * Delivers every started intent to its service, then runs the main looper, until done holds;
     * fails after ten seconds. Robolectric records a bindService as a start too: that one is left
     * out, as its service is connected by bind.
     */
    void await(BooleanSupplier done) {
        // The ten seconds count from the call, not from the last progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Drains the whole queue, including starts that the services being started queue
            // themselves, before the looper runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBinding(intent)) {
                    // A binding intent is taken off the queue and never delivered as a start.
                    continue;
                }
                try {
                    // Creates the service on its first start; later starts reuse the instance
                    // already in running.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Flags are always 0; the start ID rises across all services of this Host.
                running.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs work the services posted to the main thread, such as broadcasts and UI updates,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before any sleep, so a condition that already holds returns after one pass.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Gives background threads, such as the HTTP server's, time before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records every local broadcast of the given actions (with CATEGORY_DEFAULT, as the app sends
     * them) in the list it returns.
     */
    List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category on an intent must be in the filter. Without this one, broadcasts carrying
        // CATEGORY_DEFAULT would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Returned live: it fills as broadcasts are delivered on the main looper, which happens
        // inside await.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Lays out the list as a screen 1000 px square would, and returns the titles it shows.
     */
    static List<String> titles(RecyclerView tracks) {
        // A zero measure spec means UNSPECIFIED with size 0. The explicit layout then gives the
        // list a 1000 x 1000 area, so rows are created without a real window.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1000, 1000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Only the rows the list has laid out in that area are read, and each is taken to be a
            // TextView.
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private boolean isBinding(Intent intent) {
        for (Intent binding : bindings) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so any start of a bound component is treated as the binding.
            if (binding.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves body under path with the given status and type; returns its URL.
     */
    String serve(String path, int code, String type, byte[] body) throws IOException {
        // A latch counted at zero is already open, so these answers never wait.
        return serve(path, code, type, body, new CountDownLatch(0));
    }

    /**
     * As serve, but each answer waits until gate opens.
     */
    String serve(String path, int code, String type, byte[] body, CountDownLatch gate)
            throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; all paths of this Host share the one
            // server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer refuses a second context on the same path, so serving one path twice on a
        // Host throws.
        server.createContext(path, exchange -> {
            try {
                // Blocks the server's thread, not the test's, until the test counts the latch
                // down.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is sent as the fixed length. For an empty body that is 0, which
            // HttpExchange takes to mean a chunked response.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Built from the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Destroys the running services, so the next call of service makes new ones, and stops the
     * server.
     */
    void stop() {
        // destroy runs each service's onDestroy.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Emptied, so a later service call builds new instances rather than returning destroyed
        // ones.
        running.clear();
        if (server != null) {
            // A zero delay stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}

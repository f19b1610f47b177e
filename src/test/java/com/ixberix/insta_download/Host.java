package com.ixberix.insta_download;

import static org.robolectric.Shadows.shadowOf;

import Helpers.App;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part: starts the app at its entry, answers the permission prompt as a person would,
 * starts each activity that the app starts, and runs the looper and background work.
 */
public class Host {
    public final List<Activity> Screens = new ArrayList<>();
    public final List<Intent> Outside = new ArrayList<>();
    public final List<String> Toasts = new ArrayList<>();
    private android.widget.Toast LastToast;

    /** Starts PermissionActivity with a fresh process's static state. */
    public Host(Intent Entry) {
        try {
            for (Field f : App.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) f.set(null, null);
            }
            // FileProvider keeps its roots per process; each test has its own storage folder
            Field Roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            Roots.setAccessible(true);
            ((java.util.Map<?, ?>) Roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Entry.setClass(RuntimeEnvironment.getApplication(), PermissionActivity.class);
        Screens.add(Robolectric.buildActivity(PermissionActivity.class, Entry).setup().get());
        Settle();
    }

    public Host() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the Instagram stand-in over the data folder that the JVM names, once. */
    public static void StandIn() {
        try {
            instagram.InstagramServer.Start(new File(System.getProperty("instagram.data")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the app, allows storage and types a link into Check. */
    public static Host Fetch(String Link) {
        StandIn();
        Host Phone = new Host();
        Phone.Allow(true);
        Phone.Check(Link);
        return Phone;
    }

    public void Check(String Link) {
        ((android.widget.EditText) Top().findViewById(R.id.LinkEditText)).setText(Link);
        ClickUntilToast(R.id.CheckUrl);
    }

    /** Taps the view, then runs until a new toast shows. */
    public void ClickUntilToast(int Id) {
        int Shown = Toasts.size();
        Click(Id);
        Until(() -> Toasts.size() > Shown);
    }

    public Activity Top() {
        return Screens.get(Screens.size() - 1);
    }

    /** Taps Allow and answers the system prompt. */
    public void Allow(boolean Grant) {
        Click(R.id.AllowNow);
        PermissionActivity Gate = (PermissionActivity) Screens.get(0);
        ShadowActivity.PermissionsRequest Request = shadowOf(Gate).getLastRequestedPermission();
        if (Grant) shadowOf(Gate.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gate.onRequestPermissionsResult(Request.requestCode, Request.requestedPermissions,
                new int[]{Grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Settle();
    }

    public void Click(int Id) {
        Top().findViewById(Id).performClick();
        Settle();
    }

    /** Runs the looper and background work until both are idle, following started activities. */
    public void Settle() {
        ThreadPoolExecutor Pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int Quiet = 0;
        while (Quiet < 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean Busy = Pool.getActiveCount() > 0 || !Pool.getQueue().isEmpty() || FollowStarted();
            Quiet = Busy ? 0 : Quiet + 1;
            Sleep();
        }
    }

    /** Runs the looper a frame at a time until the condition holds, for at most 20 s of real time. */
    public void Until(BooleanSupplier Condition) {
        long End = System.currentTimeMillis() + 20000;
        while (!Condition.getAsBoolean() && System.currentTimeMillis() < End) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            FollowStarted();
            Sleep();
        }
        Settle();
    }

    private boolean FollowStarted() {
        if (ShadowToast.getLatestToast() != LastToast) {
            LastToast = ShadowToast.getLatestToast();
            Toasts.add(ShadowToast.getTextOfLatestToast());
        }
        boolean Started = false;
        for (Activity Screen : new ArrayList<>(Screens)) {
            Intent Next;
            while ((Next = shadowOf(Screen).getNextStartedActivity()) != null) {
                Started = true;
                if (Next.getComponent() != null && Next.getComponent().getPackageName().equals(Screen.getPackageName())) {
                    try {
                        Class<? extends Activity> Type = Class.forName(Next.getComponent().getClassName()).asSubclass(Activity.class);
                        Screens.add(Robolectric.buildActivity(Type, Next).setup().get());
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    Outside.add(Next);
                }
            }
        }
        return Started;
    }

    private static void Sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serves Body at a link on this machine: whole with no length given, or cut off halfway as by
     * a dropped connection.
     */
    public static String Serve(String Name, byte[] Body, boolean Cut) throws IOException {
        ServerSocket Listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread Server = new Thread(() -> {
            while (true) {
                try (Socket Connection = Listener.accept()) {
                    BufferedReader In = new BufferedReader(new InputStreamReader(Connection.getInputStream()));
                    while (!In.readLine().isEmpty()) ;
                    OutputStream Out = Connection.getOutputStream();
                    Out.write(("HTTP/1.1 200 OK\r\n" + (Cut ? "Transfer-Encoding: chunked\r\n" : "") + "Connection: close\r\n\r\n").getBytes());
                    if (Cut) Out.write((Integer.toHexString(Body.length) + "\r\n").getBytes());
                    Out.write(Body, 0, Cut ? Body.length / 2 : Body.length);
                } catch (IOException e) {
                    return;
                }
            }
        });
        Server.setDaemon(true);
        Server.start();
        return "http://" + Listener.getInetAddress().getHostAddress() + ":" + Listener.getLocalPort() + "/" + Name;
    }

    public String Toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public String Text(int Id) {
        return ((TextView) Top().findViewById(Id)).getText().toString();
    }

    /** Every shown text of the top screen's views, in layout order. */
    public static List<String> Texts(View Root) {
        List<String> Found = new ArrayList<>();
        if (Root.getVisibility() != View.VISIBLE) return Found;
        if (Root instanceof TextView && ((TextView) Root).getText().length() > 0) Found.add(((TextView) Root).getText().toString());
        if (Root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) Root).getChildCount(); i++) Found.addAll(Texts(((ViewGroup) Root).getChildAt(i)));
        }
        return Found;
    }
}

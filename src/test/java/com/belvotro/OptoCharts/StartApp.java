/*
 * Launches an activity of the app inside Robolectric the way a device start would, then reports
 * what it shows. start resolves the intent from the launcher or from a class name. It calls
 * bindServices so that binds made while the activity comes up get real binders, then drives the
 * activity through setup and drains the main looper. Last, it hands the window's decor view to
 * visibleTexts and screenshot. The other tests reuse these static helpers, so the printed texts
 * and the 1280×720 PNGs follow the same rules everywhere.
 */
package com.belvotro.OptoCharts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start command under Robolectric (README): starts the manifest's launcher activity, or the
 * declared activity named by -Dactivity=..., as `am start` would, lets it settle, prints its visible
 * texts and writes a screenshot to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The property is null when -Dactivity is not passed, which start treats like an empty
        // name and so falls back to the launcher.
        start(System.getProperty("activity"));
    }

    /** Starts the activity (null: the launcher's), prints its texts, saves a screenshot; returns it. */
    public static Activity start(String className) throws Exception {
        Intent intent;
        if (className == null || className.isEmpty()) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            // Returns the intent of the manifest's MAIN/LAUNCHER activity, or null when there is
            // none, hence the check below.
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) throw new IllegalStateException("the manifest names no launcher activity");
        } else {
            // Nothing checks here that the class exists; Class.forName below throws
            // ClassNotFoundException for an unknown name.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Must run before setup, because the activity may bind a service while it is created,
        // started or resumed.
        bindServices();
        // setup runs create, start, postCreate and resume and makes the window visible, so isShown
        // can be true in visibleTexts.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs the tasks the activity posted while coming up, so the texts and the screenshot show
        // the settled screen.
        ShadowLooper.idleMainLooper();
        for (String text : visibleTexts(activity.getWindow().getDecorView())) System.out.println(text);
        System.out.println("screenshot: " + screenshot(activity, cls.getSimpleName()));
        return activity;
    }

    /** Creates the manifest's services, so that an activity binding one gets its binder as on a device. */
    public static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_SERVICES fills services, which stays null when the manifest declares none; the loop
        // turns that into an empty array.
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            // asSubclass throws ClassCastException if a declared name is not a Service.
            Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
            Intent intent = new Intent(app, cls);
            // setupService creates each service through onCreate, and its onBind result is
            // registered so a bindService with this intent connects to that component and binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    Robolectric.setupService(cls).onBind(intent));
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be visible, so texts inside hidden groups are
        // skipped even though the recursion still walks into them.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first with the parent before its children, so the list follows layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact 1280×720 specs whatever the emulated screen size, so every screenshot has the same
        // dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a second call with the same name
        // overwrites the file.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}

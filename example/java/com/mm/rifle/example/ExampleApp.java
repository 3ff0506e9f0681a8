package com.mm.rifle.example;

import android.app.Application;

import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashType;
import com.mm.rifle.Rifle;
import com.mm.rifle.UserStrategy;

/**
 * An app that starts the library in onCreate. The collection server's address comes from the
 * host (the system property rifle.example.server, which ExampleRunner sets).
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before init. Without the property this is null, and a short upload then ends as
        // FAST_ABORT without sending anything.
        Rifle.serverUrl = System.getProperty("rifle.example.server");
        UserStrategy strategy = new UserStrategy.Builder()
                .crashCallback(new CrashCallback() {
                    @Override
                    public void onCrashStart(CrashType type, String causeMsg) {
                        // Only the first line of the stack text is printed.
                        System.out.println("crash callback: " + type + ", " + causeMsg.split("\n")[0]);
                    }
                })
                .build();
        // The main process passes its own name: Robolectric, the host here, reports none.
        Rifle.init(this, "example-channel", true, strategy, getPackageName());
    }
}

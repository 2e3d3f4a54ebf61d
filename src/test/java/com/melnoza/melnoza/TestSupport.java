package com.melnoza.melnoza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** What the tests share: the replacement backend, a signed-in user, a location fix as the device gives it. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void server() {
        StubServer.ensureStarted();
    }

    /** Signs a user in through the app's own call and stores what SplashActivity stores; returns the token. */
    public static String signIn(Activity activity, String email, String name) {
        server();
        final AtomicReference<String> token = new AtomicReference<>();
        new UserControllerApi().signIn(email, name, "secret", LoginManager.getDeviceToken(activity), false,
                new TAction<String>() {
                    @Override
                    public void execute(String data) {
                        token.set(data);
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String data) {
                        token.set("failed: " + data);
                    }
                });
        Ui.until("sign-in", 10000, () -> token.get() != null);
        LoginManager.storeToken(activity, token.get());
        LoginManager.storeName(activity, name);
        LoginManager.storeIsFacebook(activity, false);
        return token.get();
    }

    /** A unique email for a new user. */
    public static String email(String who) {
        return who + System.nanoTime() + "@example.com";
    }

    /** Turns the network provider on and delivers a fix, as the device does. */
    public static void fix(double lat, double lon) {
        Context context = MelnozaApplication.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        shadowOf(manager).simulateLocation(location);
    }
}

/*
 * Sets up app-wide services when the process starts. It enables Crashlytics crash reporting unless
 * the installed package is signed with the Android debug certificate, then initializes the
 * ActiveAndroid ORM against a database named sermonDB.db. It also creates one Google Analytics
 * tracker on first request and shares it with every caller. The debug check compares each signing
 * certificate's subject name with the standard debug subject.
 */
package net.elbenia.sermonnet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.app.Application;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class SermonApplication extends Application {
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is skipped only for debug-signed installs; a failed signature lookup
        // counts as not debuggable, so reporting is then enabled.
        if(!isDebuggable(this)) {
            Fabric.with(this, new Crashlytics());
        }
        Configuration cnfg = new Configuration.Builder(this)
                .setDatabaseName("sermonDB.db")
                .create();
        ActiveAndroid.initialize(cnfg);
        Log.d("Sermon", "ActiveAndroid was initialize");
    }

    /**
     * Synchronized so concurrent first calls build just one tracker; later calls return the cached
     * instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.google_analytics_id));
        }
        return mTracker;
    }

    private boolean isDebuggable(Context context) {
        boolean debuggable = false;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Stops at the first matching certificate; if none match, the flag ends false.
            for ( int i = 0; i < signatures.length; i++ )   {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            //debuggable variable will remain false
        } catch (CertificateException e) {
            //debuggable variable will remain false
        }
        return debuggable;
    }
}

package com.ellarix.ilearnmore_campus.database;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;

import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.tasks.UrlFetchTask;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The licence: the registered email, the device key and serial, and the activation response that
 * the licence server signs. A stored response counts only when its signature, made by the server
 * over this device's key, the licence kind and the email, checks out with the server's public key
 * below; the private key never leaves the server. Without a verified full licence the app runs in
 * demo mode ({@link #isFlagged()}).
 */
public final class ActivationManager {
    private static final String ACTIVATION_URL = "http://service.example/ILMAC.aspx";
    /** The licence server's public key (X.509, RSA). */
    private static final String SERVER_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1o6zcTH4AVPMJkozLSEC9sK1z0e6SgT2"
            + "sVTLsYtuWccv2+xWGplnFtx/1gHbv79PHASkbVVSx2xfgSbtdMUYkY1teK8lo7RPm3wPaKXVaFey"
            + "FgOygloC24iKwyXF7jFvT1WB5jWcuHBCrVXiU8/pfK+jxJDOJo83E8vfzUFj70UQhetgML6EfP7K"
            + "7aeScEyxY6Rh7iU2F56coGgaHMHoKWB3Q7dMaidHH7dpnCZvFfmlIHVf4pu6xvGaCKgIvi2e2mK0"
            + "hJN1tY3tNdzaIR4bkn0dFQb5nYQwtPDd7SxM01F7eVa/RR43PxykB/xmlR10cTxD1iuz5zeXhiL2"
            + "KMAFGQIDAQAB";

    /**
     * Set by getInstance(Context). The no-argument getInstance returns null until then.
     */
    public static ActivationManager instance;

    /** Character tables for stored text; the shipped data is plain, so table 0 is the identity. */
    public final char[][] charTables = new char[1][65536];
    public int tokenOffset = 0;

    public Context context;
    public String eMail;
    public RegistryPrefs controller;
    /** Status of the last activation request, as UrlFetchTask reports it (0 = answered). */
    public int status;
    private UrlFetchTask activationTask;

    private ActivationManager(Context context) {
        this.context = context;
        controller = new RegistryPrefs(context.getApplicationContext());
        // The email is empty when none was ever stored.
        eMail = controller.getString("EMailKey", "");
        for (int i = 0; i < charTables[0].length; i++)
            charTables[0][i] = (char) i;
    }

    public static ActivationManager getInstance() {
        return instance;
    }

    /**
     * Only the first call's context is kept. Later calls return that same instance.
     */
    public static ActivationManager getInstance(Context context) {
        if (instance == null)
            instance = new ActivationManager(context);
        return instance;
    }

    /**
     * Sends an activation request for the email or the serial (either may be empty); isBusy tells
     * when the answer is in.
     */
    public void activate(String email, String serial) {
        // An empty argument leaves the stored value as it was.
        if (!email.isEmpty()) {
            eMail = email;
            controller.putString("EMailKey", email);
        }
        if (!serial.isEmpty())
            controller.putString("SerialKey", serial.replace("-", "").toUpperCase());
        // Stays nonzero until isBusy takes over the finished task's status.
        status = 1;
        activationTask = new UrlFetchTask(context, "", "");
        // Sends the email passed in, which may be empty, and the stored or device-derived serial.
        activationTask.execute(ACTIVATION_URL, "?EML=" + email + "&Serial=" + getDisplaySerial() + "&HwCode=" + getDeviceKey());
    }

    /**
     * True while the activation request runs; once it has ended, its status is taken over and an
     * answer is stored as the activation response.
     */
    public boolean isBusy() {
        // Must be polled. Only here is a finished task's status and answer taken over.
        if (activationTask == null)
            return false;
        if (activationTask.getStatus() != AsyncTask.Status.FINISHED)
            return true;
        status = activationTask.status;
        if (status == 0)
            controller.putString("Activation", activationTask.responseBody);
        // Cleared so the same result is taken over only once.
        activationTask = null;
        return false;
    }

    /**
     * The stored response reads kind|email|signature and verifies when the server signed
     * "deviceKey|kind|email".
     */
    public boolean verifyResponse() {
        // An empty or malformed stored response fails the length check and never verifies.
        String[] parts = controller.getString("Activation", "").split("\\|");
        if (parts.length != 3)
            return false;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(SERVER_KEY, Base64.DEFAULT))));
            // The device key is read from this device, so a response stored on another device
            // fails.
            signature.update((getDeviceKey() + "|" + parts[0] + "|" + parts[1]).getBytes("UTF-8"));
            return signature.verify(Base64.decode(parts[2], Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void resetResponse() {
        controller.putString("Activation", "");
    }

    /** True (demo mode) unless a verified full licence is stored. */
    public boolean isFlagged() {
        // The kind is part of the signed text, so a changed kind also fails verifyResponse.
        return !(verifyResponse() && controller.getString("Activation", "").startsWith("FULL|"));
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getDeviceKey() {
        String key = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, and an empty key is returned then.
        return key == null ? "" : key;
    }

    /** The serial given at activation, or one made from the device key. */
    public String getDisplaySerial() {
        String serial = controller.getString("SerialKey", "");
        if (!serial.isEmpty())
            return serial;
        try {
            // The first 8 digest bytes as 16 upper-case hex digits, the same length as an entered
            // serial.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(getDeviceKey().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++)
                hex.append(String.format("%02X", digest[i]));
            return hex.toString();
        } catch (Exception e) {
            return getDeviceKey();
        }
    }

    /** The serial given at activation in groups of four, or empty when none was given. */
    public String getFormattedSerial() {
        String serial = controller.getString("SerialKey", "");
        // Inserts a dash after every four characters except at the end, so AB12CD34EF56GH78
        // becomes AB12-CD34-EF56-GH78.
        return serial.isEmpty() ? "" : serial.replaceAll("(.{4})(?!$)", "$1-");
    }

    /** Sixteen letters or digits, optionally in dash-separated groups of four. */
    public static boolean isValidSerial(String text) {
        // Each dash is optional on its own, so AAAA-BBBBCCCC-DDDD also passes.
        return text.matches("[0-9A-Za-z]{4}(-?[0-9A-Za-z]{4}){3}");
    }

    /** Demo mode starts at most 5 new items a day, a full licence 20. */
    public int getMaxAttempts() {
        return isFlagged() ? 5 : 20;
    }

    /** Demo mode opens boxes up to 3, a full licence up to 7. */
    public int getRetryCount() {
        return isFlagged() ? 3 : 7;
    }

    /** (n - 20) / 8: 20 gives 0, 28 gives 1, 60 gives 5, 820 gives 100. */
    public int scaleIndex(int n) {
        // Below 20 the division truncates toward zero: 13 gives 0, 12 gives -1.
        return (n - 20) / 8;
    }
}

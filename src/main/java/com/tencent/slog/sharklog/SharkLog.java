/*
 * Wraps a native crash-reporting library. Static setters push client id, device details, report
 * endpoint and dump flags into native configuration, and the initialize entry points fill these in
 * once per process. The Java and C# entry points all lead to initialize, which must run before
 * injectNativeCrashHandler or injectJavaExceptionHandler will do anything. Values passed through
 * setConfigIfNotExists are written only while the native side reports the key as unset, so a value
 * already present there is kept instead of the default. The static flags isInitialized and
 * isJavaInjected turn repeated initialization and repeated handler injection into no-ops.
 */
package com.tencent.slog.sharklog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SharkLog
{
    static {
        // The native library is loaded when the class is first used, so every native method below
        // is bound before any of them can be called.
        System.loadLibrary("sharklog");
    }

    /**
     * Each DUMP_ flag takes its own bit so flags can be ORed into one dump-config int; bit 9 is
     * unassigned and DUMP_LOGCAT is 1024.
     */
    public static final int DUMP_BACKTRACE_NATIVE = (1);
    public static final int DUMP_BACKTRACE_JAVA = (1 << 1);
    public static final int DUMP_BACKTRACE_OC = (1 << 2);
    public static final int DUMP_BACKTRACE_CSHARP = (1 << 3);
    public static final int DUMP_SIGNAL_INFO = (1 << 4);
    public static final int DUMP_REGS = (1 << 5);
    public static final int DUMP_THREADS_INFO = (1 << 6);
    public static final int DUMP_STACK = (1 << 7);
    public static final int DUMP_FILE_DESCRIPTORS = (1 << 8);
    public static final int DUMP_LOGCAT = (1 << 10);

    /**
     * Combines every flag except the Objective-C and C# backtraces: 1+2+16+32+64+128+256+1024 =
     * 1523.
     */
    public static final int nativeDefaultDumpConfig = (DUMP_BACKTRACE_NATIVE | DUMP_BACKTRACE_JAVA |
            DUMP_SIGNAL_INFO | DUMP_REGS | DUMP_THREADS_INFO | DUMP_STACK | DUMP_FILE_DESCRIPTORS | DUMP_LOGCAT);
    /**
     * Java crashes get only the Java backtrace, thread info, descriptors and logcat: 2+64+256+1024
     * = 1346.
     */
    public static final int javaDefaultDumpConfig = (DUMP_BACKTRACE_JAVA |
            DUMP_THREADS_INFO | DUMP_FILE_DESCRIPTORS | DUMP_LOGCAT);
    /**
     * Same as the Java default but with the C# backtrace bit in place of the Java one:
     * 8+64+256+1024 = 1352.
     */
    public static final int cSharpDefaultDumpConfig = (DUMP_BACKTRACE_CSHARP |
            DUMP_THREADS_INFO | DUMP_FILE_DESCRIPTORS | DUMP_LOGCAT);

    private static native void initializeNative();
    public static native void enableDebug();
    private static native void assureGlobalConfigsSet();

    private static native void informJavaCrash(Throwable throwable);

    public static native void setID4Client(String id4client);
    public static native void setVersionName(String versionName);
    public static native void setUserTag(String userTag);
    private static native void setOS_SDKInt(int sdkInt);
    private static native void setOSReleaseVersion(String releaseVersion);
    private static native void setModel(String model);
    private static native void setBrand(String brand);
    private static native void setManufacturer(String manufacturer);
    private static native void setNetworkType(String networkType);
    private static native void setIsRoot(boolean isRoot);
    public static native void setReportHost(String host);
    public static native void setReportPath(String path);
    public static native void setReportPort(int port);
    private static native void setOSFingerprint(String fingerprint);
    private static native void setUUID(String uuid);
    private static native void setTombstonePath(String tombstonePath);
    public static native void setNativeDumpConfig(int nativeDumpConfig);
    public static native void setJavaDumpConfig(int javaDumpConfig);
    public static native void setCSharpDumpConfig(int cSharpDumpConfig);
    private static native void injectNativeCrashHandlerNative();

    public static native String queryCustomPair(String k);
    public static native boolean updateCustomPair(String k, String v);
    public static native boolean appendCustomPair(String k, String v);
    public static native boolean appendOrUpdateCustomPair(String k, String v);
    public static native boolean removeCustomPair(String k);

    /**
     * setConfigIfNotExists treats a null from getStrConfig or a 0 from getIntConfig as "not yet
     * set".
     */
    public static native String getStrConfig(String k);
    public static native int getIntConfig(String k);

    /**
     * Set only at the end of a successful initialize and never cleared, so every later initialize
     * call returns early.
     */
    private static boolean isInitialized = false;
    /**
     * Keeps the default uncaught-exception handler from being wrapped more than once.
     */
    private static boolean isJavaInjected = false;
    /**
     * Holds the context given to initialize and stays null until then; on the C# path it is the
     * activity read from the player class.
     */
    private static Context appCtx = null;

    private SharkLog() {
        // no instantiation necessary
    }

    public static Context getApplicationContext() {
        return appCtx;
    }

    public static boolean getIsInitialized() {
        return isInitialized;
    }

    /**
     * A null id4client aborts before anything changes, leaving isInitialized false so a later call
     * can retry. Otherwise the native side is initialized first; then identity, app version,
     * device UUID, build properties, network and root state, report endpoint and dump flags are
     * pushed, and the tombstone directory is set to the app's files directory.
     */
    public static void initialize(Context applicationContext,
                                  String id4client,
                                  int nativeDumpConfig, int javaDumpConfig, int cSharpDumpConfig) {
        if (id4client == null) {
            SharkUtils.logE("id4client should not be null");
            return;
        }
        if (isInitialized) {
            return;
        }
        // Runs before any setter so the native configuration exists when the values below are
        // written.
        initializeNative();
        appCtx = applicationContext;

        setID4Client(id4client);

        String pkgName = applicationContext.getPackageName();
        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            // Flags 0 request basic package info; the version name is applied only if it is
            // non-null and not already configured.
            PackageInfo packageInfo  = packageManager.getPackageInfo(pkgName, 0);
            String appVersionName = packageInfo.versionName;
            if (appVersionName != null) {
                setConfigIfNotExists("versionName", appVersionName);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            SharkUtils.logE("Failed to get package version name");
        }

        String osFingerPrint = android.os.Build.FINGERPRINT;
        // The UUID is the MD5 of the build fingerprint joined with the hardware MAC string; a
        // fixed marker string replaces it when either the MAC or the hash cannot be obtained, so a
        // UUID is always set.
        String macStr = SharkUtils.getMacFromHardware();
        if (macStr != null) {
            String macStrMD5 = SharkUtils.getMD5(osFingerPrint + macStr);
            if (macStrMD5 == null) {
                setUUID("-failed-to-get-md5-of-mac-");
            } else {
                setUUID(macStrMD5);
            }
        } else {
            setUUID("-failed-to-get-mac-address-");
        }

        // The empty string counts as a real value here: it fills userTag only when native returns
        // null for that key.
        setConfigIfNotExists("userTag", "");

        setOS_SDKInt(android.os.Build.VERSION.SDK_INT);
        setOSReleaseVersion(android.os.Build.VERSION.RELEASE);
        setBrand(android.os.Build.BRAND);
        setModel(android.os.Build.MODEL);
        setManufacturer(android.os.Build.MANUFACTURER);
        setOSFingerprint(android.os.Build.FINGERPRINT);

        setNetworkType(SharkUtils.getNetworkType());
        setIsRoot(SharkUtils.isRoot());

        // Endpoint defaults are written only for keys that are still unset; the port counts as
        // unset while native returns 0 for it.
        setConfigIfNotExists("reportHost", "203.0.113.10");
        setConfigIfNotExists("reportPort", 7001);
        setConfigIfNotExists("reportPath", "/crashes");

        // Caller-supplied dump flags are likewise ignored when the native side already holds a
        // non-zero value for that key.
        setConfigIfNotExists("nativeDumpConfig", nativeDumpConfig);
        setConfigIfNotExists("javaDumpConfig", javaDumpConfig);
        setConfigIfNotExists("cSharpDumpConfig", cSharpDumpConfig);

        // mkdirs makes sure the tombstone directory exists; its result is ignored because it is
        // also false when the directory already exists.
        File appDataDir = applicationContext.getFilesDir();
        appDataDir.mkdirs();
        setTombstonePath(appDataDir.getAbsolutePath());

        // Called after every setter above, once all global values have been pushed.
        assureGlobalConfigsSet();

        // Set last, so if an earlier step throws, initialization can be attempted again.
        isInitialized = true;
    }

    /**
     * Same as the five-argument overload but with the three default dump configs.
     */
    public static void initializeFromJava(Context applicationContext,
                                          String id4client) {
        if (isInitialized) {
            return;
        }
        initialize(applicationContext, id4client, nativeDefaultDumpConfig,
                javaDefaultDumpConfig, cSharpDefaultDumpConfig);
    }

    public static void initializeFromJava(Context applicationContext,
                                          String id4client,
                                          int nativeDumpConfig, int javaDumpConfig, int cSharpDumpConfig) {
        if (isInitialized) {
            return;
        }
        initialize(applicationContext, id4client, nativeDumpConfig, javaDumpConfig, cSharpDumpConfig);
    }

    /**
     * Reads the current activity from the default player class name and passes on the default dump
     * configs.
     */
    public static void initializeFromCSharp(String id4client) {
        if (isInitialized) {
            return;
        }
        initializeFromCSharp(id4client, "com.unity3d.player.UnityPlayer",
                nativeDefaultDumpConfig, javaDefaultDumpConfig, cSharpDefaultDumpConfig);
    }

    public static void initializeFromCSharp(String id4client, String className) {
        if (isInitialized) {
            return;
        }
        initializeFromCSharp(id4client, className, nativeDefaultDumpConfig,
                javaDefaultDumpConfig, cSharpDefaultDumpConfig);
    }

    /**
     * Uses the default player class name; a RuntimeException thrown during that attempt is logged
     * instead of propagated.
     */
    public static void initializeFromCSharp(String id4client,
                                            int nativeDumpConfig, int javaDumpConfig, int cSharpDumpConfig) {
        if (isInitialized) {
            return;
        }
        try {
            initializeFromCSharp(id4client, "com.unity3d.player.UnityPlayer", nativeDumpConfig,
                    javaDumpConfig, cSharpDumpConfig);
        } catch (RuntimeException exp) {
            SharkUtils.logE("Failed to get the default Unity3D main Activity class com.unity3d.player.UnityPlayer, " +
                    "maybe you've renamed it, please call initializeFromCSharp() with your own classname again.");
        }
    }

    /**
     * Reads the public static field currentActivity of the named class by reflection and uses it
     * as the context. A missing class, a missing field or an access failure is logged and
     * initialize is skipped, so isInitialized stays false.
     */
    public static void initializeFromCSharp(String id4client, String className,
                                            int nativeDumpConfig, int javaDumpConfig, int cSharpDumpConfig) {

        Context appCtx = null;
        boolean triggered = false;

        try {
            Class<?> unityPlayerClass = Class.forName(className);
            Field currentActivityField = unityPlayerClass.getField("currentActivity");
            // field is static, so pass null as instance
            appCtx = (Context) currentActivityField.get(null);
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException exp) {
            triggered = true;
            exp.printStackTrace();
        }

        if (triggered) {
            SharkUtils.logE("Failed to get the class " + className + ", maybe you've renamed the main Activity class, " +
                    "please call initializeFromCSharpWithPackageName() with your own classname again.");
        } else {
            initialize(appCtx, id4client, nativeDumpConfig, javaDumpConfig, cSharpDumpConfig);
        }
    }

    /**
     * Native crash handling relies on the configuration pushed by initialize, so the call is
     * refused until then.
     */
    public static void injectNativeCrashHandler() {
        if (!isInitialized) {
            SharkUtils.logE("call initialize() first");
            return;
        }
        injectNativeCrashHandlerNative();
    }

    public static void injectJavaExceptionHandler() {
        if (!isInitialized) {
            SharkUtils.logE("call initialize() first");
            return;
        }
        if (isJavaInjected) {
            SharkUtils.logE("you've already injected before");
            return;
        }
        // The previous default handler is captured so the new one can pass the crash on to it
        // after native code has been informed.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler newHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                // Native code is informed before the old handler runs, since that handler may end
                // the process.
                informJavaCrash(ex);
                if (oldHandler != null) {
                    oldHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(newHandler);
        // do not crash main looper
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // endless loop
                while (true) {
                    try {
                        // Looper.loop normally runs until the looper quits. Here any Throwable
                        // escaping a main-thread message goes to newHandler, and if that handler
                        // returns the loop is re-entered, so the main thread keeps processing
                        // messages.
                        Looper.loop();
                    }
                    catch (Throwable exp) {
                        Thread mainThread = Looper.getMainLooper().getThread();
                        newHandler.uncaughtException(mainThread, exp);
                    }
                }
            }
        });
        // Set only after both the default handler and the main-looper wrapper are installed.
        isJavaInjected = true;
    }

    /**
     * The delay is in seconds; there is no initialization check here because the thread itself
     * waits for initialization.
     */
    public static void startReportUnfinishedThread(int delay) {
        new SharkReportUnfinishedThread(delay).start();
    }

    /**
     * Writes v through the matching native setter only when the key is unset: for an Integer, when
     * getIntConfig returns 0; for a String, when getStrConfig returns null; other types skip the
     * check. Example: ("reportPort", 7001) does nothing if native already returns 8080, but writes
     * 7001 if it returns 0.
     */
    public static void setConfigIfNotExists(String k, Object v) {
        boolean isCandidateGood = true;
        if (v instanceof Integer && getIntConfig(k) != 0) {
            isCandidateGood = false;
        } else if (v instanceof String && getStrConfig(k) != null) {
            isCandidateGood = false;
        }
        if (!isCandidateGood) {
            return;
        }

        // The key-to-setter table is rebuilt on every call; keys missing from it, such as
        // tombstonePath, are silently ignored.
        Map<String, Method> methodMap = new HashMap<String, Method>(); // String -> Method
        try {
            methodMap.put("reportHost", SharkLog.class.getDeclaredMethod("setReportHost", String.class));
            methodMap.put("reportPath", SharkLog.class.getDeclaredMethod("setReportPath", String.class));
            methodMap.put("reportPort", SharkLog.class.getDeclaredMethod("setReportPort", int.class));
            methodMap.put("id4client", SharkLog.class.getDeclaredMethod("setID4Client", String.class));
            methodMap.put("versionName", SharkLog.class.getDeclaredMethod("setVersionName", String.class));
            methodMap.put("userTag", SharkLog.class.getDeclaredMethod("setUserTag", String.class));
            methodMap.put("nativeDumpConfig", SharkLog.class.getDeclaredMethod("setNativeDumpConfig", int.class));
            methodMap.put("javaDumpConfig", SharkLog.class.getDeclaredMethod("setJavaDumpConfig", int.class));
            methodMap.put("cSharpDumpConfig", SharkLog.class.getDeclaredMethod("setCSharpDumpConfig", int.class));
        } catch (NoSuchMethodException exp) {
            exp.printStackTrace();
        }

        try {
            Method m = methodMap.get(k);
            if (m != null) {
                // The setters are static, so null is the receiver; an Integer argument is unboxed
                // to match an int parameter.
                m.invoke(null, v);
            }
        } catch (IllegalAccessException | InvocationTargetException exp) {
            exp.printStackTrace();
        }
    }
}

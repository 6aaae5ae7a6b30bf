/*
 * Catches uncaught exceptions in any thread once init has run. For each crash it logs the thread
 * name and stack trace, uploads them with the current account through PlatformLog, and waits
 * UPLOAD_WAIT_MS. It then passes the crash to the handler that was the default before init.
 */
package com.evdavan.sdk.log;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.util.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: reports the crash to the statistics host as an error log,
 * then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    /** Time the asynchronous error log upload gets before the previous handler runs. */
    private static final long UPLOAD_WAIT_MS = 3000;

    /**
     * Created eagerly at class load, so getInstance needs no lock.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler; later calls only update the context.
     */
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init would store this handler as its own predecessor, and
        // uncaughtException would call itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            reportCrash(thread, ex);
        } catch (Throwable reportError) {
            // A failing report must not hide the original crash.
            LogUtil.e(TAG, "crash report failed: " + reportError);
        }
        // With no earlier handler, the crash ends here after the report.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void reportCrash(Thread thread, Throwable ex) throws InterruptedException {
        StringWriter stackTrace = new StringWriter();
        PrintWriter writer = new PrintWriter(stackTrace);
        writer.println("thread: " + thread.getName());
        ex.printStackTrace(writer);
        writer.flush();
        String errorInfo = stackTrace.toString();
        LogUtil.e(TAG, errorInfo);
        Account account = CorePlatform.getInstance().getCurrentAccount(mContext);
        PlatformLog.getInstance().uploadErrorLog(mContext, errorInfo, account);
        // Blocks the crashing thread; an interrupt during the wait ends it early and is caught in
        // uncaughtException like any other report failure.
        Thread.sleep(UPLOAD_WAIT_MS);
    }
}

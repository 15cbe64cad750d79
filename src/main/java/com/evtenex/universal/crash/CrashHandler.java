/*
 * Installs a process-wide uncaught-exception handler that writes each crash as a pretty-printed
 * JSON file under the app's files directory, then hands the crash to the handler that was the
 * default before it. initialize must run first: it captures the previous default handler and
 * registers the single instance, and setMetadata does nothing until then. Key/value metadata from
 * a React Native map is kept in one static JSON object, read back by getMetadata and nested in
 * each crash record. A static test flag makes the handler end the process itself instead of
 * delegating.
 */
package com.evtenex.universal.crash;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final String CRASH_LOG_DIR = "logs/crashes";

    /**
     * Set once by initialize; non-null means the handler is installed.
     */
    private static CrashHandler instance = null;
    /**
     * Shared by all static methods; keys accumulate across setMetadata calls until clearMetadata
     * swaps in an empty object.
     */
    private static JSONObject metadata = new JSONObject();

    /**
     * Captured at initialize and may be null; crashes are forwarded to it.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Context context;
    private static boolean isTestCrash = false;


    private CrashHandler(final Thread.UncaughtExceptionHandler defaultHandler, final Context context)
    {
        this.defaultHandler = defaultHandler;
        this.context = context;
    }

    /**
     * Synchronized so concurrent calls cannot install two handlers; after the first call, later
     * contexts are ignored.
     */
    public static synchronized void initialize(Context context)
    {
        if (instance == null)
        {
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            instance = new CrashHandler(defaultHandler, context);
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    public static void setMetadata(ReadableMap map)
    {
        // Before initialize the map is dropped without any log.
        if (instance != null) // crash handler is initialized
        {
            try
            {
                Set<String> keys = map.toHashMap().keySet();
                for (String key: keys)
                {
                    final ReadableType dataType = map.getType(key);
                    // Only Number and String entries are copied; other types are skipped, and an
                    // existing key is overwritten. Numbers are stored as doubles, so 3 becomes
                    // 3.0.
                    switch (dataType)
                    {
                        case Number:
                            metadata.put(key, map.getDouble(key));
                            break;
                        case String:
                            metadata.put(key, map.getString(key));
                            break;
                    }
                }
            }
            catch (JSONException je)
            {
                // A NaN or infinite number makes put throw; the loop stops, but keys copied before
                // it stay.
                Log.e("CrashHandler", "Failed to set metadata from RN", je);
            }
        }
    }

    public static Object getMetadata(String key)
    {
        // Returns null for a key that was never set.
        return metadata.opt(key);
    }

    public static void clearMetadata()
    {
        metadata = new JSONObject();
    }

    public static void setIsTestCrash(boolean value)
    {
        isTestCrash = value;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex)
    {
        FileWriter writer = null;
        try
        {
            // compute the crash dump and where to write it to
            final String stacktrace = Log.getStackTraceString(ex);
            // Whole seconds, so the timestamp fields and file name agree: 12345678 ms becomes
            // 12345, rebuilt as 12345000 ms.
            final long unixTime = System.currentTimeMillis() / 1000;
            final Date crashTime = new Date(1000 * unixTime);
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
            final String formattedTime = dateFormatter.format(crashTime);
            final JSONObject crashJson = new JSONObject();
            crashJson.put("timestamp", formattedTime);
            crashJson.put("unixTimestamp", unixTime);
            crashJson.put("threadName", thread.getName());
            crashJson.put("threadId", thread.getId());
            crashJson.put("stackTrace", stacktrace);
            crashJson.put("metadata", metadata);

            // dump the crash information to a crash log JSON file
            final String dump = crashJson.toString(2);
            final File crashDirectory = this.ensureCrashLogDirectoryExists();
            // Named by seconds only, so a second crash within the same second overwrites the
            // earlier file.
            final String crashFileName = String.format("%d-crash.json", unixTime);
            final File crashFile = new File(crashDirectory, crashFileName);
            writer = new FileWriter(crashFile);
            writer.write(dump);
            writer.flush();
        }
        catch (IOException | JSONException unimportant)
        {
            // Failures are only logged; the crash is still forwarded below.
            Log.e("CrashHandler", "Failed to write crash log", unimportant);
        }
        finally
        {
            // Closed in finally so the file handle is released even when writing fails.
            if (writer != null) {
                try
                {
                    writer.close();
                }
                catch (IOException unimportant2)
                {
                    Log.e("CrashHandler", "Failed to close writer", unimportant2);
                }
            }
        }

        // Normal path: delegate to the previous handler. With no previous handler and no test
        // crash, nothing more happens here.
        if (defaultHandler != null && !isTestCrash)
        {
            defaultHandler.uncaughtException(thread, ex);
        }
        else if (isTestCrash)
        {
            // Test crashes end the process directly, with System.exit(10) following the kill.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private File ensureCrashLogDirectoryExists()
    {
        // mkdirs' result is not checked; if the directory cannot be made, FileWriter throws an
        // IOException that is caught above.
        final File crashDirectory = new File(context.getFilesDir(), CRASH_LOG_DIR);
        if (!crashDirectory.exists())
        {
            crashDirectory.mkdirs();
        }

        return crashDirectory;
    }
}

/*
 * Checks the crash handler module end to end. A recording default handler is put in place first,
 * then the app starts; an uncaught exception on a plain thread must produce exactly one JSON crash
 * file and must still reach the handler that was there before. The file must hold the thread name,
 * the stack trace and the metadata. The handler's static singleton is cleared by reflection before
 * each start, so the fresh app installs it in front of the recorder. Teardown puts the JVM's own
 * handler back and clears the metadata.
 */
package com.evtenex.universal.crash;

import static com.evtenex.universal.ReactTestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evtenex.universal.ReactTestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerModuleTest {
  private final AtomicReference<Throwable> handedOn = new AtomicReference<>();
  private Thread.UncaughtExceptionHandler jvmHandler;
  private ReactTestApp app;

  @Before
  public void setUp() throws Exception {
    // The handler is installed once per process: start over so this app's context installs it,
    // in front of a handler that records what it hands on.
    Field instance = CrashHandler.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Saved so tearDown can restore it; otherwise later tests in this JVM would hand their
    // uncaught exceptions to this test's recorder.
    jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
    app = ReactTestApp.start();
  }

  @After
  public void tearDown() {
    Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    // Runs after every test so that metadata set in one test is not seen by the next.
    app.call("CrashHandler", "clearMetadata");
  }

  @Test
  public void anUncaughtExceptionWritesACrashFileWithTheMetadataAndIsHandedOn() throws Exception {
    app.call("CrashHandler", "setMetadata", map("build", 42, "user", "demo", "beta", true));
    assertEquals("demo", app.call("CrashHandler", "getMetadata", "user").value);
    // The boolean is not kept: getMetadata yields null for it, and the crash file below has no
    // beta key either.
    assertNull(app.call("CrashHandler", "getMetadata", "beta").value);

    RuntimeException crash = new IllegalStateException("boom");
    Thread worker = new Thread(() -> { throw crash; }, "worker");
    worker.start();
    // join returns only after the uncaught exception has been handled, so the file and the
    // recorder can be checked at once.
    worker.join();
    // The very same instance reaches the earlier default handler, not a wrapped or copied
    // exception.
    assertSame(crash, handedOn.get());

    File[] files = new File(app.activity.getFilesDir(), "logs/crashes").listFiles();
    assertEquals(1, files.length);
    assertTrue(files[0].getName().matches("\\d+-crash\\.json"));
    JSONObject log = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    assertEquals("worker", log.getString("threadName"));
    assertTrue(log.getString("stackTrace").contains("IllegalStateException: boom"));
    // Read as a double with zero tolerance, so the stored number must be exactly 42.
    assertEquals(42.0, log.getJSONObject("metadata").getDouble("build"), 0);
    assertEquals("demo", log.getJSONObject("metadata").getString("user"));
    assertFalse(log.getJSONObject("metadata").has("beta"));
    assertTrue(log.has("timestamp") && log.getLong("unixTimestamp") > 0);
  }

  @Test
  public void clearMetadataEmptiesIt() {
    app.call("CrashHandler", "setMetadata", map("user", "demo"));
    app.call("CrashHandler", "clearMetadata");
    assertNull(app.call("CrashHandler", "getMetadata", "user").value);
  }
}

/*
 * Runs Phone through JUnitCore in a second JVM on this test's class path, handing it the air
 * folder, radio and name, plus each extra "key=value" as a -D property. A daemon thread copies the
 * child's merged output into lines, and await polls those lines for the first "PHONE <radio>
 * <event>" line and returns the text after it. close asks the child to stop by creating
 * "<radio>.stop" in air, then kills it if it is still running after 30 seconds.
 */
package com.raldera.nearby.backend

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Another phone beside this test's: the same classes in a second JVM, running Phone. */
class PhoneProcess(private val air: File, private val radio: String, name: String, vararg properties: String) : AutoCloseable {
    /**
     * Copy-on-write, so the reader thread can append while await scans the list from the test
     * thread.
     */
    private val lines = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "-Xmx2g",
        "-Drobolectric.usePreinstrumentedJars=false",
        "-Dnearby.air=${air.path}",
        "-Dnearby.radio=$radio",
        "-Dphone.name=$name",
        *properties.map { "-D$it" }.toTypedArray(),
        "-cp",
        System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
        "org.junit.runner.JUnitCore",
        Phone::class.java.name,
    ).redirectErrorStream(true).start()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
    }

    /** The detail of this phone's first event line "PHONE <radio> <event> ...", while this JVM's phone runs. */
    fun await(event: String, timeoutMillis: Long = 300_000): String {
        var found: String? = null
        PhoneHarness.await("$radio: $event", timeoutMillis) {
            // If the child has exited without printing the event, this fails at once and shows its
            // last 40 output lines instead of waiting for the timeout.
            check(process.isAlive || lines.any { it.contains("PHONE $radio $event") }) { lines.takeLast(40).joinToString("\n") }
            found = lines.firstOrNull { it.contains("PHONE $radio $event") }
            found != null
        }
        return found!!.substringAfter("PHONE $radio $event").trim()
    }

    override fun close() {
        File(air, "$radio.stop").createNewFile()
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}

package app.stress

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object WrkLocator {
    /** The first executable wrk found: WTFCODE_WRK, the install's wrk directory, a dev build above [start], then PATH and common system directories; or null. */
    fun locate(env: Map<String, String> = System.getenv(), start: Path = Path.of("").toAbsolutePath()): Path? {
        // A set but non-executable WTFCODE_WRK falls through to the other locations.
        env["WTFCODE_WRK"]?.takeIf { it.isNotBlank() }?.let {
            Path.of(it).takeIf(Files::isExecutable)?.let { p -> return p }
        }
        findInstallDirWrk()?.resolve("wrk")?.takeIf(Files::isExecutable)?.let { return it }
        // Walks from start up to the filesystem root, so a dev build is found from any
        // subdirectory.
        generateSequence(start) { it.parent }
            .map { it.resolve("module/domain/run/module-stresstest/build/wrk/bin/wrk") }
            .firstOrNull { Files.isExecutable(it) }
            ?.let { return it }
        // Blank PATH entries are dropped, which keeps "wrk" from resolving against the working
        // directory.
        return (env["PATH"].orEmpty().split(File.pathSeparator).filter { it.isNotBlank() } + listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin"))
            .map { Path.of(it, "wrk") }
            .firstOrNull { Files.isExecutable(it) }
    }

    /** The wrk directory two levels above this class's code source, if it exists. */
    private fun findInstallDirWrk(): Path? =
        runCatching { Path.of(WrkLocator::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
            ?.parent?.parent
            ?.resolve("wrk")?.takeIf { Files.isDirectory(it) }
}

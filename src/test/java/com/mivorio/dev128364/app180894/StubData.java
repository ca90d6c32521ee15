/*
 * Wraps each test as a JUnit rule. before starts the stub server and creates a temporary folder.
 * copy places a data file in that folder and points the stubs.data property at the folder. after
 * clears the three stub properties and deletes the folder, so one test's settings never reach the
 * next.
 */
package com.mivorio.dev128364.app180894;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** The stub server for a test, with its settings put back afterwards. */
final class StubData extends ExternalResource {

    private final TemporaryFolder copies = new TemporaryFolder();

    @Override
    protected void before() throws Throwable {
        stub.StubServer.start();
        copies.create();
    }

    @Override
    protected void after() {
        System.clearProperty("stubs.data");
        System.clearProperty("stubs.throttle");
        System.clearProperty("stubs.twitter.limit");
        copies.delete();
    }

    /** From now on the server serves the copies: this data file's, which the test may change, and those made before. */
    File copy(String path) throws IOException {
        File copy = new File(copies.getRoot(), path);
        copy.getParentFile().mkdirs();
        // Copying the same path twice in one test makes Files.copy throw
        // FileAlreadyExistsException.
        Files.copy(new File("stubs/data", path).toPath(), copy.toPath());
        System.setProperty("stubs.data", copies.getRoot().getPath());
        return copy;
    }
}

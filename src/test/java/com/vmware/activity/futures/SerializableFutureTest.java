/*
 * Unit tests of SerializableFuture.from, which turns a completed future into a SerializableFuture
 * with the same outcome: the value, the same failure cause, or cancellation. A future not yet done
 * is refused with IllegalArgumentException. isSerializable accepts null but not a plain Object.
 */
package com.vmware.activity.futures;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.TestGroups;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class SerializableFutureTest {

    public void keepsResult() throws Exception {
        SerializableFuture future = SerializableFuture.from(Futures.immediateFuture("done"));
        assertEquals(future.get(), "done");
        assertFalse(future.isCancelled());
        assertTrue(SerializableFuture.isSerializable(future));
    }

    public void keepsExecutionException() {
        IllegalStateException cause = new IllegalStateException("boom");
        SerializableFuture future = SerializableFuture.from(Futures.immediateFailedFuture(cause));
        ExecutionException e = expectThrows(ExecutionException.class, () -> future.get());
        // assertSame: the cause is the very exception passed in, not an equal copy.
        assertSame(e.getCause(), cause);
    }

    public void keepsCancellation() throws Exception {
        SerializableFuture future = SerializableFuture.from(Futures.immediateCancelledFuture());
        assertTrue(future.isCancelled());
        expectThrows(CancellationException.class, () -> future.get());
    }

    public void refusesFutureNotDone() {
        // A fresh SettableFuture is not done, so from has no outcome to keep and must throw.
        expectThrows(IllegalArgumentException.class, () -> SerializableFuture.from(SettableFuture.create()));
    }

    public void isSerializable() {
        assertTrue(SerializableFuture.isSerializable(null));
        assertFalse(SerializableFuture.isSerializable(new Object()));
    }
}

/*
 * Holds the final outcome of a completed Future in serializable form: its value, a stored
 * exception, or a cancelled flag. The static from method turns a done Future into this form. get
 * then replays that outcome: a stored exception is rethrown first, then cancellation, otherwise
 * the value is returned. isSerializable lets callers test a value before wrapping it, and the last
 * two methods check whether a stored failure was caused by a NotSerializableException.
 */
package com.vmware.activity.futures;

import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * This class encapsulates the result of an Activity.
 */
public class SerializableFuture implements Serializable, Future<Serializable> {

   private static final long serialVersionUID = 1L;
   private final Serializable result;
   private final boolean cancelled;

   /*
    * The exception is stored instead of being rethrown right away so that get()
    * can later rethrow it with its original type preserved.
    */
   private final Throwable exception;

   public static SerializableFuture from(Future<?> future) {
      if (future == null) {
         throw new NullPointerException("future");

      }
      // Only completed futures are accepted, so the get below returns at once instead of blocking.
      if (!future.isDone()) {
         throw new IllegalArgumentException("future must be done");
      }

      if (future instanceof SerializableFuture) {
         return (SerializableFuture)future;
      }

      Serializable result = null;
      Throwable error = null;
      try {
         result = (Serializable) future.get();
      } catch (InterruptedException e) {
         // The interrupt flag is restored; the result stays null and no error is stored.
         Thread.currentThread().interrupt();
      } catch (CancellationException e) {
         // Cancellation is not stored as an error; the isCancelled flag passed below makes get
         // throw a fresh CancellationException instead.
         assert future.isCancelled();
         Logger logger = LoggerHelper.getLogger(SerializableFuture.class.getName());
         logger.trace("Future throws CancellationException: future={0}", future);
      } catch (ExecutionException e) {
         error = e;
      }

      return new SerializableFuture(result, error, future.isCancelled());
   }

   public static boolean isSerializable(Object result) {
      if (result == null) {
         return true;
      }
      ObjectOutputStream outputStream = null;
      try {
         // Writing to a stream that discards every byte checks the whole object graph without
         // keeping the output; NotSerializableException is an IOException, so it lands in the
         // catch below.
         outputStream = new ObjectOutputStream(NullOutputStream.NULL_OUTPUT_STREAM);
         outputStream.writeObject(result);
         outputStream.flush();
         outputStream.close();
         return true;
      } catch (IOException ex) {
         Logger logger = LoggerHelper.getLogger(SerializableFuture.class.getName());
         logger.trace(ex, "Unable to serialize object: {0}", result);
         return false;
      } finally {
         if (outputStream != null) {
            IOUtils.closeQuietly(outputStream);
         }
      }
   }

   public SerializableFuture(Serializable result, Throwable error, boolean cancelled) {
      // Limiting error to the four types get knows how to rethrow keeps get's exception branches
      // complete.
      if ((error != null) && !(error instanceof ExecutionException) && !(error instanceof TimeoutException)
            && !(error instanceof CancellationException) && !(error instanceof InterruptedException)) {
         throw new AssertionError("Exception is not correct type: " + error.getClass().getSimpleName());
      }
      this.result = result;
      this.exception = error;
      this.cancelled = cancelled;
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public boolean isDone() {
      return true;
   }

   @Override
   public Serializable get() throws InterruptedException, ExecutionException {
      try {
         // A zero timeout suffices because the outcome is already fixed; a stored TimeoutException
         // is wrapped in UndeclaredThrowableException because get() cannot declare it.
         return get(0, TimeUnit.SECONDS);
      } catch (TimeoutException ex) {
         throw new UndeclaredThrowableException(ex);
      }
   }

   @Override
   public Serializable get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
      if (exception != null) {
         if (exception instanceof ExecutionException) {
            throw (ExecutionException)exception;
         } else if (exception instanceof InterruptedException) {
            throw (InterruptedException)exception;
         } else if (exception instanceof TimeoutException) {
            throw (TimeoutException)exception;
         } else if (exception instanceof CancellationException) {
            throw (CancellationException)exception;
         } else {
            throw new AssertionError(exception);
         }
      }
      // A stored exception takes priority over the cancelled flag; with neither set, result is
      // returned, which may be null.
      if (cancelled) {
         throw new CancellationException();
      }
      return result;
   }

   /*
    * Checks whether the cause of the stored exception is a NotSerializableException.
    */
   public boolean throwsNotSerializableException() {
      if (exception == null) {
         return false;
      }

      // For an outcome built by from, the stored ExecutionException's cause is the task's own
      // failure, so this reports whether the task failed with NotSerializableException.
      return exception.getCause() instanceof NotSerializableException;
   }
   
   public String getNotSerializableExceptionMsg() {
      // Returns the literal text null when there is no exception, no cause, or no cause message.
      return exception == null ? "null" : 
            (exception.getCause() == null ? "null" :
               (exception.getCause().getMessage() == null ? "null" : exception.getCause().getMessage()));
   }
}

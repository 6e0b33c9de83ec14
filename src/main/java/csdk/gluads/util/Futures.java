/*
 * Builds futures that are completed by hand rather than by running a task. failed and successful
 * return futures that are already completed, and settable returns an open one that a caller
 * completes later, from any thread. A one-count latch marks completion: readers block on it, then
 * read the stored value or error.
 */
package csdk.gluads.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Futures {
    public static Future<?> failed(Throwable error) {
        SettableFuture ret = settable();
        ret.setException(error);
        return ret;
    }

    public static Future<?> successful(Object value) {
        SettableFuture ret = settable();
        ret.set(value);
        return ret;
    }

    public static SettableFuture settable() {
        return new SettableFuture();
    }

    /**
     * Completed once, by set or setException; later completions are ignored.
     */
    public static class SettableFuture implements Future<Object> {
        /**
         * The count falls from one to zero on the first completion. isDone and both get methods
         * wait on that zero.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        private Object mValue;
        private Throwable mError;

        /**
         * Because the count is checked under the lock, only the first call to set or setException
         * takes effect.
         */
        public synchronized void set(Object value) {
            if (mDone.getCount() > 0) {
                mValue = value;
                mDone.countDown();
            }
        }

        public synchronized void setException(Throwable error) {
            if (mDone.getCount() > 0) {
                mError = error;
                mDone.countDown();
            }
        }

        /**
         * It never cancels: it returns false and the future keeps waiting for set or setException.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mDone.getCount() == 0;
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException {
            mDone.await();
            return result();
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (!mDone.await(timeout, unit)) {
                throw new TimeoutException();
            }
            return result();
        }

        /**
         * An error takes precedence over the value. Each get rethrows a stored error wrapped in
         * ExecutionException.
         */
        private synchronized Object result() throws ExecutionException {
            if (mError != null) {
                throw new ExecutionException(mError);
            }
            return mValue;
        }
    }
}

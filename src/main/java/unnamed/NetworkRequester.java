/*
 * Base for network requesters. One static instance is set with setCurrent and read with getCurrent
 * or getActive, while subclasses supply fetch, getVersion and process. severityOf maps server
 * result codes to a severity and advances a per-instance retry counter, which fetchWithRetry
 * checks before fetching again. fetchAsync runs fetch on the active instance through AsyncResult.
 */
package unnamed;

import java.util.Hashtable;

public abstract class NetworkRequester {
   private static NetworkRequester instance;
   public static int retryLimit = 3;
   public static byte[] macToken;
   public int retryCount = 1;
   public boolean hasMacToken;

   // Codes above 9999 (and 273, 283) carry their result in the last digit;
   // a 3 is repeated until retryLimit is reached and then reported as 2
   public final int severityOf(long code) {
      int severity = 1;
      if(code > 9999L || code == 273L || code == 283L) {
         // For example, 10023 and 273 both give 3. With retryLimit 3 and a counter starting at 1,
         // the first two such codes return 3 while the counter rises to 3, and the third returns 2
         // and resets the counter.
         severity = (int)code % 10;
         if(severity == 3) {
            if(this.retryCount == retryLimit) {
               severity = 2;
               this.retryCount = 1;
            } else {
               ++this.retryCount;
            }
         } else {
            this.retryCount = 1;
         }
      }

      return severity;
   }

   public final TypedVector fetchWithRetry(Hashtable action, TypedVector serviceData, AppException exception) {
      // Past the limit, the counter is reset and the caller's exception is thrown with severity 1
      // instead of fetching.
      if(this.retryCount <= retryLimit) {
         return this.fetch(action, serviceData);
      } else {
         this.retryCount = 1;
         ++this.retryCount;
         exception.severity = 1;
         throw exception;
      }
   }

   public final AsyncResult fetchAsync(final Hashtable action, final TypedVector serviceData) throws Exception {
      AsyncResult async;
      (async = new AsyncResult()).execute(new Task() {
         public final Object call() throws Exception {
            // The active instance is looked up when the task runs, not when fetchAsync is called.
            return getActive().fetch(action, serviceData);
         }
      });
      return async;
   }

   public abstract TypedVector fetch(Hashtable action, TypedVector serviceData);

   public boolean needsRetry() {
      return false;
   }

   public void reset() {
   }

   public abstract int getVersion();

   public static final NetworkRequester getCurrent() {
      return instance;
   }

   public static final void setCurrent(NetworkRequester requester) {
      instance = requester;
   }

   public abstract void process();

   public static final NetworkRequester getActive() {
      return instance;
   }
}

package unnamed;

import java.util.Hashtable;

public abstract class NetworkRequester {
   private static NetworkRequester instance;
   public static int retryLimit = 3;
   public static byte[] cachedBytes;
   public int retryCount = 1;
   public boolean busy;

   // Codes above 9999 (and 273, 283) carry their result in the last digit;
   // a 3 is repeated until retryLimit is reached and then reported as 2
   public final int nextSequence(long var1) {
      int var3 = 1;
      if(var1 > 9999L || var1 == 273L || var1 == 283L) {
         // The long is cast to int before the digit is taken. With retryLimit 3, code 10023
         // returns 3, 3, then 2, and the counter restarts at 1.
         var3 = (int)var1 % 10;
         if(var3 == 3) {
            if(this.retryCount == retryLimit) {
               var3 = 2;
               this.retryCount = 1;
            } else {
               ++this.retryCount;
            }
         } else {
            this.retryCount = 1;
         }
      }

      return var3;
   }

   public final TypedVector fetchWithRetry(Hashtable var1, TypedVector var2, AppException var3) {
      // Past the limit the counter is set to 2 and the given exception is thrown with severity 1.
      if(this.retryCount <= retryLimit) {
         return this.fetch(var1, var2);
      } else {
         this.retryCount = 1;
         ++this.retryCount;
         var3.severity = 1;
         throw var3;
      }
   }

   public final AsyncResult fetchAsync(final Hashtable var1, final TypedVector var2) throws Exception {
      AsyncResult var3;
      (var3 = new AsyncResult()).execute(new Task() {
         public final Object call() throws Exception {
            // Runs on a new thread against the requester active at that moment, not necessarily
            // this one.
            return getActive().fetch(var1, var2);
         }
      });
      return var3;
   }

   public abstract TypedVector fetch(Hashtable var1, TypedVector var2);

   public boolean needsRetry() {
      return false;
   }

   public void reset() {
   }

   public abstract int getVersion();

   public static final NetworkRequester getCurrent() {
      return instance;
   }

   public static final void setCurrent(NetworkRequester var0) {
      instance = var0;
   }

   public abstract void process();

   public static final NetworkRequester getActive() {
      return instance;
   }
}

package internal;

public final class NullChecks {
   private NullChecks() {
   }

   public static void checkNotNullExpressionValue(Object value, String expression) {
      if (value == null) {
         throw new NullPointerException(expression + " must not be null");
      }
   }
}

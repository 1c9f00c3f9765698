package internal;

/**
 * Only a parameter type that tells a synthetic constructor apart; always passed as null.
 */
public final class ConstructorMarker {
   private ConstructorMarker() {
   }
}

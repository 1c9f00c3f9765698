package util.spec;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Declares no members. The type only combines SpecBase with KMappedMarker.
 */
public interface RangeSpec extends SpecBase, KMappedMarker {
}

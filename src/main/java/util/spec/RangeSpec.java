package util.spec;

/**
 * Declares no members. The type only combines SpecBase with marker.Marker.
 */
public interface RangeSpec extends SpecBase, marker.Marker {
}

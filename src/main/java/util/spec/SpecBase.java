package util.spec;

/**
 * Declares no members; RangeSpec extends it.
 */
public interface SpecBase {
}

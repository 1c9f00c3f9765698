package util.range;

/**
 * Base of RangesKt; holds nothing of its own.
 */
class RangesBase {
}

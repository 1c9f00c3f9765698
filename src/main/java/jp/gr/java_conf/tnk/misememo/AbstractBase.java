/*
 * Declares an empty abstract class with no fields, methods or constructors of its own.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class AbstractBase {
}

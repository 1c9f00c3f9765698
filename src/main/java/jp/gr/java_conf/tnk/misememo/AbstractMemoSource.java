/*
 * Declares an empty abstract class in this package, with no fields or methods.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class AbstractMemoSource {}

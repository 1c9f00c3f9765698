/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class EmptyBaseB {}

/*
 * Empty abstract base type; it declares no fields or methods.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class BaseRecord {
}

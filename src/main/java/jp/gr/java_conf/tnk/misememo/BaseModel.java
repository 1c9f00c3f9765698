/*
 * Empty abstract base type with no fields or methods of its own.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class BaseModel {
}

/*
 * Empty abstract base type with no members.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class ModelBase {
}

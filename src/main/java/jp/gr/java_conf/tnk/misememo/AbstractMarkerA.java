/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class AbstractMarkerA
{
}

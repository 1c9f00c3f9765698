/*
 * Declares an empty abstract class, without any fields, methods or constructors.
 */
package jp.gr.java_conf.tnk.misememo;

public abstract class AbstractMarkerC
{
}

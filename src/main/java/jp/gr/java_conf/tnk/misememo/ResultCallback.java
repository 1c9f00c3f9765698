/*
 * Callback pair: onSuccess receives a result object, onFailure an exception.
 */
package jp.gr.java_conf.tnk.misememo;

public interface ResultCallback {
    void onSuccess(Object result);
    void onFailure(Exception e);
}

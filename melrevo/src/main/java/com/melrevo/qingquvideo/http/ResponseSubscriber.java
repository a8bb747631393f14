/*
 * Subclasses must implement the one-argument responseOnNext and may override the other hooks.
 * onStart shows the loading dialog. onCompleted and onError both hide it before calling
 * requestComplete, so requestComplete runs after either ending.
 */
package com.melrevo.qingquvideo.http;

import android.app.Activity;

import com.melrevo.qingquvideo.base.App;
import com.melrevo.qingquvideo.base.BaseActivity;
import com.melrevo.qingquvideo.bean.ExtData;

import java.util.List;

import rx.Subscriber;

/**
 * The members of {@link BaseResponseSubscriber}, in Java so that Kotlin subclasses may override them with
 * nullable or non-null parameters. A code other than 0 goes to responseOnErrorCode where the subscriber
 * overrides it, else to responseOnError; a failed request goes to responseOnError.
 */
public abstract class ResponseSubscriber<T> extends Subscriber<ResponseDataWrapper<T>> {
    private final boolean loadingDialog;

    public ResponseSubscriber(boolean loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onStart() {
        showLoadingDialog(true);
    }

    @Override
    public void onNext(ResponseDataWrapper<T> wrapper) {
        if (wrapper.getCode() == 0) {
            responseOnNext(wrapper.getData(), wrapper.getExtData());
        } else if (handlesErrorCode()) {
            responseOnErrorCode(wrapper.getCode(), wrapper.getMsg());
        } else {
            responseOnError(wrapper.getMsg());
        }
    }

    @Override
    public void onCompleted() {
        showLoadingDialog(false);
        requestComplete();
    }

    @Override
    public void onError(Throwable e) {
        showLoadingDialog(false);
        // Throwable.getMessage() may return null, so responseOnError can receive null here.
        responseOnError(e.getMessage());
        requestComplete();
    }

    protected abstract void responseOnNext(T t);

    /**
     * A subclass that needs extData overrides this two-argument form; by default extData is
     * dropped and the call goes on to the abstract one-argument method.
     */
    protected void responseOnNext(T t, ExtData extData) {
        responseOnNext(t);
    }

    protected void responseOnError(String message) {
    }

    protected void responseOnErrorCode(int result, String message) {
    }

    protected void requestComplete() {
    }

    private boolean handlesErrorCode() {
        // The loop walks from the runtime class up to, but not including, this class, so only a
        // subclass's own declaration counts and the empty default here never does. Example: A
        // extends B, B extends ResponseSubscriber, and only B overrides it; A is checked and lacks
        // it, then B is checked and has it, so the result is true.
        for (Class<?> c = getClass(); c != ResponseSubscriber.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("responseOnErrorCode", int.class, String.class);
                return true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    private void showLoadingDialog(boolean show) {
        List<Activity> activities = App.get().activities;
        // This acts only when the dialog was asked for and the newest activity, the last in
        // App.activities, is a BaseActivity; with no activity open, nothing happens.
        if (loadingDialog && !activities.isEmpty() && activities.get(activities.size() - 1) instanceof BaseActivity) {
            ((BaseActivity) activities.get(activities.size() - 1)).showLoadingDialog(show);
        }
    }
}

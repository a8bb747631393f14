package com.cytelix.piaoquanvideoplus.http;

import android.app.Activity;

import com.cytelix.piaoquanvideoplus.App;
import com.cytelix.piaoquanvideoplus.bean.ExtData;
import com.cytelix.piaoquanvideoplus.view.WaitDialog;

import rx.Subscriber;

/**
 * Subscriber of every backend request: hands the payload to responseOnNext, a non-zero envelope
 * code to responseOnErrorCode (which by default goes on to responseOnError), a failed request to
 * responseOnError, and ends each request with requestComplete. With loadingDialog a wait dialog
 * shows on the current activity while the request runs.
 */
public abstract class BaseResponseSubscriber<T> extends Subscriber<ResponseDataWrapper<T>> {
    private final boolean loadingDialog;
    private WaitDialog waitDialog;

    public BaseResponseSubscriber() {
        this(false);
    }

    public BaseResponseSubscriber(boolean loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (loadingDialog) {
            Activity activity = App.get().getCurrentActivity();
            if (activity != null && !activity.isFinishing()) {
                waitDialog = new WaitDialog(activity);
                waitDialog.show();
            }
        }
    }

    @Override
    public void onNext(ResponseDataWrapper<T> wrapper) {
        responseOnNext(wrapper.getResult(), wrapper.getExtData());
    }

    @Override
    public void onCompleted() {
        dismissDialog();
        requestComplete();
    }

    @Override
    public void onError(Throwable e) {
        dismissDialog();
        if (e instanceof ApiException) {
            responseOnErrorCode(((ApiException) e).getCode(), e.getMessage());
        } else {
            responseOnError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        requestComplete();
    }

    private void dismissDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    protected void responseOnNext(T t, ExtData extData) {
        responseOnNext(t);
    }

    protected void responseOnNext(T t) {
    }

    protected void responseOnErrorCode(int result, String message) {
        responseOnError(message);
    }

    protected void responseOnError(String message) {
    }

    protected void requestComplete() {
    }
}

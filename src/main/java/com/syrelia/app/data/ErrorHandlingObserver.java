/*
 * Rx observer that logs completion under the given method name as its tag, logs only the error's
 * message under a fixed tag, and does nothing with each item.
 */
package com.syrelia.app.data;

import com.syrelia.app.utils.LogUtils;

import rx.Observer;

public class ErrorHandlingObserver<T> implements Observer<T> {

    protected String mMethodName;

    public ErrorHandlingObserver(String MethodName) {
        mMethodName = MethodName;
    }

    @Override
    public void onCompleted() {
        LogUtils.LOGI(mMethodName, "onCompleted");
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.LOGE("error", e.getMessage());
    }

    @Override
    public void onNext(T t) {

    }


}

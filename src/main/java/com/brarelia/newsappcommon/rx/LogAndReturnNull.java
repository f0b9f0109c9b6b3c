package com.brarelia.newsappcommon.rx;

import com.brarelia.newsappcommon.instrumentation.NBCLog;

import rx.functions.Func1;

/**
 * An onErrorReturn function that logs the error under its context and turns it into null.
 */
public class LogAndReturnNull<T> implements Func1<Throwable, T> {

    private final String context;

    public LogAndReturnNull(String context) {
        this.context = context;
    }

    @Override
    public T call(Throwable throwable) {
        NBCLog.w("LogAndReturnNull", context, throwable);
        return null;
    }
}

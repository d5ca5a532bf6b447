package com.drarovex.objcproxy;

/**
 * Base of the Java objects that the engine drives through its own handle (the delegate). Results
 * go back to the engine by naming one of its selectors with a payload.
 */
public abstract class AbstractObjCProxy {

    protected final long mDelegate;

    public AbstractObjCProxy(long delegate) {
        mDelegate = delegate;
    }

    /**
     * Implemented natively by each proxy: hands selector and argument to the engine object.
     */
    public abstract String performSelector(long objcObject, String selector, String argument, boolean flag);

    public String performSelector(String selector, CallbackPayload payload) {
        return performSelector(mDelegate, selector, payload.getArgument(), false);
    }
}

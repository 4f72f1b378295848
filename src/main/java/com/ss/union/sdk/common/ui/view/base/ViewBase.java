/*
 * Abstract holder for a nested listener interface that declares no methods.
 */
package com.ss.union.sdk.common.ui.view.base;

abstract public class ViewBase {

    public interface SwipeListener {
    }

}

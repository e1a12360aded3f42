// Stand-in for the app store's update library (not served by a registry): only what MainActivity uses.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}

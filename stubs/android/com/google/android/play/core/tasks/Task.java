// Stand-in for the app store's update library (not served by a registry): only what MainActivity uses.
package com.google.android.play.core.tasks;

/**
 * A task that has already succeeded with its result: a success listener is called at once.
 */
public class Task<ResultT> {

    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        listener.onSuccess(result);
        return this;
    }
}

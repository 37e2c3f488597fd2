// Stand-in for the Facebook SDK: the callback of a login or dialog result
// (see CallbackManager.onActivityResult).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

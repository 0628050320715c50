// Stand-in for the Zendesk SDK's ZendeskCallback, for running the app under Robolectric here;
// not the real SDK.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}

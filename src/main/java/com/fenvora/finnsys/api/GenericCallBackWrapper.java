/*
 * Adapts a Retrofit callback to GenericResponseInterface by sorting replies with isSuccessful,
 * which means a 2xx code. Only a success passes the Response on; any other code reaches
 * onResponseError with no code or body.
 */
package com.fenvora.finnsys.api;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a successful HTTP reply to onResponse, an unsuccessful one to onResponseError and a failed
 * call to onFailure.
 */
public class GenericCallBackWrapper<T> implements Callback<T> {

    private final Context context;
    private final GenericResponseInterface<T> responseInterface;

    public GenericCallBackWrapper(Context context, GenericResponseInterface<T> responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }

    /**
     * Package-private so RestClient can build a context-based URL from the callback alone.
     */
    Context getContext() {
        return context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            responseInterface.onResponse(call, response);
        } else {
            responseInterface.onResponseError();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        responseInterface.onFailure(call, t);
    }
}

package io.onthe.media.sdk;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The tracker's one call: a GET of "&/" followed by the query Utils builds.
 */
interface ApiMethods {

    @GET
    Call<ResponseBody> send(@Url String url);
}

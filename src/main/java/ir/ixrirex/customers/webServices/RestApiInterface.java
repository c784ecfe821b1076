/*
 * Retrofit description of the backend, where each method maps to one HTTP request relative to the
 * base URL of the Retrofit instance that implements it. Each returns a Call that must be executed
 * or enqueued to get the parsed response type. Registration and login send a string map as the
 * request body, activation sends a form field, and reset-password sends a query value. Cafe
 * lookups pass coordinates as query parameters, while the map and order calls send multipart part
 * maps.
 */
package ir.ixrirex.customers.webServices;

import ir.ixrirex.customers.becauseOfBackEndDeveloper.CafeStructResponse;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.LoginStructResponse;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.OrderStructResponse;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.SubMenuStructResponse;
import ir.ixrirex.customers.structs.CheckNumberStruct;
import ir.ixrirex.customers.structs.CheckNumberStruct2;
import ir.ixrirex.customers.structs.OrderResponseStruct;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RestApiInterface {

    @POST("register/sms")
    Call<CheckNumberStruct> registerNew(@Body HashMap<String, String> body);

    @POST("register/email")
    Call<CheckNumberStruct> checkTokenWithEmail(@Body HashMap<String, String> body);

    @POST("login")
    Call<LoginStructResponse> loginNew(@Body HashMap<String, String> body);

    /**
     * mobile travels in the query string rather than in a request body.
     */
    @POST("reset-password/mobile")
    Call<CheckNumberStruct2> resetPass(@Query("mobile") String mobile);

    /**
     * The id fills the path segment after active/, and code is sent as a url-encoded form field.
     */
    @FormUrlEncoded
    @POST("active/{id}")
    Call<CheckNumberStruct> checkTokenNew(@Path("id") int id, @Field("code") String code);

    /**
     * Retrofit appends lat, lng and travelMode as query parameters after the path, and leaves out
     * any that are null.
     */
    @GET("cafe?")
    Call<CafeStructResponse> getCafesNew(@Query("lat") Double lat, @Query("lng") Double lng, @Query("travelMode") int travelMode);

    /**
     * Uses the same endpoint as getCafesNew but filters by name instead of travel mode.
     */
    @GET("cafe?")
    Call<CafeStructResponse> searchCafes(@Query("lat") Double lat, @Query("lng") Double lng, @Query("name") String name);

    /**
     * Each map key names a multipart part, and its RequestBody is that part's content.
     */
    @Multipart
    @POST("cafe/map")
    Call<CafeStructResponse> getCafesInBoundsNew(@PartMap() Map<String, RequestBody> bodyMap);

    /**
     * cafeId fills the path segment that follows cafe/.
     */
    @GET("cafe/{cafe_id}/menu")
    Call<SubMenuStructResponse> getSubMenuNew(@Path("cafe_id") int cafeId);

    @GET("user/{user_id}/profile/orders")
    Call<OrderStructResponse> orderHistory(@Path("user_id") int userId);

    /**
     * Each map key becomes a multipart part of the order, and the reply's message lists are read
     * through OrderResponseStruct.
     */
    @Multipart
    @POST("stream/order")
    Call<OrderResponseStruct> setOrder(@PartMap() Map<String, RequestBody> bodyMap);
}

/*
 * Declares the Retrofit contract for the mobile v10 backend, together with the Gson-mapped request
 * and response shapes it exchanges. Every endpoint returns a Call whose body is a MobileResponse
 * envelope, so callers enqueue or execute the call and then read success, data, error and meta
 * from the same wrapper. Every method takes an X-Request-ID header value, and many write endpoints
 * also take a userId query parameter. The nested classes are plain public-field holders that Gson
 * fills or serializes by field name.
 */
package com.synetia.mobile.v10;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Every path begins with a slash, which Retrofit resolves against the host of the base URL, so any
 * path segment in the configured base URL is replaced rather than extended.
 */
public interface MobileV10Api {

    /**
     * Credentials travel in the JSON body rather than the query string; the response carries the
     * user's id, roles and privileges.
     */
    @POST("/pulsar/mobile/v10/login")
    Call<MobileResponse<V10AuthLoginResponse>> login(@Body LoginRequest request,
                                                   @Header("X-Request-ID") String requestId);

    /**
     * Retrofit drops a null userId from the query string instead of sending an empty value; the
     * body carries both a product id list and the allBuffered flag.
     */
    @POST("/pulsar/mobile/v10/products/activatePricesFromMobile")
    Call<MobileResponse<ActivationResult>> activatePrices(@Body ActivateRequest request,
                                                         @Query("userId") Long userId,
                                                         @Header("X-Request-ID") String requestId);

    /**
     * Shares its path with listProductsByCampaign but never sends campaignId or departmentId; a
     * null nameQuery is omitted, while the primitive limit is always sent, so 0 goes out as
     * limit=0.
     */
    @GET("/pulsar/mobile/v10/products/listProducts")
    Call<MobileResponse<List<V10Product>>> listProducts(@Query("name") String nameQuery,
                                                       @Query("limit") int limit,
                                                       @Header("X-Request-ID") String requestId);

    /**
     * The id is a boxed Long in a path slot, and Retrofit throws IllegalArgumentException for a
     * null path value when it builds the request.
     */
    @DELETE("/pulsar/mobile/v10/departments/{id}")
    Call<MobileResponse<Void>> deleteDepartment(@Path("id") Long id,
                                               @Header("X-Request-ID") String requestId);

    @POST("/pulsar/mobile/v10/departments")
    Call<MobileResponse<V10Department>> createDepartment(@Body V10Department department,
                                                       @Query("userId") Long userId,
                                                       @Header("X-Request-ID") String requestId);

    /**
     * The body is a raw map, so the JSON holds only the keys the caller puts in; If-Match carries
     * an HTTP entity tag to make the update conditional, and a null ifMatch leaves the header out.
     */
    @PATCH("/pulsar/mobile/v10/products/{id}")
    Call<MobileResponse<V10Product>> updateProduct(@Path("id") long id,
                                                  @Body Map<String, Object> product,
                                                  @Query("userId") Long userId,
                                                  @Header("If-Match") String ifMatch,
                                                  @Header("X-Request-ID") String requestId);

    /**
     * The data is typed Object, so Gson builds it from whatever JSON arrives: objects become maps,
     * arrays become lists and numbers become Double.
     */
    @POST("/pulsar/mobile/v10/reports/printReceipt")
    Call<MobileResponse<Object>> printReceipt(@Query("userId") Long userId,
                                            @Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/products/{id}")
    Call<MobileResponse<V10Product>> getProduct(@Path("id") long id,
                                               @Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/countries")
    Call<MobileResponse<List<V10Country>>> getCountries(@Header("X-Request-ID") String requestId);

    /**
     * Unlike the other print calls, the user id travels inside the request body instead of as a
     * query parameter.
     */
    @POST("/pulsar/mobile/v10/reports/print")
    Call<MobileResponse<Object>> printReport(@Body PrintReportRequest request,
                                           @Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/campaigns")
    Call<MobileResponse<List<V10MixMatch>>> getCampaigns(@Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/products/search")
    Call<MobileResponse<List<V10Product>>> searchProducts(@Query("name") String nameQuery,
                                                         @Query("limit") int limit,
                                                         @Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/departments")
    Call<MobileResponse<List<V10Department>>> getDepartments(@Header("X-Request-ID") String requestId);

    @DELETE("/pulsar/mobile/v10/products/{id}")
    Call<MobileResponse<Void>> deleteProduct(@Path("id") long id,
                                            @Query("userId") Long userId,
                                            @Header("X-Request-ID") String requestId);

    @DELETE("/pulsar/mobile/v10/campaigns/{id}")
    Call<MobileResponse<Object>> deleteCampaign(@Path("id") long id,
                                               @Query("userId") Long userId,
                                               @Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/products/reports/pending")
    Call<MobileResponse<PendingReports>> getPendingReports(@Query("userId") Long userId,
                                                          @Header("X-Request-ID") String requestId);

    /**
     * Same path as listProducts with two extra filters, for example name=null, campaignId=7,
     * departmentId=null, limit=50 sends only campaignId=7&limit=50, because Retrofit drops null
     * query values.
     */
    @GET("/pulsar/mobile/v10/products/listProducts")
    Call<MobileResponse<List<V10Product>>> listProductsByCampaign(@Query("name") String name,
                                                                 @Query("campaignId") Long campaignId,
                                                                 @Query("departmentId") Long departmentId,
                                                                 @Query("limit") int limit,
                                                                 @Header("X-Request-ID") String requestId);

    @PATCH("/pulsar/mobile/v10/campaigns/{id}")
    Call<MobileResponse<V10MixMatch>> updateCampaign(@Path("id") long id,
                                                   @Body V10MixMatch campaign,
                                                   @Query("userId") Long userId,
                                                   @Header("X-Request-ID") String requestId);

    @POST("/pulsar/mobile/v10/products")
    Call<MobileResponse<V10Product>> createProduct(@Body V10Product product,
                                                    @Query("userId") Long userId,
                                                    @Header("X-Request-ID") String requestId);

    @POST("/pulsar/mobile/v10/sync/send-to-till")
    Call<MobileResponse<Object>> sendToTill(@Query("userId") Long userId,
                                            @Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/tax-tables")
    Call<MobileResponse<List<V10TaxTable>>> getTaxTables(@Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/product-classes")
    Call<MobileResponse<List<V10ProductClass>>> getProductClasses(@Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/products/printShelfEdgeLabel")
    Call<MobileResponse<Object>> printShelfEdgeLabel(@Query("barcode") String barcode,
                                            @Header("X-Request-ID") String requestId);

    @POST("/pulsar/mobile/v10/barcodes/generate")
    Call<MobileResponse<BarcodeResponse>> generateBarcode(@Query("userId") Long userId,
                                                @Header("X-Request-ID") String requestId);

    @POST("/pulsar/mobile/v10/products/reports/reset")
    Call<MobileResponse<Object>> resetReports(@Query("userId") Long userId,
                                             @Header("X-Request-ID") String requestId);
    /**
     * The barcode becomes a path segment that Retrofit percent-encodes, so a slash in it does not
     * split the path.
     */
    @GET("/pulsar/mobile/v10/products/barcode/{barcode}")
    Call<MobileResponse<V10Product>> getProductByBarcode(@Path("barcode") String barcode,
                                                   @Header("X-Request-ID") String requestId);

    @PATCH("/pulsar/mobile/v10/departments/{id}")
    Call<MobileResponse<V10Department>> updateDepartment(@Path("id") long id,
                                                       @Body V10Department department,
                                                       @Query("userId") Long userId,
                                                       @Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/reports")
    Call<MobileResponse<List<V10Report>>> getReports(@Header("X-Request-ID") String requestId);

    @GET("/pulsar/mobile/v10/capabilities")
    Call<MobileResponse<V10Capabilities>> getCapabilities(@Header("X-Request-ID") String requestId);

    @POST("/pulsar/mobile/v10/campaigns")
    Call<MobileResponse<V10MixMatch>> createCampaign(@Body V10MixMatch campaign,
                                                   @Query("userId") Long userId,
                                                   @Header("X-Request-ID") String requestId);

    /**
     * Gson maps fields to JSON keys by name here and in the other classes without annotations, so
     * renaming a field changes the key on the wire.
     */
    class LoginRequest {
        public String username;
        public String password;
    }

    class V10AuthLoginResponse {
        public String username;
        public Long userId;
        public String clerkCode;
        public String displayName;
        public List<String> roles;
        public List<String> privileges;
    }

    class ActivateRequest {
        public List<Long> productIds;
        public Boolean allBuffered;
        /**
         * Leaves both fields null, and Gson omits null fields by default, so an instance built
         * this way serializes as {}.
         */
        public ActivateRequest() {}
        public ActivateRequest(List<Long> productIds, Boolean allBuffered) {
            this.productIds = productIds;
            this.allBuffered = allBuffered;
        }
    }

    /**
     * Each list holds product ids; a list absent from the response stays null rather than empty.
     */
    class ActivationResult {
        public List<Long> activated;
        public List<Long> skipped;
        public List<Long> conflicts;
    }

    class V10MixMatch {
        public Long id;
        public String name;
        public String type;
        /**
         * Money and rate values use BigDecimal so Gson keeps the exact decimal digits from the
         * JSON instead of rounding through double, for example 0.1 stays 0.1.
         */
        public BigDecimal discount;
        public Integer quantity;
    }

    class V10Audit {
        public Long createDate;
        public Long updateDate;
        public Long createUserId;
        public Long updateUserId;
    }

    class V10Country {
        public Long id;
        public String name;
        public String code;
    }

    class V10TaxTable {
        public Long id;
        public String name;
        public BigDecimal rate;
    }

    class V10ProductClass {
        public Long id;
        public String name;
    }

    class V10Department {
        public Long id;
        public String name;
        public String buttonColor;
        public Boolean isKitchenMessage;
        public V10TaxTable taxTable;
    }

    /**
     * Country, department, tax table, class and campaign arrive as nested JSON objects inside the
     * product, not as bare ids.
     */
    class V10Product {
        public Long id;
        public String bssId;
        public String barcode;
        public String name;
        public String longname;
        public String image;
        public String imageHash;
        public BigDecimal price;
        public BigDecimal secondPrice;
        public BigDecimal costPrice;
        public BigDecimal minStock;
        public BigDecimal maxStock;
        public BigDecimal stock;
        public Boolean weighable;
        public String unit;
        public Boolean negativeProduct;
        public V10Country country;
        public BigDecimal itemQuantity;      // Inhalt pro Packung
        public BigDecimal boxQuantity;       // Packungen auf Lager
        public BigDecimal profitMargin;      // Gewinnspanne %
        public BigDecimal bufferPrice;       // Zwischengespeicherter Preis
        public Boolean a4print;
        public V10ProductClass productClass;
        // Campaign relationship
        public V10MixMatch mixMatch;
        public V10Department department;
        public V10TaxTable taxTable;
        // Audit
        public V10Audit audit;
    }

    class V10Report {
        public Long id;
        public String name;
        public String path;
    }

    class PrintReportRequest {
        public Long reportId;
        public Long userId;
    }

    class PendingReports {
        /**
         * Both counts are primitive ints, so a missing key leaves 0 rather than null; the
         * annotations fix the JSON keys even if the fields are renamed.
         */
        @SerializedName("nonBarcodeProducts")
        public int nonBarcodeProducts;
        @SerializedName("barcodeProducts")
        public int barcodeProducts;
    }

    // Response for barcode generate
    class BarcodeResponse {
        public Long barcode;
    }

    // Capabilities
    class V10Capabilities {
        public String apiVersion;
        public String minSupportedApiVersion;
        /**
         * A feature missing from the map yields null from get, so unboxing that result straight
         * into a boolean throws NullPointerException.
         */
        public Map<String, Boolean> features;
        public AppUpdate appUpdate;

        public static class AppUpdate {
            public Integer minVersionCode;
            public Integer recommendedVersionCode;
            public String storeUrl;
        }
    }

    /**
     * Retrofit hands the full parameterized type, such as MobileResponse<List<V10Product>>, to the
     * Gson converter, which is how data gets its concrete element type.
     */
    class MobileResponse<T> {
        /**
         * A primitive, so an envelope with no success key reads as false.
         */
        public boolean success;
        public T data;
        public ErrorObject error;
        public Meta meta;
        public static class ErrorObject {
            public String code;
            public String message;
            /**
             * Typed Object, so its runtime shape follows the JSON: a map, list, string, Double or
             * boolean.
             */
            public Object details;
        }
        public static class Meta {
            public String apiVersion;
            public String requestId;
            public Long serverTime;
        }
    }

}

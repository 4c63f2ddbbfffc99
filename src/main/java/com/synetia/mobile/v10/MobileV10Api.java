package com.synetia.mobile.v10;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import k.d_2;
import k.k0.a;
import k.k0.b;
import k.k0.e_2;
import k.k0.h_2;
import k.k0.k_2;
import k.k0.l;
import k.k0.p;
import k.k0.q;

/**
 * Every method takes an X-Request-ID header, and every response arrives wrapped in MobileResponse
 * with the payload in data.
 */
public interface MobileV10Api {

    @l("/pulsar/mobile/v10/login")
    d_2<MobileResponse<V10AuthLoginResponse>> login(@a LoginRequest request,
                                                   @h_2("X-Request-ID") String requestId);

    /**
     * userId is a boxed Long, the same type as V10AuthLoginResponse.userId.
     */
    @l("/pulsar/mobile/v10/products/activatePricesFromMobile")
    d_2<MobileResponse<ActivationResult>> activatePrices(@a ActivateRequest request,
                                                         @q("userId") Long userId,
                                                         @h_2("X-Request-ID") String requestId);

    /**
     * limit is an int, so it always has a value and cannot be left out.
     */
    @e_2("/pulsar/mobile/v10/products/listProducts")
    d_2<MobileResponse<List<V10Product>>> listProducts(@q("name") String nameQuery,
                                                       @q("limit") int limit,
                                                       @h_2("X-Request-ID") String requestId);

    @l("/pulsar/mobile/v10/departments")
    d_2<MobileResponse<V10Department>> createDepartment(@a V10Department department,
                                                       @q("userId") Long userId,
                                                       @h_2("X-Request-ID") String requestId);

    /**
     * Takes a Map rather than V10Product, so the body holds only the keys the caller puts in.
     * If-Match is the HTTP conditional-request header, and its value is passed through as given.
     */
    @k_2("/pulsar/mobile/v10/products/{id}")
    d_2<MobileResponse<V10Product>> updateProduct(@p("id") long id,
                                                  @a Map<String, Object> product,
                                                  @q("userId") Long userId,
                                                  @h_2("If-Match") String ifMatch,
                                                  @h_2("X-Request-ID") String requestId);

    @l("/pulsar/mobile/v10/reports/printReceipt")
    d_2<MobileResponse<Object>> printReceipt(@q("userId") Long userId,
                                            @h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/products/{id}")
    d_2<MobileResponse<V10Product>> getProduct(@p("id") long id,
                                               @h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/countries")
    d_2<MobileResponse<List<V10Country>>> getCountries(@h_2("X-Request-ID") String requestId);

    /**
     * Here the user id travels in PrintReportRequest.userId, not as a userId query parameter as in
     * printReceipt.
     */
    @l("/pulsar/mobile/v10/reports/print")
    d_2<MobileResponse<Object>> printReport(@a PrintReportRequest request,
                                           @h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/campaigns")
    d_2<MobileResponse<List<V10MixMatch>>> getCampaigns(@h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/products/search")
    d_2<MobileResponse<List<V10Product>>> searchProducts(@q("name") String nameQuery,
                                                         @q("limit") int limit,
                                                         @h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/departments")
    d_2<MobileResponse<List<V10Department>>> getDepartments(@h_2("X-Request-ID") String requestId);

    @b("/pulsar/mobile/v10/campaigns/{id}")
    d_2<MobileResponse<Object>> deleteCampaign(@p("id") long id,
                                               @q("userId") Long userId,
                                               @h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/products/reports/pending")
    d_2<MobileResponse<PendingReports>> getPendingReports(@q("userId") Long userId,
                                                          @h_2("X-Request-ID") String requestId);

    /**
     * Same path as listProducts, adding campaignId and departmentId query parameters.
     * searchProducts uses its own path with the same parameters as listProducts.
     */
    @e_2("/pulsar/mobile/v10/products/listProducts")
    d_2<MobileResponse<List<V10Product>>> listProductsByCampaign(@q("name") String name,
                                                                 @q("campaignId") Long campaignId,
                                                                 @q("departmentId") Long departmentId,
                                                                 @q("limit") int limit,
                                                                 @h_2("X-Request-ID") String requestId);

    @k_2("/pulsar/mobile/v10/campaigns/{id}")
    d_2<MobileResponse<V10MixMatch>> updateCampaign(@p("id") long id,
                                                   @a V10MixMatch campaign,
                                                   @q("userId") Long userId,
                                                   @h_2("X-Request-ID") String requestId);

    @l("/pulsar/mobile/v10/products")
    d_2<MobileResponse<V10Product>> createProduct(@a V10Product product,
                                                    @q("userId") Long userId,
                                                    @h_2("X-Request-ID") String requestId);

    @l("/pulsar/mobile/v10/sync/send-to-till")
    d_2<MobileResponse<Object>> sendToTill(@q("userId") Long userId,
                                            @h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/tax-tables")
    d_2<MobileResponse<List<V10TaxTable>>> getTaxTables(@h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/product-classes")
    d_2<MobileResponse<List<V10ProductClass>>> getProductClasses(@h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/products/printShelfEdgeLabel")
    d_2<MobileResponse<Object>> printShelfEdgeLabel(@q("barcode") String barcode,
                                            @h_2("X-Request-ID") String requestId);

    @l("/pulsar/mobile/v10/barcodes/generate")
    d_2<MobileResponse<BarcodeResponse>> generateBarcode(@q("userId") Long userId,
                                                @h_2("X-Request-ID") String requestId);

    @l("/pulsar/mobile/v10/products/reports/reset")
    d_2<MobileResponse<Object>> resetReports(@q("userId") Long userId,
                                             @h_2("X-Request-ID") String requestId);
    @e_2("/pulsar/mobile/v10/products/barcode/{barcode}")
    d_2<MobileResponse<V10Product>> getProductByBarcode(@p("barcode") String barcode,
                                                   @h_2("X-Request-ID") String requestId);

    @k_2("/pulsar/mobile/v10/departments/{id}")
    d_2<MobileResponse<V10Department>> updateDepartment(@p("id") long id,
                                                       @a V10Department department,
                                                       @q("userId") Long userId,
                                                       @h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/reports")
    d_2<MobileResponse<List<V10Report>>> getReports(@h_2("X-Request-ID") String requestId);

    @e_2("/pulsar/mobile/v10/capabilities")
    d_2<MobileResponse<V10Capabilities>> getCapabilities(@h_2("X-Request-ID") String requestId);

    @l("/pulsar/mobile/v10/campaigns")
    d_2<MobileResponse<V10MixMatch>> createCampaign(@a V10MixMatch campaign,
                                                   @q("userId") Long userId,
                                                   @h_2("X-Request-ID") String requestId);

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

    /**
     * Both fields are boxed, and the no-argument constructor leaves them null.
     */
    class ActivateRequest {
        public List<Long> productIds;
        public Boolean allBuffered;
        public ActivateRequest() {}
        public ActivateRequest(List<Long> productIds, Boolean allBuffered) {
            this.productIds = productIds;
            this.allBuffered = allBuffered;
        }
    }

    /**
     * With Gson, a list the server omits stays null rather than empty.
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
     * Sent whole by createProduct, while updateProduct takes a map. country, productClass,
     * mixMatch, department and taxTable are nested objects, not ids.
     */
    class V10Product {
        public Long id;
        public String bssId;
        public String barcode;
        public String name;
        public String longname;
        public String image;
        public String imageHash;
        /**
         * Amounts, rates and quantities are BigDecimal so decimal values are held without binary
         * rounding; 0.1 plus 0.2 gives exactly 0.3.
         */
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

    /**
     * Counts are int, so with Gson a missing key reads as 0 rather than null.
     */
    class PendingReports {
        /**
         * The names equal the field names, so the JSON keys stay fixed if a field is renamed.
         */
        @SerializedName("nonBarcodeProducts")
        public int nonBarcodeProducts;
        @SerializedName("barcodeProducts")
        public int barcodeProducts;
    }

    // Response for barcode generate
    class BarcodeResponse {
        /**
         * Numeric, unlike the String barcode fields, so it cannot hold leading zeros: Long 123
         * becomes the string "123", never "000123".
         */
        public Long barcode;
    }

    // Capabilities
    class V10Capabilities {
        /**
         * Versions are strings, so comparing apiVersion with minSupportedApiVersion needs parsing,
         * since plain string order puts "10" before "9".
         */
        public String apiVersion;
        public String minSupportedApiVersion;
        public Map<String, Boolean> features;
        public AppUpdate appUpdate;

        public static class AppUpdate {
            /**
             * Boxed, so a missing version code stays null, which differs from 0.
             */
            public Integer minVersionCode;
            public Integer recommendedVersionCode;
            public String storeUrl;
        }
    }

    class MobileResponse<T> {
        /**
         * Primitive, so with Gson a body without "success" reads as false, while data, error and
         * meta stay null when their keys are absent.
         */
        public boolean success;
        public T data;
        public ErrorObject error;
        public Meta meta;
        public static class ErrorObject {
            public String code;
            public String message;
            public Object details;
        }
        public static class Meta {
            public String apiVersion;
            public String requestId;
            public Long serverTime;
        }
    }

}

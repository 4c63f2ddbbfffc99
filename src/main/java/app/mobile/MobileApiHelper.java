/*
 * Static wrappers around MobileV10Api calls, each of which runs its call synchronously with
 * execute() and unwraps the MobileResponse envelope. The envelope is handled the same way
 * throughout: a null body becomes an IOException, and success=false becomes an ApiException
 * carrying the server's error. Returned data is then copied field by field into plugin entities,
 * skipping null fields, or handed back as the V10 object. Every API call passes a fresh random
 * UUID string as its last argument. Product, campaign and department writes call requireClerk
 * before sending and pass the clerk id, while the fetch, print, barcode, till and
 * department-delete calls do not.
 */
package app.mobile;

import android.content.Context;

import app.reference.DataManager;

import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.mobile.v10.MobileV10Api.BarcodeResponse;
import com.synetia.mobile.v10.MobileV10Api.LoginRequest;
import com.synetia.mobile.v10.MobileV10Api.MobileResponse;
import com.synetia.mobile.v10.MobileV10Api.PrintReportRequest;
import com.synetia.mobile.v10.MobileV10Api.V10AuthLoginResponse;
import com.synetia.mobile.v10.MobileV10Api.V10Country;
import com.synetia.mobile.v10.MobileV10Api.V10Department;
import com.synetia.mobile.v10.MobileV10Api.V10MixMatch;
import com.synetia.mobile.v10.MobileV10Api.V10Product;
import com.synetia.mobile.v10.MobileV10Api.V10ProductClass;
import com.synetia.mobile.v10.MobileV10Api.V10Report;
import com.synetia.mobile.v10.MobileV10Api.V10TaxTable;
import com.synetia.plugin.data.domain.dvo.response.LoginResponse;
import com.synetia.plugin.data.domain.entity.CountryEntity;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductClassEntity;
import com.synetia.plugin.data.domain.entity.ReportEntity;
import com.synetia.plugin.data.domain.entity.TaxTableEntity;
import com.synetia.plugin.data.domain.entity.UserEntity;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit2.Response;

import org.json.JSONObject;

import pulsar.codes.DiscountType;

/**
 * Holds no state, and every member is static, so it can be called from any thread that may block
 * on network I/O.
 */
public class MobileApiHelper {

    /**
     * Returns the product as echoed by the server rather than the payload, so server-assigned
     * fields such as id come from the response.
     */
    public static V10Product createProduct(MobileV10Api api, V10Product payload, Long clerkId) throws IOException {
        if (payload == null) {
            throw new IOException("No product to create");
        }
        // Clear identifiers and long name before sending for creation
        payload.id = null;
        payload.bssId = null;
        payload.longname = null;
        // The clerk check runs only after the payload's id, bssId and longname have been nulled,
        // so a missing clerk still leaves the caller's object modified.
        requireClerk(clerkId);
        // execute() blocks the calling thread until the response arrives, and transport failures
        // surface here as IOException.
        Response<MobileResponse<V10Product>> response = api.createProduct(payload, clerkId, UUID.randomUUID().toString()).execute();
        MobileResponse<V10Product> body = response.body();
        // Retrofit leaves body() null for non-2xx responses, so HTTP errors end up as this generic
        // "Empty response" rather than as an ApiException.
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        if (body.data == null) {
            throw new IOException("No data in response");
        }
        return body.data;
    }

    /**
     * Resolve the logged-in user's id without throwing. Prefers the in-memory UserEntity, falls
     * back to the stored value. Returns null if unavailable.
     */
    public static Long getCurrentUserId(Context context) {
        try {
            // Any throwable from the DataManager singleton, for example an unset holder, is
            // swallowed so the stored value can still be tried.
            UserEntity ue = DataManager.instance.getEntityHolder().user;
            if (ue != null && ue.getId() != null) return ue.getId();
        } catch (Throwable ignored) {
        }
        // Without a context the stored id cannot be read, so the result is null even if a value
        // was saved earlier.
        if (context != null) {
            try { return DataManager.instance.getConfigStore().loadUserId(context); } catch (Throwable ignored) { return null; }
        }
        return null;
    }

    /**
     * Requires a clerk id, unlike deleteDepartmentById, which sends only the id.
     */
    public static void deleteProductById(MobileV10Api api, long id, Long clerkId) throws IOException {
        requireClerk(clerkId);
        Response<MobileResponse<Void>> response = api.deleteProduct(id, clerkId, UUID.randomUUID().toString()).execute();
        MobileResponse<Void> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
    }

    /**
     * Like deleteProductById, for a mix and match campaign.
     */
    public static void deleteCampaignById(MobileV10Api api, long id, Long clerkId) throws IOException {
        requireClerk(clerkId);
        // Only the success flag is inspected; any data in the body is ignored.
        Response<MobileResponse<Object>> response = api.deleteCampaign(id, clerkId, UUID.randomUUID().toString()).execute();
        MobileResponse<Object> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
    }

    /**
     * No throws clause is declared, yet IOException and ApiException still escape through
     * sneakyThrow, so callers can only catch them through a broader type such as Exception or
     * Throwable.
     */
    public static List<MixMatchTypeOneEntity> fetchMixMatches(MobileV10Api api) {
        try {
            Response<MobileResponse<List<V10MixMatch>>> response = api.getCampaigns(UUID.randomUUID().toString()).execute();
            MobileResponse<List<V10MixMatch>> body = response.body();
            if (body == null) {
                throw new IOException("Empty response");
            }
            if (!body.success) {
                throw new ApiException(body.error);
            }
            // A successful response with null data yields an empty list, not null.
            List<MixMatchTypeOneEntity> entities = new ArrayList<>();
            if (body.data != null) {
                for (V10MixMatch m : body.data) {
                    entities.add(toMixMatchEntity(m));
                }
            }
            return entities;
        } catch (Throwable t) {
            // sneakyThrow throws the original throwable itself; the throw keyword here only
            // satisfies the compiler's need for a terminating statement.
            throw sneakyThrow(t);
        }
    }

    /**
     * The nested tax table is rebuilt with only id and name, so any rate the server sends is not
     * carried into the department's TaxTableEntity.
     */
    public static List<DepartmentEntity> fetchDepartments(MobileV10Api api) throws IOException {
        Response<MobileResponse<List<V10Department>>> response = api.getDepartments(UUID.randomUUID().toString()).execute();
        MobileResponse<List<V10Department>> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        List<DepartmentEntity> entities = new ArrayList<>();
        if (body.data != null) {
            for (V10Department d : body.data) {
                DepartmentEntity entity = new DepartmentEntity();
                if (d.id != null) entity.setId(d.id);
                if (d.name != null) entity.setName(d.name);
                if (d.taxTable != null) {
                    TaxTableEntity taxTable = new TaxTableEntity();
                    if (d.taxTable.id != null) taxTable.setId(d.taxTable.id);
                    if (d.taxTable.name != null) taxTable.setName(d.taxTable.name);
                    entity.setTaxTable(taxTable);
                }
                entities.add(entity);
            }
        }
        return entities;
    }

    /** Fetch a product by its code. Returns null if the response is empty or unsuccessful. */
    public static V10Product fetchProductByCode(MobileV10Api api, String code) throws IOException {
        // Calls the barcode lookup endpoint with the given code, which is passed through as given.
        Response<MobileResponse<V10Product>> response = api.getProductByBarcode(code, UUID.randomUUID().toString()).execute();
        MobileResponse<V10Product> body = response.body();
        // Unlike fetchProduct, a null body, a failed envelope or missing data all yield null here,
        // but an IOException from execute() still propagates.
        if (body == null) return null;
        return body.success ? body.data : null;
    }

    /**
     * Maps id, name and code of each country; a successful response with null data gives an empty
     * list.
     */
    public static List<CountryEntity> fetchCountries(MobileV10Api api) throws IOException {
        Response<MobileResponse<List<V10Country>>> response = api.getCountries(UUID.randomUUID().toString()).execute();
        MobileResponse<List<V10Country>> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        List<CountryEntity> entities = new ArrayList<>();
        if (body.data != null) {
            for (V10Country c : body.data) {
                CountryEntity entity = new CountryEntity();
                if (c.id != null) entity.setId(c.id);
                if (c.name != null) entity.setName(c.name);
                if (c.code != null) entity.setCode(c.code);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Same envelope handling as the other fetchers; only id and name are copied into each
     * ProductClassEntity.
     */
    public static List<ProductClassEntity> fetchProductClasses(MobileV10Api api) throws IOException {
        Response<MobileResponse<List<V10ProductClass>>> response = api.getProductClasses(UUID.randomUUID().toString()).execute();
        MobileResponse<List<V10ProductClass>> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        List<ProductClassEntity> entities = new ArrayList<>();
        if (body.data != null) {
            for (V10ProductClass p : body.data) {
                ProductClassEntity entity = new ProductClassEntity();
                if (p.id != null) entity.setId(p.id);
                if (p.name != null) entity.setName(p.name);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Copies id, name and path of each report; the path is what the entity keeps for later use by
     * its callers.
     */
    public static List<ReportEntity> fetchReports(MobileV10Api api) throws IOException {
        Response<MobileResponse<List<V10Report>>> response = api.getReports(UUID.randomUUID().toString()).execute();
        MobileResponse<List<V10Report>> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        List<ReportEntity> entities = new ArrayList<>();
        if (body.data != null) {
            for (V10Report r : body.data) {
                ReportEntity entity = new ReportEntity();
                if (r.id != null) entity.setId(r.id);
                if (r.name != null) entity.setName(r.name);
                if (r.path != null) entity.setPath(r.path);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Unlike the tax table nested in fetchDepartments, this mapping also copies rate.
     */
    public static List<TaxTableEntity> fetchTaxTables(MobileV10Api api) throws IOException {
        Response<MobileResponse<List<V10TaxTable>>> response = api.getTaxTables(UUID.randomUUID().toString()).execute();
        MobileResponse<List<V10TaxTable>> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        List<TaxTableEntity> entities = new ArrayList<>();
        if (body.data != null) {
            for (V10TaxTable t : body.data) {
                TaxTableEntity entity = new TaxTableEntity();
                if (t.id != null) entity.setId(t.id);
                if (t.name != null) entity.setName(t.name);
                if (t.rate != null) entity.setRate(t.rate);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * userId is sent as given, even if null.
     */
    public static String fetchBarcode(MobileV10Api api, Long userId) throws IOException {
        // No clerk check is made here; a null userId is passed straight to the API call.
        Response<MobileResponse<BarcodeResponse>> response = api.generateBarcode(userId, UUID.randomUUID().toString()).execute();
        MobileResponse<BarcodeResponse> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        if (body.data == null || body.data.barcode == null) {
            throw new IOException("No barcode in response");
        }
        // String.valueOf turns a non-string barcode value into its text form, for example a number
        // 12345 into "12345".
        return String.valueOf(body.data.barcode);
    }

    /**
     * Strict counterpart of fetchProductByCode: every failure, including missing data, throws
     * instead of returning null.
     */
    public static V10Product fetchProduct(MobileV10Api api, long id) throws IOException {
        Response<MobileResponse<V10Product>> response = api.getProduct(id, UUID.randomUUID().toString()).execute();
        MobileResponse<V10Product> body = response.body();
        if (body == null) {
            throw new IOException("Empty response");
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        if (body.data == null) {
            throw new IOException("No data in response");
        }
        return body.data;
    }

    /**
     * campaignId and departmentId are passed through as given, nulls included; limit is sent
     * unchanged.
     */
    public static List<V10Product> searchProducts(MobileV10Api api, String term, Long campaignId, Long departmentId, int limit) throws IOException {
        Response<MobileResponse<List<V10Product>>> response = api.listProductsByCampaign(term, campaignId, departmentId, limit, UUID.randomUUID().toString()).execute();
        MobileResponse<List<V10Product>> body = response.body();
        // A null body, which includes any non-2xx reply, gives an empty list, while an
        // unsuccessful envelope still throws.
        if (body == null) {
            return new ArrayList<>();
        }
        if (!body.success) {
            throw new ApiException(body.error);
        }
        return body.data != null ? body.data : new ArrayList<>();
    }

    /**
     * Login with username/password. Returns a {@link LoginResponse} containing the user entity,
     * the clerk code, and the user's privilege strings.
     */
    public static LoginResponse login(MobileV10Api api, String username, String password) throws IOException {
        LoginRequest body = new LoginRequest();
        body.username = username;
        body.password = password;
        Response<MobileResponse<V10AuthLoginResponse>> response = api.login(body, UUID.randomUUID().toString()).execute();
        // The HTTP status is checked before body() because Retrofit leaves body() null on errors,
        // and the server's message sits in errorBody instead.
        if (!response.isSuccessful()) {
            // HTTP error - use the "message" of the error body if present
            String msg = null;
            try {
                if (response.errorBody() != null) {
                    // errorBody().string() consumes the stream, so it is read exactly once here.
                    String raw = response.errorBody().string();
                    // optString with a null fallback gives null when "message" is absent; any
                    // parse failure is swallowed below.
                    msg = new JSONObject(raw).optString("message", null);
                }
            } catch (Throwable ignored) {}
            if (msg == null || msg.isEmpty()) {
                // For example, a 401 with no usable message becomes "Login failed (HTTP 401)".
                msg = "Login failed (HTTP " + response.code() + ")";
            }
            throw new ApiException(msg);
        }
        MobileResponse<V10AuthLoginResponse> envelope = response.body();
        if (envelope == null) {
            throw new IOException("Empty response");
        }
        if (!envelope.success) {
            throw new ApiException(envelope.error);
        }
        if (envelope.data == null) {
            throw new IOException("No data in response");
        }
        V10AuthLoginResponse v = envelope.data;
        LoginResponse out = new LoginResponse();
        UserEntity ue = new UserEntity();
        if (v.userId != null) ue.setId(v.userId);
        if (v.username != null) ue.setUsername(v.username);
        // Only the first role in the list is kept; an empty or null list leaves the role unset.
        if (v.roles != null && !v.roles.isEmpty()) ue.setRole(v.roles.get(0));
        out.setUser(ue);
        out.setClerkCode(v.clerkCode);
        // Privileges are never null in the result, so callers can iterate them without a check.
        out.setPrivileges(v.privileges != null ? v.privileges : new ArrayList<String>());
        return out;
    }

    // ---- Update helpers ----

    /**
     * Update a product, sending only the fields of {@code changed} that differ from {@code current},
     * together with the quoted {@code updateDate} of {@code current}. Returns {@code current} when
     * nothing differs, otherwise the product returned by the server.
     */
    public static V10Product updateProduct(MobileV10Api api, V10Product current, V10Product changed, Long clerkId) throws IOException {
        // Keys are the JSON field names sent to the server; HashMap accepts the null values used
        // to clear fields.
        HashMap<String, Object> updates = new HashMap<>();
        // For these seven scalars a null in changed against a non-null current counts as a
        // difference, so null is sent and the field is cleared.
        if (valuesDiffer(changed.name, current.name)) updates.put("name", changed.name);
        if (valuesDiffer(changed.bufferPrice, current.bufferPrice)) updates.put("bufferPrice", changed.bufferPrice);
        if (valuesDiffer(changed.secondPrice, current.secondPrice)) updates.put("secondPrice", changed.secondPrice);
        if (valuesDiffer(changed.costPrice, current.costPrice)) updates.put("costPrice", changed.costPrice);
        if (valuesDiffer(changed.profitMargin, current.profitMargin)) updates.put("profitMargin", changed.profitMargin);
        if (valuesDiffer(changed.unit, current.unit)) updates.put("unit", changed.unit);
        if (valuesDiffer(changed.weighable, current.weighable)) updates.put("weighable", changed.weighable);
        // From here on a null in changed is skipped, so these fields can be set but never cleared
        // through this method.
        if (changed.negativeProduct != null && valuesDiffer(changed.negativeProduct, current.negativeProduct)) {
            updates.put("negativeProduct", changed.negativeProduct);
        }
        if (changed.a4print != null && valuesDiffer(changed.a4print, current.a4print)) {
            updates.put("a4print", changed.a4print);
        }
        if (changed.itemQuantity != null && valuesDiffer(changed.itemQuantity, current.itemQuantity)) {
            updates.put("itemQuantity", changed.itemQuantity);
        }
        if (changed.boxQuantity != null && valuesDiffer(changed.boxQuantity, current.boxQuantity)) {
            updates.put("boxQuantity", changed.boxQuantity);
        }
        if (changed.stock != null && valuesDiffer(changed.stock, current.stock)) {
            updates.put("stock", changed.stock);
        }
        if (changed.minStock != null && valuesDiffer(changed.minStock, current.minStock)) {
            updates.put("minStock", changed.minStock);
        }
        if (changed.maxStock != null && valuesDiffer(changed.maxStock, current.maxStock)) {
            updates.put("maxStock", changed.maxStock);
        }
        // Nested entities - send as {"id": X} only when selection actually changed
        if (changed.department != null && changed.department.id != null) {
            Long currentId = current.department != null ? current.department.id : null;
            if (valuesDiffer(changed.department.id, currentId)) {
                Map<String, Object> ent = new HashMap<>();
                ent.put("id", changed.department.id);
                updates.put("department", ent);
            }
        }
        if (changed.taxTable != null && changed.taxTable.id != null) {
            Long currentId = current.taxTable != null ? current.taxTable.id : null;
            if (valuesDiffer(changed.taxTable.id, currentId)) {
                Map<String, Object> ent = new HashMap<>();
                ent.put("id", changed.taxTable.id);
                updates.put("taxTable", ent);
            }
        }
        if (changed.country != null && changed.country.id != null) {
            Long currentId = current.country != null ? current.country.id : null;
            if (valuesDiffer(changed.country.id, currentId)) {
                Map<String, Object> ent = new HashMap<>();
                ent.put("id", changed.country.id);
                updates.put("country", ent);
            }
        } else if (current.country != null && current.country.id != null) {
            // Selection removed - clear it via id=null
            Map<String, Object> ent = new HashMap<>();
            ent.put("id", null);
            ent.put("name", "clear entity");
            updates.put("country", ent);
        }
        if (changed.productClass != null && changed.productClass.id != null) {
            Long currentId = current.productClass != null ? current.productClass.id : null;
            if (valuesDiffer(changed.productClass.id, currentId)) {
                Map<String, Object> ent = new HashMap<>();
                ent.put("id", changed.productClass.id);
                updates.put("productClass", ent);
            }
        } else if (current.productClass != null && current.productClass.id != null) {
            Map<String, Object> ent = new HashMap<>();
            ent.put("id", null);
            ent.put("name", "clear entity");
            updates.put("productClass", ent);
        }
        if (changed.mixMatch != null && changed.mixMatch.id != null) {
            Long currentId = current.mixMatch != null ? current.mixMatch.id : null;
            if (valuesDiffer(changed.mixMatch.id, currentId)) {
                Map<String, Object> ent = new HashMap<>();
                ent.put("id", changed.mixMatch.id);
                updates.put("mixMatch", ent);
            }
        } else if (current.mixMatch != null && current.mixMatch.id != null) {
            Map<String, Object> ent = new HashMap<>();
            ent.put("id", null);
            ent.put("name", "clear entity");
            updates.put("mixMatch", ent);
        }

        // Nothing changed - skip the request
        if (updates.isEmpty()) {
            // Returns before requireClerk, so a null clerk id is accepted when there is nothing to
            // send.
            return current;
        }

        // The update date is wrapped in double quotes, for example a value abc becomes "abc" with
        // quotes; with no audit data null is passed instead.
        String ifMatch = (current.audit != null && current.audit.updateDate != null)
                ? "\"" + current.audit.updateDate + "\"" : null;
        requireClerk(clerkId);
        // A null changed.id is sent as -1, so a product without an id still produces a request.
        Response<MobileResponse<V10Product>> response = api.updateProduct(changed.id != null ? changed.id : -1L, updates, clerkId, ifMatch, UUID.randomUUID().toString()).execute();
        MobileResponse<V10Product> body = response.body();
        if (body == null) throw new IOException("Empty response");
        if (!body.success) throw new ApiException(body.error);
        // The server's product replaces current; callers should keep this result for the next diff
        // so that its audit update date is used.
        if (body.data == null) throw new IOException("No data in response");
        return body.data;
    }

    /**
     * Null-safe comparison used by updateProduct: two nulls are equal, and one null against a
     * value differs.
     */
    public static boolean valuesDiffer(Object a, Object b) {
        if (a == null && b == null) return false;
        if (a == null || b == null) return true;
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 and 1.00 are equal here, whereas BigDecimal.equals
            // would report them as different.
            return ((BigDecimal) a).compareTo((BigDecimal) b) != 0;
        }
        // Other types use equals, so values of different boxed types, such as Integer 1 and Long
        // 1, count as different.
        return !a.equals(b);
    }

    // ---- Department CRUD ----

    public static void deleteDepartmentById(MobileV10Api api, Long id) throws IOException {
        // No clerk id is sent for department deletion, and a null id is passed through as given.
        Response<MobileResponse<Void>> response = api.deleteDepartment(id, UUID.randomUUID().toString()).execute();
        MobileResponse<Void> body = response.body();
        if (body == null) throw new IOException("Empty response");
        if (!body.success) throw new ApiException(body.error);
    }

    // ---- Reports ----

    public static void printReceipt(MobileV10Api api, Long userId) throws IOException {
        // userId is sent as given; only the envelope's success flag decides the outcome.
        Response<MobileResponse<Object>> response = api.printReceipt(userId, UUID.randomUUID().toString()).execute();
        MobileResponse<Object> body = response.body();
        if (body == null) throw new IOException("Empty response");
        if (!body.success) throw new ApiException(body.error);
    }

    public static void printReport(MobileV10Api api, Long reportId, Long userId) throws IOException {
        // The report id and user id go in the request body rather than as separate call arguments.
        PrintReportRequest body = new PrintReportRequest();
        body.reportId = reportId;
        body.userId = userId;
        Response<MobileResponse<Object>> response = api.printReport(body, UUID.randomUUID().toString()).execute();
        MobileResponse<Object> resp = response.body();
        if (resp == null) throw new IOException("Empty response");
        if (!resp.success) throw new ApiException(resp.error);
    }

    /** Throws an {@link ApiException} when no clerk id is given. */
    public static void requireClerk(Long clerkId) {
        if (clerkId == null) {
            // ApiException is unchecked, since this method declares no throws clause, so the
            // message reaches whatever catch handles the save.
            throw new ApiException("No clerk is signed in \u2014 please sign in again before saving.");
        }
    }

    // ---- MixMatch CRUD ----

    public static MixMatchTypeOneEntity saveMixMatch(MobileV10Api api, MixMatchTypeOneEntity entity, Long clerkId) throws IOException {
        requireClerk(clerkId);
        // Only id, name, discount, quantity and type are sent; other fields of the entity are not
        // part of the request.
        V10MixMatch body = new V10MixMatch();
        if (entity.getId() != null) body.id = entity.getId();
        body.name = entity.getName();
        if (entity.getDiscount() != null) body.discount = entity.getDiscount();
        // intValue drops any fraction, so a quantity of 2.7 is sent as 2.
        if (entity.getQuantity() != null) body.quantity = entity.getQuantity().intValue();
        if (entity.getType() != null) body.type = entity.getType().name();

        Response<MobileResponse<V10MixMatch>> response;
        // A positive id means update; a null, zero or negative id means create, though a non-null
        // id such as 0 is still placed in the body.
        if (entity.getId() != null && entity.getId() > 0) {
            response = api.updateCampaign(entity.getId(), body, clerkId, UUID.randomUUID().toString()).execute();
        } else {
            response = api.createCampaign(body, clerkId, UUID.randomUUID().toString()).execute();
        }
        MobileResponse<V10MixMatch> resp = response.body();
        if (resp == null) throw new IOException("Empty response");
        if (!resp.success) throw new ApiException(resp.error);
        // When the server returns no data the caller's entity is handed back unchanged, so a newly
        // created campaign keeps its original id.
        return resp.data != null ? toMixMatchEntity(resp.data) : entity;
    }

    public static MixMatchTypeOneEntity toMixMatchEntity(V10MixMatch m) {
        MixMatchTypeOneEntity entity = new MixMatchTypeOneEntity();
        if (m.id != null) entity.setId(m.id);
        if (m.name != null) entity.setName(m.name);
        if (m.discount != null) entity.setDiscount(m.discount);
        // The integer quantity becomes a BigDecimal with scale 0, for example 3 becomes 3.
        if (m.quantity != null) entity.setQuantity(BigDecimal.valueOf(m.quantity));
        if (m.type != null) {
            // valueOf throws for a name that matches no DiscountType constant; that is swallowed,
            // and the type stays unset.
            try { entity.setType(DiscountType.valueOf(m.type)); } catch (Throwable ignored) {}
        }
        return entity;
    }

    public static DepartmentEntity saveDepartment(MobileV10Api api, DepartmentEntity entity, Long clerkId) throws IOException {
        requireClerk(clerkId);
        V10Department body = new V10Department();
        if (entity.getId() != null) body.id = entity.getId();
        body.name = entity.getName();
        // Only the tax table's id is sent; a tax table with a null id is omitted entirely.
        if (entity.getTaxTable() != null && entity.getTaxTable().getId() != null) {
            V10TaxTable taxTable = new V10TaxTable();
            taxTable.id = entity.getTaxTable().getId();
            body.taxTable = taxTable;
        }

        Response<MobileResponse<V10Department>> response;
        // Same rule as saveMixMatch: a positive id updates, anything else creates.
        if (entity.getId() != null && entity.getId() > 0) {
            response = api.updateDepartment(entity.getId(), body, clerkId, UUID.randomUUID().toString()).execute();
        } else {
            response = api.createDepartment(body, clerkId, UUID.randomUUID().toString()).execute();
        }
        MobileResponse<V10Department> resp = response.body();
        if (resp == null) throw new IOException("Empty response");
        if (!resp.success) throw new ApiException(resp.error);
        V10Department d = resp.data;
        // A fresh entity is always returned; with null data it is empty rather than the input,
        // unlike saveMixMatch.
        DepartmentEntity result = new DepartmentEntity();
        if (d != null) {
            if (d.id != null) result.setId(d.id);
            if (d.name != null) result.setName(d.name);
            if (d.taxTable != null) {
                TaxTableEntity tt = new TaxTableEntity();
                if (d.taxTable.id != null) tt.setId(d.taxTable.id);
                if (d.taxTable.name != null) tt.setName(d.taxTable.name);
                result.setTaxTable(tt);
            }
        }
        return result;
    }

    // ---- Send to till ----

    public static void sendToTill(MobileV10Api api, Long userId) throws IOException {
        // No clerk id is required here: the user id is sent as given, even if null.
        Response<MobileResponse<Object>> response = api.sendToTill(userId, UUID.randomUUID().toString()).execute();
        MobileResponse<Object> body = response.body();
        // Any data in the response is ignored; only the success flag decides the outcome.
        if (body == null) throw new IOException("Empty response");
        if (!body.success) throw new ApiException(body.error);
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast never checks
        // anything, so the original exception propagates unchanged.
        throw (T) thrown;
    }
}

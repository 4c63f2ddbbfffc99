/*
 * In-memory cache of reference data (departments, reports, products, mix-and-match offers, product
 * classes, countries, tax tables and suppliers), plus the user, clerk code, privileges and
 * configuration. Each get...List method returns the cached list unless reload is set or nothing is
 * cached yet. Otherwise it fetches through a new API object built from the activity's application
 * context, and most lists get prompt entries at the front. The populate...Spinner methods run
 * those fetches on an AsyncTask and bind the result as the spinner's adapter. The indexOf...
 * methods map an entity back to its position in a cached list, for setSelection.
 */
package app.reference;

import android.app.Activity;
import android.os.AsyncTask;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.peldavia.base.exception.RecordNotFoundException;
import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.plugin.data.domain.dvo.response.BaseFindResponse;
import com.synetia.plugin.data.domain.dvo.response.LookupTablesResponse;
import com.synetia.plugin.data.domain.entity.BaseAuditableEntity;
import com.synetia.plugin.data.domain.entity.CountryEntity;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductClassEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;
import com.synetia.plugin.data.domain.entity.ReportEntity;
import com.synetia.plugin.data.domain.entity.SupplierEntity;
import com.synetia.plugin.data.domain.entity.TaxTableEntity;
import com.synetia.plugin.data.domain.entity.UserEntity;

import app.exception.CodedException;
import app.mobile.ApiException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.pulsar.compat.PulsarCompatUtils;
import app.printer.errors.NetworkException;
import app.printer.errors.NoBluetoothException;
import app.ui.dialog.ErrorPresenter;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ReferenceEntityHolder {

    /**
     * Lists start empty, except departments and reports, which start null. Each list's own
     * get...List method tests this state to decide whether to fetch.
     */
    public List<CountryEntity> countries = new ArrayList<>();
    public ConfigurationDto configuration;
    public List<DepartmentEntity> departments;
    public List<ReportEntity> reports;
    public List<ProductEntity> products = new ArrayList<>();
    public List<MixMatchTypeOneEntity> mixMatches = new ArrayList<>();
    public List<ProductClassEntity> productClasses = new ArrayList<>();
    public List<SupplierEntity> suppliers = new ArrayList<>();
    public List<TaxTableEntity> taxTables = new ArrayList<>();
    public UserEntity user;
    public String clerkCode;
    public List<String> privileges = new ArrayList<>();


    public ConfigurationDto getConfiguration() {
        return configuration;
    }

    /**
     * NetworkException and RecordNotFoundException are CodedExceptions, which the callers catch.
     */
    @SneakyThrows
    public List<DepartmentEntity> getDepartmentList(Activity activity, Boolean reload) throws CodedException {
        Log.d("PulsarMobile", "ReferenceEntityHolder:getDepartmentList: START ");
        // Only a null list or reload triggers a fetch here, so a list cached by a successful call
        // is reused even if it holds just the prompt.
        if (reload || this.departments == null) {
            try {
                this.departments = MobileApiHelper.fetchDepartments(MobileApiFactory.createApi(activity.getApplicationContext()));
                DepartmentEntity anEntity = new DepartmentEntity();
                anEntity.setName("Select Department");
                // The prompt sits at index 0, so real departments start at 1 and index 0 stands
                // for nothing chosen. indexOfDepartment falls back to 0 for the same reason.
                this.departments.add(0, anEntity);
            } catch (Throwable e) {
                // NetworkException takes an Exception, so a non-Exception throwable such as an
                // Error is first wrapped as the cause of a plain Exception.
                throw new NetworkException(e instanceof Exception ? (Exception) e : new Exception(e));
            }
        }
        if (this.departments == null)
            throw new RecordNotFoundException("Deparments Not Found!");
        Log.d("PulsarMobile", "ReferenceEntityHolder:getDepartmentList: END ");
        return this.departments;
    }
     public BaseFindResponse<ProductEntity> getProductList(Activity activity, Boolean reload) throws CodedException {
        // Products are searched again whenever the cache is empty, so an empty server result leads
        // to a new search on every call.
        if (reload || this.products == null || this.products.isEmpty()) {
            BaseFindResponse<ProductEntity> response = new BaseFindResponse();
            try {
                List<MobileV10Api.V10Product> v10prods = MobileApiHelper.searchProducts(MobileApiFactory.createApi(activity.getApplicationContext()), null, null, null, 10);
                this.products = new ArrayList<>();
                for (MobileV10Api.V10Product v10 : v10prods) {
                    this.products.add(PulsarCompatUtils.applyProductToEntity(v10, null));
                }
            } catch (Throwable e) {
                // Failures are returned, not thrown. The response carries an
                // UnexpectedServerException and an empty list, while this.products keeps its
                // earlier list, or the partly filled new one if a conversion failed midway.
                response.setException( new UnexpectedServerException(e instanceof Exception ? (Exception) e : new Exception(e)));

                response.setList(new ArrayList<>());
                return response;
            }
        }
        BaseFindResponse<ProductEntity> response = new BaseFindResponse();
        response.setList(this.products);
        return response;
    }

    public LookupTablesResponse getLookupTables(Activity activity, Boolean reload, Boolean minimum) {
        // With minimum set, nothing is fetched and whatever is cached comes back, possibly empty.
        // Otherwise one API object fetches countries, product classes and tax tables in turn, and
        // an empty or null list among the three reloads all three.
        if ( !minimum && (reload ||
                this.countries == null ||  this.countries.isEmpty() ||
                this.productClasses == null ||  this.productClasses.isEmpty() ||
                this.taxTables == null ||  this.taxTables.isEmpty()
        )) {
            LookupTablesResponse response = new LookupTablesResponse();
            try {
                MobileV10Api mobileApi = MobileApiFactory.createApi(activity.getApplicationContext());
                this.countries = MobileApiHelper.fetchCountries(mobileApi);

                CountryEntity anEntity = new CountryEntity();
                anEntity.setName("Select CountryOfOrigin");
                this.countries.add(0, anEntity);

                this.productClasses = MobileApiHelper.fetchProductClasses(mobileApi);
                ProductClassEntity pc = new ProductClassEntity();
                pc.setName("Select Product Class");
                this.productClasses.add(0, pc);
                // Tax tables get no prompt entry, so index 0 is a real tax table.
                this.taxTables = MobileApiHelper.fetchTaxTables(mobileApi);

                response.setCountryList(countries);
                response.setProductClassList(productClasses);
                response.setTaxTableList(taxTables);
            } catch (Throwable e) {
                // Failures go into the response rather than being thrown. Lists fetched before the
                // failure stay assigned, so the cache can mix new and old data.
                response.setException( new NetworkException(e instanceof Exception ? (Exception) e : new Exception(e)));
            }
            return response;
        }
        LookupTablesResponse response = new LookupTablesResponse();
        response.setCountryList(countries);
        response.setProductClassList(productClasses);
        response.setTaxTableList(taxTables);
        return response;
    }

    @SneakyThrows
    public  List<MixMatchTypeOneEntity> getMixAndMatchList(Activity activity, Boolean reload) throws CodedException {
        Log.d("PulsarMobile", "ReferenceEntityHolder:getMixAndMatchList: START ");
        if (reload || this.mixMatches.isEmpty()) {
            try {
                // After a successful fetch the list reads: prompt, then "none", then the offers.
                // So a real offer is never at index 0 or 1.
                this.mixMatches = MobileApiHelper.fetchMixMatches(MobileApiFactory.createApi(activity.getApplicationContext()));
                MixMatchTypeOneEntity anEntity = new MixMatchTypeOneEntity();
                anEntity.setName("Select MixAndMatch");
                this.mixMatches.add(0, anEntity);
                MixMatchTypeOneEntity none = new MixMatchTypeOneEntity();
                none.setName("none");
                this.mixMatches.add(1, none);
            } catch (ApiException e) {
                this.mixMatches.clear();
                MixMatchTypeOneEntity anEntity = new MixMatchTypeOneEntity();
                anEntity.setName("Select MixAndMatch");
                this.mixMatches.add(0, anEntity);
                MixMatchTypeOneEntity none = new MixMatchTypeOneEntity();
                none.setName("none");
                this.mixMatches.add(1, none);
            } catch (Throwable e) {
                throw new NetworkException(e instanceof Exception ? (Exception) e : new Exception(e));
            }
        }
        return this.mixMatches;
    }

    public int indexOfMixMatch(MixMatchTypeOneEntity anEntity) {
        try {
            // Matches by id first, so a separately loaded copy of an entry still finds its slot.
            // An entity without an id falls back to equals. Returns 0, the prompt, when nothing
            // matches or anything throws.
            if (anEntity != null && this.mixMatches != null) {
                Long id = anEntity.getId();
                if (id != null) {
                    for (int i = 0; i < this.mixMatches.size(); i++) {
                        MixMatchTypeOneEntity e = this.mixMatches.get(i);
                        if (e != null && e.getId() != null && e.getId().equals(id))
                            return i;
                    }
                }
                int i = this.mixMatches.indexOf(anEntity);
                if (i >= 0)
                    return i;
            }
        } catch (Throwable th) {
            // do nothing
        }
        return 0;
    }

    /**
     * Same lookup as indexOfMixMatch. Because tax tables have no prompt, a miss returns 0, which
     * selects the first real table.
     */
    public int indexOfTaxTable(TaxTableEntity anEntity) {
        try {
            if (anEntity != null && this.taxTables != null) {
                Long id = anEntity.getId();
                if (id != null) {
                    for (int i = 0; i < this.taxTables.size(); i++) {
                        TaxTableEntity e = this.taxTables.get(i);
                        if (e != null && e.getId() != null && e.getId().equals(id))
                            return i;
                    }
                }
                int i = this.taxTables.indexOf(anEntity);
                if (i >= 0)
                    return i;
            }
        } catch (Throwable th) {
            // do nothing
        }
        return 0;
    }

    public int indexOfDepartment(DepartmentEntity anEntity) {
        return indexOf(this.departments, anEntity);
    }

    public int indexOfSupplier(SupplierEntity anEntity) {
        return indexOf(this.suppliers, anEntity);
    }

    public int indexOfCountry(CountryEntity anEntity) {
        return indexOf(this.countries, anEntity);
    }

    public int indexOfProductClass(ProductClassEntity anEntity) {
        return indexOf(this.productClasses, anEntity);
    }

    /**
     * The lookup of indexOfMixMatch for any of the cached lists: by id first, then by equals, else
     * 0.
     */
    private static int indexOf(List<?> list, Object anEntity) {
        try {
            if (anEntity != null && list != null) {
                Long id = idOf(anEntity);
                if (id != null) {
                    // For example, with the list [prompt, id 5, id 9] and an entity with id 9, the
                    // loop returns 2. The prompt's null id never matches.
                    for (int i = 0; i < list.size(); i++) {
                        if (id.equals(idOf(list.get(i))))
                            return i;
                    }
                }
                int i = list.indexOf(anEntity);
                if (i >= 0)
                    return i;
            }
        } catch (Throwable th) {
            // do nothing
        }
        return 0;
    }

    /**
     * Only these three types yield an id here; any other object yields null, so indexOf goes
     * straight to equals for it. The BaseAuditableEntity test comes first, so its subclasses take
     * that branch.
     */
    private static Long idOf(Object anEntity) {
        if (anEntity instanceof BaseAuditableEntity)
            return ((BaseAuditableEntity) anEntity).getId();
        if (anEntity instanceof CountryEntity)
            return ((CountryEntity) anEntity).getId();
        if (anEntity instanceof ProductClassEntity)
            return ((ProductClassEntity) anEntity).getId();
        return null;
    }

    /**
     * Puts a newly created entity into the spinner at pos and selects it. The spinner's adapter
     * is backed by the cached list, so the entity joins the cache too.
     */
    public void addNewInstance(BaseAuditableEntity anEntity, Spinner spinner, int pos) {
        ((ArrayAdapter) spinner.getAdapter()).insert(anEntity, pos);
        // Selecting after the insert makes pos point at the new entity. pos must lie between 0 and
        // the adapter's count, or the insert into the backing list throws.
        spinner.setSelection(pos);
    }

    /**
     * Takes the entity out of the spinner, and so out of the cached list backing it, and moves the
     * selection back to the prompt, so no other entry stands selected in its place.
     */
    public void removeMixAndMatch(MixMatchTypeOneEntity anEntity, Spinner spinner) {
        ((ArrayAdapter) spinner.getAdapter()).remove(anEntity);
        // The false argument sets the selection without animating.
        spinner.setSelection(0, false);
    }

    public void populateDepartmentSpinnner(Activity activity, Spinner spinner, boolean reload) {
        // The list comes from getDepartmentList, so with reload false a cached list is bound
        // without a network call.
        populate(activity, spinner, () -> getDepartmentList(activity, reload));
    }

    public void populateTaxTableSpinnner(Activity activity, Spinner spinner, boolean reload) {
        populate(activity, spinner, () -> {
            // getLookupTables stores failures in the response instead of throwing them, so this
            // rethrows the stored exception for populate to catch and show. Passing FALSE for
            // minimum allows a fetch.
            LookupTablesResponse response = getLookupTables(activity, reload, Boolean.FALSE);
            if (response.getException() != null)
                throw response.getException();
            return response.getTaxTableList();
        });
    }

    /**
     * Fetches the list off the main thread, then binds it to the spinner, or binds an empty one
     * and shows the error.
     */
    private static void populate(Activity activity, Spinner spinner, Callable<List<?>> fetch) {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, where the
        // spinner may be touched. An exception crosses over as the result object rather than being
        // thrown.
        new AsyncTask<Void, Void, Object>() {
            @Override
            public Object doInBackground(Void... params) {
                try {
                    return fetch.call();
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object result) {
                // On failure the spinner still gets an adapter, an empty one, so it never keeps a
                // stale list. Only CodedExceptions are shown to the user; other exceptions are
                // dropped silently.
                bindSpinner(activity, spinner, result instanceof List ? (List<?>) result : new ArrayList<>());
                if (result instanceof CodedException)
                    ErrorPresenter.forContext(activity).showError(((CodedException) result).getExceptionMessage());
            }
        }.execute();
    }

    /**
     * Binds the list as DepartmentAsync does, so the adapter is backed by the list itself.
     */
    static void bindSpinner(Activity activity, Spinner spinner, List<?> list) {
        ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @SneakyThrows
    public List<ReportEntity> getReportList(Activity activity, Boolean reload) throws CodedException {
        Log.d("PulsarMobile", "ReferenceEntityHolder:getReportList: START ");
        // Same pattern as getDepartmentList: fetch only on reload or null, put the prompt "Select
        // One" at index 0, and rethrow any failure as a NetworkException.
        if (reload || this.reports == null) {
            try {
                this.reports = MobileApiHelper.fetchReports(MobileApiFactory.createApi(activity.getApplicationContext()));
                ReportEntity anEntity = new ReportEntity();
                anEntity.setName("Select One");
                this.reports.add(0, anEntity);
            } catch (Throwable e) {
                throw new NetworkException(e instanceof Exception ? (Exception) e : new Exception(e));
            }
        }
        if (this.reports == null)
            throw new RecordNotFoundException("Reports Not Found!");
        Log.d("PulsarMobile", "ReferenceEntityHolder:getReportList: END ");
        return this.reports;
    }

    public List getSupplierList(Boolean reload) throws CodedException {
        // No server call is made: suppliers is rebuilt with only the prompt and "none" entries. It
        // is cleared in place, so anything already holding this list object keeps the same list.
        if (reload || suppliers == null || suppliers.isEmpty()) {
            if (suppliers == null)
                suppliers = new ArrayList<>();
            else
                suppliers.clear();
            SupplierEntity anEntity = new SupplierEntity();
            anEntity.setName("Select Supplier");
            this.suppliers.add(0, anEntity);
            SupplierEntity none = new SupplierEntity();
            none.setName("none");
            this.suppliers.add(1, none);
        }
        return this.suppliers;
    }

    public boolean hasPrivilege(String privilege) {
        // A null privilege list means no privileges. A match needs an exactly equal string.
        return this.privileges != null && this.privileges.contains(privilege);
    }

    public boolean isPrinterAvailable() throws NoBluetoothException {
        if (this.configuration == null) {
            return false;
        }
        // An address containing a dot, such as an IPv4 address, counts as a network printer and
        // needs no Bluetooth check. Any other address, including null, needs Bluetooth. With the
        // printer switch off the result is false.
        if (this.configuration.getPrinterAddress() != null && this.configuration.getPrinterAddress().contains(".") && this.configuration.isMobilePrinterOn()) {
            // network printer
            return true;
        }
        if (!this.configuration.isMobilePrinterOn())
            return false;
        // bluetooth check
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter, or with it turned off, raises NoBluetoothException
        // rather than returning false.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            throw new NoBluetoothException();
        }
        return true;
    }
}

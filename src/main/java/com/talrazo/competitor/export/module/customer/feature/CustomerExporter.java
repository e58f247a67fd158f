/*
 * Abstract base for exporting Customer records. The ExportServiceProvider given to the constructor
 * is kept for the object's lifetime and exposed through the getter, and subclasses implement
 * listCustomers to produce the list.
 */
package com.talrazo.competitor.export.module.customer.feature;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.module.customer.models.Customer;

import java.util.List;

public abstract class CustomerExporter{
    
    public static final String FEATURE_NAME = "CUSTOMERS";

    private final ExportServiceProvider exportServiceProvider;


    public CustomerExporter(ExportServiceProvider exportServiceProvider){
       this.exportServiceProvider = exportServiceProvider;
    }

    public ExportServiceProvider getExportServiceProvider() {
        return exportServiceProvider;
    }

    
    public abstract List<Customer> listCustomers();

}

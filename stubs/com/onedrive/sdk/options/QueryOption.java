// Stands in for the OneDrive SDK's QueryOption (not served): a query-string option.
package com.onedrive.sdk.options;

public class QueryOption extends Option {
    public QueryOption(String name, String value) {
        super(name, value);
    }
}

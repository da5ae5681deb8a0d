package com.sonyericsson.android.snp.platform;

/**
 * SOLS Platform Property Provider interface.
 */
public interface SolsPlatformPropertyProvider {
    /**
     * URI that need to be reached to get the property provider.
     */
    static final String PROPERTY_PROVIDER_URI =
            "com.sonyericsson.android.snp.platform.provider.SolsPropertyProvider";

    /**
     * This key will be mapped to the Manufacturer ID in the column.
     */
    static final String COMPANY_ID = "company_id";

    /**
     * This key will be mapped to the Product ID in the column.
     */
    static final String PRODUCT_ID = "product_id";
}

/*
 * Lets pay classes bind views with the pay module's ViewMapping annotation by handing the sdk
 * mapping walk a reader for it. READER turns each annotation into a resource name and type, and
 * mapView passes READER along with the annotation class, so the sdk code never needs to know this
 * annotation type.
 */
package com.evdavan.pay.util;

import android.view.View;

import com.evdavan.pay.annotaion.ViewMapping;

/**
 * Maps the fields annotated with the pay module's ViewMapping, through the sdk mapping walk.
 */
public class ViewMappingUtil {

    /**
     * Holds no state, so one shared instance serves every call.
     */
    private static final com.evdavan.sdk.util.ViewMappingUtil.MappingReader<ViewMapping> READER =
            new com.evdavan.sdk.util.ViewMappingUtil.MappingReader<ViewMapping>() {
                @Override
                public String getName(ViewMapping mapping) {
                    return mapping.str_ID();
                }

                @Override
                public String getType(ViewMapping mapping) {
                    return mapping.type();
                }
            };

    /**
     * Maps the annotated fields of the holder's class and of all its superclasses.
     */
    public static void mapView(Object holder, View root) {
        // Passing Integer.MAX_VALUE as the limit puts no practical cap on how many superclasses
        // the walk visits.
        com.evdavan.sdk.util.ViewMappingUtil.mapView(holder, root, Integer.MAX_VALUE,
                ViewMapping.class, READER);
    }
}

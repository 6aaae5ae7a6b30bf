package com.evdavan.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the view whose resource is named here; filled by ViewMappingUtil.mapView.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewMapping {

    /** Resource name, looked up in the host package. */
    String str_ID();

    /** Resource type of the name, "id" for views. */
    String type() default "id";
}

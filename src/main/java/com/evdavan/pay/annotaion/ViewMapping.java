package com.evdavan.pay.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Pay module twin of the sdk ViewMapping; filled by com.evdavan.pay.util.ViewMappingUtil.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewMapping {

    /** Resource name, looked up in the host package. */
    String str_ID();

    /** Resource type of the name, "id" for views. */
    String type() default "id";
}

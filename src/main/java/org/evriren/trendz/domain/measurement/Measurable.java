/*
 * Marks a method to be timed at runtime by an aspect; each string attribute holds a SpEL
 * expression over the method's parameters, while type is a fixed enum constant.
 */
package org.evriren.trendz.domain.measurement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Measurable {

    String context();
    String measurementReport() default "";
    MeasuredTaskType type();
    String viewFieldName() default "";
    String viewFieldAggregation() default "";
    String businessEntityId() default "";
    String itemName() default "";
    String requestName() default "";

}

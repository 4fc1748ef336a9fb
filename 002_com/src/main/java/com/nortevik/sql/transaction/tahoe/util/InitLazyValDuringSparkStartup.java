package com.nortevik.sql.transaction.tahoe.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, or one lazy val, whose lazy vals are computed when Spark starts rather than on
 * first use. InitLazyValDuringSparkStartupHelper finds them by reflection, so the annotation is
 * kept at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface InitLazyValDuringSparkStartup {
}

package com.cytelix.piaoquanvideoplus.common.annotation

/** Marks a VideoBean field that goes into the reports' parameters. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReportField

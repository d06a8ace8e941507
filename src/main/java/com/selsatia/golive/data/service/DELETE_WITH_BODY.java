package com.selsatia.golive.data.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

/**
 * HTTP DELETE request that is allowed to carry a body.
 */
@RestMethod(value = "DELETE", hasBody = true)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DELETE_WITH_BODY {

    String value();
}

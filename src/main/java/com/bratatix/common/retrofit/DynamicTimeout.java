package com.bratatix.common.retrofit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retrofit动态设置超时时间<br>
 * 在对应的请求接口方法上使用，例如：<br>
 * @Get("/xxx")<br>
 * @DynamicTimeout(timeout = 600)<br>
 * Call<ResponseBody> getXxxCall();
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamicTimeout {
    //超时时间
    int timeout();
}

package com.tordevan.tools.gdx.assets;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that FieldAssetManager.loadAssetFields loads from path, by the field's type.
 * parameter names a static loader-parameters field of the annotated object's class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AssetField {
    String path();
    String parameter() default "";
}

// Stand-in for the host platform's API: a getter the host shows as an object property.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {

    boolean viewable() default false;

    int order() default Integer.MAX_VALUE;

    boolean supportsPreview() default false;
}

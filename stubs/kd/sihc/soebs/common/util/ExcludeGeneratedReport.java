// Stand-in for the sibling module: marks a method to leave out of coverage reports.
package kd.sihc.soebs.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ExcludeGeneratedReport {
}

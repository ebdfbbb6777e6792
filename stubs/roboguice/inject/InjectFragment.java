// Small working replacement of RoboGuice's @InjectFragment: the field gets findFragmentById(value) once the content
// view exists.
package roboguice.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectFragment {
    int value();
}

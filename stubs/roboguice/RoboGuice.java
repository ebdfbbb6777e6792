// Small working replacement of RoboGuice's entry point: one Guice Injector per Application (so @Singleton classes are
// shared app-wide) with Context bound to the application context and the system services the app injects, plus the
// @InjectView/@InjectFragment field filling that the Robo* base classes run.
package roboguice;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provider;

import java.lang.reflect.Field;
import java.util.function.IntFunction;

import roboguice.inject.InjectFragment;
import roboguice.inject.InjectView;

public final class RoboGuice {

    private static final Class<?>[] SYSTEM_SERVICES = {PowerManager.class, TelephonyManager.class};

    /** The one Application of the process and its Injector; a new Application (as in tests) gets a new Injector. */
    private static Application sApplication;
    private static Injector sInjector;

    private RoboGuice() {
    }

    public static synchronized Injector getInjector(Context context) {
        final Application app = (Application) context.getApplicationContext();
        if (app != sApplication) {
            sInjector = Guice.createInjector(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(Context.class).toInstance(app);
                    for (Class<?> service : SYSTEM_SERVICES) {
                        bindService(service);
                    }
                }

                private <T> void bindService(Class<T> type) {
                    bind(type).toProvider((Provider<T>) () -> app.getSystemService(type));
                }
            });
            sApplication = app;
        }
        return sInjector;
    }

    /**
     * Fills the target's @InjectView fields through views and, when fragments is given, its @InjectFragment fields
     * through fragments.
     */
    public static void injectViews(Object target, IntFunction<Object> views, IntFunction<Object> fragments) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                InjectView view = field.getAnnotation(InjectView.class);
                InjectFragment fragment = field.getAnnotation(InjectFragment.class);
                if (view == null && (fragment == null || fragments == null)) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(target, view != null ? views.apply(view.value()) : fragments.apply(fragment.value()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

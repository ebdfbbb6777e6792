// Small working replacement of RoboGuice's RoboActivity: @Inject members are injected in onCreate, @InjectView fields
// when the content view is set.
package roboguice.activity;

import android.app.Activity;
import android.os.Bundle;

import roboguice.RoboGuice;

public class RoboActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RoboGuice.getInjector(this).injectMembers(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        RoboGuice.injectViews(this, this::findViewById, null);
    }
}

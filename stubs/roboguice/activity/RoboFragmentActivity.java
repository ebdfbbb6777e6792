// Small working replacement of RoboGuice's RoboFragmentActivity over androidx: @Inject members are injected in
// onCreate, @InjectView and @InjectFragment fields when the content view (with its <fragment>s) is set.
package roboguice.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import roboguice.RoboGuice;

public class RoboFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RoboGuice.getInjector(this).injectMembers(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        RoboGuice.injectViews(this, this::findViewById, getSupportFragmentManager()::findFragmentById);
    }
}

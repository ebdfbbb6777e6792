// Small working replacement of RoboGuice's RoboFragment over androidx: @Inject members are injected in onCreate,
// @InjectView fields in onViewCreated.
package roboguice.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import roboguice.RoboGuice;

public class RoboFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RoboGuice.getInjector(requireContext()).injectMembers(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RoboGuice.injectViews(this, view::findViewById, null);
    }
}

/*
 * Hosts one of two screens chosen by the fragment_id argument. It inflates the matching layout and
 * hands the views to a delegate object that does that screen's work. The delegate receives this
 * fragment's onDestroy. A back-stack listener, registered in onCreate and removed in onDestroy,
 * tells an instructions delegate to refresh once the back stack is empty.
 */
package su.selritix.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import su.selritix.app.OnDestroy;
import su.selritix.app.R;
import su.selritix.app.activity.MainActivity;

public class MainFragment extends Fragment {
    private OnDestroy delegate;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    View rootView;
    int id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every back stack change; once the question screen is popped and the back stack is
        // empty, the instructions screen refreshes its best score and restores its hidden views.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Intro fragment became visible again
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 0
                        && id == R.id.fragment_instructions && delegate != null) {
                    ((InstructionsFragment) delegate).updateToolbar();
                    ((InstructionsFragment) delegate).showElements();
                }
            }
        };
        // The listener is removed in onDestroy so it is not called after this fragment is gone.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // Arguments must be set before the view is created. A missing fragment_id reads as 0,
        // which falls to the default branch.
        id = args.getInt("fragment_id", 0);
        ((MainActivity) getActivity()).saveCurrentFragment(id);
        switch (id) {
            case R.id.fragment_instructions:
                rootView = inflater.inflate(R.layout.fragment_instructions, container, false);
                delegate = new InstructionsFragment((AppCompatActivity) getActivity(), rootView);
                break;
            case R.id.fragment_question:
                rootView = inflater.inflate(R.layout.fragment_question, container, false);
                delegate = new QuestionFragment((AppCompatActivity) getActivity(), rootView);
                break;
            // This branch inflates the instructions layout but leaves delegate null, so neither
            // the back-stack refresh nor onDestroy forwarding reaches this instance.
            default:
                rootView = inflater.inflate(R.layout.fragment_instructions, container, false);
                new InstructionsFragment((AppCompatActivity) getActivity(), rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        }
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }
}
